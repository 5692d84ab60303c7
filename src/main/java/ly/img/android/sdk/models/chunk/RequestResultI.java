package ly.img.android.sdk.models.chunk;

import android.graphics.Bitmap;

/**
 * The result of one stage. It is also the value of the operator cache.
 */
public interface RequestResultI {

    /**
     * @return the answer that hands out the bitmap.
     */
    SourceRequestAnswerI getAnswer();

    /**
     * Sets the held bitmap. The byte size is taken from it now and is not updated later.
     */
    void setBitmap(Bitmap bitmap);

    /**
     * @return the size of the held bitmap in bytes, as it was when the bitmap was set.
     */
    int getByteSize();

    /**
     * @return true when no usable bitmap is held any more.
     */
    boolean isRecycled();

    /**
     * Creates a result holding its own copy of this result's bitmap, so the copy and this result can
     * be changed and recycled apart.
     *
     * @param reuse a result whose bitmap may be reused for the copy; it gives the bitmap up. May be
     *              null.
     * @return the new result.
     */
    RequestResultI obtain(RequestResultI reuse);

    /**
     * Lets go of the bitmap without recycling it. The result then counts as recycled.
     */
    void release();

    /**
     * Recycles the bitmap.
     */
    void recycle();
}
