package ly.img.android.sdk.models.config.interfaces;

import android.os.Parcelable;

/**
 * An aspect ratio the crop can be fixed to, or the free crop.
 */
public interface AspectConfigInterface extends Parcelable {

    /**
     * @return true if the crop is not bound to an aspect ratio
     */
    boolean isFreeCrop();

    /**
     * @return the aspect ratio width / height; not meaningful for the free crop
     */
    float getAspect();
}
