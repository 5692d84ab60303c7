package ly.img.android.sdk.models.config.interfaces;

import android.graphics.Bitmap;
import android.os.Parcelable;

import ly.img.android.opengl.textures.Texture;

/**
 * A filter that renders on bitmaps and draws camera textures with OpenGL.
 */
public interface ImageFilterInterface extends Parcelable {

    /**
     * Render the filter on the bitmap.
     *
     * @param bitmap         source image
     * @param intensity      filter intensity
     * @param highResolution whether the image is rendered in high resolution
     * @return rendered image
     */
    Bitmap renderBitmap(Bitmap bitmap, float intensity, boolean highResolution);

    /**
     * Draws the texture with the filter applied. Needs a current GL context.
     *
     * @param texture  the texture to draw
     * @param mvp      model view projection matrix
     * @param st       texture transform matrix
     * @param ratio    horizontal scale of the quad
     */
    void draw(Texture texture, float[] mvp, float[] st, float ratio);

    /**
     * @return true if the filter can render
     */
    boolean canRender();

    /**
     * @param maxSize the maximum size of the preview
     * @return the image the filter preview is rendered on
     */
    Bitmap getPreviewImage(int maxSize);

    /**
     * Releases the GL program, so the next draw builds it again.
     */
    void reset();

    /**
     * @return true if the filter supports an intensity
     */
    boolean hasIntensity();

    /**
     * @return true if the filter is adjustable
     */
    boolean isAdjustable();
}
