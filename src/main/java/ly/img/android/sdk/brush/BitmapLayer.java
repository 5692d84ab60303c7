package ly.img.android.sdk.brush;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A canvas that draws into its own bitmap. lock and unlock give one thread at a time the right to
 * draw into it; clear takes the lock itself.
 */
public class BitmapLayer extends Canvas {
    private final Bitmap bitmap;
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * The size is rounded to whole pixels, at least 1 x 1.
     */
    public BitmapLayer(float width, float height, Bitmap.Config config) {
        // A size of 0.4 rounds to 0 and is raised to 1, because Bitmap.createBitmap rejects a side
        // of 0.
        this(Bitmap.createBitmap(Math.max(1, Math.round(width)), Math.max(1, Math.round(height)), config));
    }

    private BitmapLayer(Bitmap bitmap) {
        super(bitmap);
        this.bitmap = bitmap;
    }

    public boolean hasSize(int width, int height) {
        return bitmap.getWidth() == width && bitmap.getHeight() == height;
    }

    /**
     * Erases the bitmap to transparent.
     *
     * @return this layer
     */
    public BitmapLayer clear() {
        // The lock is reentrant, so a thread that already holds it through lock may call clear.
        lock();
        try {
            bitmap.eraseColor(Color.TRANSPARENT);
        } finally {
            unlock();
        }
        return this;
    }

    public void lock() {
        lock.lock();
    }

    /**
     * Only the thread holding the lock may call this, once for every lock call, or ReentrantLock
     * throws.
     */
    public void unlock() {
        lock.unlock();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
