package ly.img.android.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Iterator;
import java.util.LinkedList;

import ly.img.android.sdk.models.ImageSize;

/**
 * Keeps bitmaps that are no longer used so that a later request of the same size and config can
 * reuse one instead of allocating a new one. Whoever puts a bitmap here hands it over and must not
 * use it afterwards. The pool holds at most an eighth of the heap; the oldest bitmaps are dropped
 * first.
 */
public class UnusedBitmapPool {

    private static UnusedBitmapPool instance;

    private final LinkedList<Entry> entries = new LinkedList<>();
    /**
     * An eighth of the largest heap the VM may grow to, e.g. 32 MB for a 256 MB heap.
     */
    private final long maxBytes = Runtime.getRuntime().maxMemory() / 8;
    private long usedBytes = 0;

    private UnusedBitmapPool() {
    }

    /**
     * Made on first use; synchronized so two threads can't create two pools.
     */
    public static synchronized UnusedBitmapPool getInstance() {
        if (instance == null) {
            instance = new UnusedBitmapPool();
        }
        return instance;
    }

    /**
     * Hands a bitmap over to the pool. Null, recycled and immutable bitmaps (which can't be drawn
     * into again) are not kept.
     *
     * @param bitmap the bitmap that is no longer used, may be null
     */
    public synchronized void put(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()) {
            return;
        }
        // Compared by identity, so a bitmap put twice is kept and counted once.
        for (Entry entry : entries) {
            if (entry.bitmap == bitmap) {
                return;
            }
        }
        Entry added = new Entry(bitmap);
        entries.addLast(added);
        usedBytes += added.bytes;

        // Drops from the front, where the oldest entries are. A single bitmap larger than the
        // limit is dropped again at once, with everything else.
        while (usedBytes > maxBytes && !entries.isEmpty()) {
            usedBytes -= entries.removeFirst().bytes;
        }
    }

    /**
     * Returns a cleared (fully transparent) mutable bitmap of exactly this size and config: a
     * pooled one if there is one, else a new one.
     */
    public synchronized Bitmap getBitmap(int width, int height, Bitmap.Config config) {
        Iterator<Entry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next();
            Bitmap bitmap = entry.bitmap;
            if (bitmap.isRecycled()) {
                // Recycled by its former owner after it was handed over.
                iterator.remove();
                // The count stored at put is used, so usedBytes drops by exactly what was added.
                usedBytes -= entry.bytes;
            } else if (bitmap.getWidth() == width && bitmap.getHeight() == height && bitmap.getConfig() == config) {
                iterator.remove();
                usedBytes -= entry.bytes;
                // A reused bitmap still holds its former owner's pixels.
                bitmap.eraseColor(Color.TRANSPARENT);
                return bitmap;
            }
        }
        return Bitmap.createBitmap(width, height, config);
    }

    /**
     * Same as {@link #getBitmap(int, int, Bitmap.Config)} with the size's width, height and config
     * (ARGB_8888 when the size has none).
     */
    public Bitmap getBitmap(ImageSize size) {
        return getBitmap(size.width, size.height, size.config != null ? size.config : Bitmap.Config.ARGB_8888);
    }

    /**
     * A pooled bitmap with its size in bytes, taken while it was alive.
     */
    private static class Entry {
        final Bitmap bitmap;
        final long bytes;

        Entry(Bitmap bitmap) {
            this.bitmap = bitmap;
            this.bytes = bitmap.getAllocationByteCount();
        }
    }
}
