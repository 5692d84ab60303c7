package ly.img.android.sdk.models.config.interfaces;

import android.os.Parcelable;

import ly.img.android.sdk.decoder.ImageSource;

/**
 * A frame drawn around the image. Frames with the same id are variants of one frame for different
 * aspect ratios.
 */
public interface FrameConfigInterface extends Parcelable {

    /**
     * @return the id the variants of one frame share
     */
    int getId();

    /**
     * @return true if the frame has its own frame scale
     */
    boolean hasFrameScale();

    /**
     * @return the frame's own scale, only meaningful if {@link #hasFrameScale()}
     */
    float getFrameScale();

    /**
     * @return true if the frame fits every aspect ratio
     */
    boolean isAspectIndependent();

    /**
     * @param aspect the aspect of the crop
     * @return true if this frame variant is made for the aspect
     */
    boolean isMatchingAspect(AspectConfigInterface aspect);

    /**
     * @return true if this variant is used when no variant of the same id matches the aspect
     */
    boolean isFallback();

    /**
     * @return true for the "no frame" config
     */
    boolean isNone();

    /**
     * @return {offsetX, offsetY, scale} of the image inside the frame
     */
    float[] getOffsetAndScale();

    /**
     * @return the frame picture, null for the "no frame" config
     */
    ImageSource getImageSource();
}
