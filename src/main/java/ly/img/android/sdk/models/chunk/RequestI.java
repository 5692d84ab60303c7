package ly.img.android.sdk.models.chunk;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * A request sent down the operator chain.
 */
public interface RequestI {

    /**
     * Requests this rect, in sampled pixels.
     */
    void setRect(Rect rect);

    /**
     * Requests this unrounded rect, in sampled pixels.
     */
    void setRect(RectF rect);

    /**
     * @param sampleSize the divisor of the image size, 1 for full size.
     */
    void setInSampleSize(float sampleSize);

    /**
     * @return the region this request asks for, as it is now. Later changes of the request do not
     * change it.
     */
    ResultRegionI getResultRegion();

    /**
     * @param fromOriginal true to ask for the original quality, also in a preview.
     */
    void setFromOriginal(boolean fromOriginal);

    /**
     * @param transformation the transformation the request is given in, carried down the chain.
     */
    void setTransformation(Transformation transformation);
}
