package ly.img.android.sdk.models.chunk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * Holds the bitmap of one stage and is its own answer. The byte size is taken when the bitmap is
 * set and does not change after, because the cache counts with it.
 */
public class RequestResult implements RequestResultI, SourceRequestAnswerI {
    private Bitmap bitmap = null;
    private int byteSize = 0;

    public RequestResult() {
    }

    @Override
    public SourceRequestAnswerI getAnswer() {
        return this;
    }

    @Override
    public synchronized Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public synchronized void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // A recycled bitmap counts as 0 bytes, so the cache never weighs a bitmap that holds no
        // pixels.
        this.byteSize = bitmap != null && !bitmap.isRecycled() ? bitmap.getByteCount() : 0;
    }

    @Override
    public synchronized int getByteSize() {
        return byteSize;
    }

    @Override
    public synchronized boolean isRecycled() {
        return bitmap == null || bitmap.isRecycled();
    }

    @Override
    public RequestResultI obtain(RequestResultI reuse) {
        Bitmap target = null;
        // Copying from its own bitmap would leave nothing to copy, so this result is never its own
        // reuse. The bitmap is taken before this result's lock is held, so the two results are
        // never locked at once.
        if (reuse instanceof RequestResult && reuse != this) {
            target = ((RequestResult) reuse).takeBitmap();
        }

        Bitmap copied = null;
        synchronized (this) {
            if (isRecycled()) {
                // There is nothing to copy, so the taken bitmap is recycled rather than dropped.
                // The copy then holds null and counts as recycled.
                recycleBitmap(target);
            } else {
                copied = copyInto(bitmap, target);
            }
        }

        RequestResult copy = new RequestResult();
        copy.setBitmap(copied);
        return copy;
    }

    @Override
    public synchronized void release() {
        // The byte size keeps its old value, so a released result still reports the size it had.
        bitmap = null;
    }

    @Override
    public synchronized void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Hands the bitmap over to the caller; this result holds none after.
     */
    private synchronized Bitmap takeBitmap() {
        Bitmap taken = bitmap;
        bitmap = null;
        return taken;
    }

    private static void recycleBitmap(Bitmap target) {
        if (target != null) {
            target.recycle();
        }
    }

    /**
     * Copies source into target when target has the same size and config and can be drawn on,
     * else into a new bitmap; an unused target is recycled.
     */
    private static Bitmap copyInto(Bitmap source, Bitmap target) {
        // A bitmap without a known config is copied as ARGB_8888, and a reused target must have
        // that config too.
        Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
        if (target != null && !target.isRecycled() && target.isMutable()
                && target.getWidth() == source.getWidth() && target.getHeight() == source.getHeight()
                && target.getConfig() == config) {
            // SRC replaces every pixel, alpha included, so nothing of the old content stays.
            Paint paint = new Paint();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            new Canvas(target).drawBitmap(source, 0, 0, paint);
            return target;
        }
        recycleBitmap(target);
        // The copy is mutable, so it can serve as a reuse target for a later copy.
        return source.copy(config, true);
    }
}
