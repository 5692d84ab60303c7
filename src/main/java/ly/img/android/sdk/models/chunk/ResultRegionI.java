package ly.img.android.sdk.models.chunk;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * The region a stage must produce. It is also the key of the operator cache, so two regions with
 * the same values are equal and have the same hash code.
 */
public interface ResultRegionI {

    /**
     * @return the requested rect in sampled pixels, or null to compute the result in one piece,
     * without cache and chunks.
     */
    Rect getRect();

    /**
     * @return the unrounded requested rect in sampled pixels, null when no rect is requested.
     */
    RectF getRegionRect();

    /**
     * @return the divisor of the image size: the sampled size is the full size divided by it.
     */
    float getSampleSize();

    /**
     * @return the transformation carried down the chain (see {@link RequestI#setTransformation}),
     * null when none was set.
     */
    Transformation getTransformation();

    /**
     * @return a new request for the stage below, with the values of this region.
     */
    RequestI createRequest();

    /**
     * @return a new, empty result for this region.
     */
    RequestResultI createResult();

    /**
     * @return true for a preview request that does not ask for the original quality.
     */
    boolean isLowQuality();

    /**
     * @return true to render in high resolution, the opposite of {@link #isLowQuality()}.
     */
    boolean getRenderMode();

    /**
     * @return true for a preview request: stages whose effect the live layers draw themselves hand
     * their source through.
     */
    boolean isPassThrough();

    /**
     * @return true for a preview request: each chunk is rendered on its own for the live layers.
     */
    boolean isChunked();
}
