package ly.img.android.sdk.models.config.interfaces;

/**
 * A color option.
 */
public interface ColorConfigInterface {

    /**
     * @return the color as ARGB int
     */
    int getColor();
}
