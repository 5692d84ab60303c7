package ly.img.android.sdk.utils;

import android.graphics.Rect;

import ly.img.android.sdk.models.chunk.MultiRect;

/**
 * Fits images into views.
 */
public class ImageViewUtil {

    /**
     * Static helpers only; no instances.
     */
    private ImageViewUtil() {
    }

    /**
     * @return the rect of an image of width x height, as large as fits into the box from 0,0 to
     * boxWidth,boxHeight with its aspect kept, centered in it and rounded to whole pixels.
     */
    public static Rect getCenteredImageRect(int width, int height, int boxWidth, int boxHeight) {
        // Example: a 200x100 image in a 100x100 box gives the rect 0,25 to 100,75.
        return MultiRect.createFitRect(width, height, boxWidth, boxHeight).getRounded();
    }
}
