package ly.img.android.sdk.decoder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import ly.img.android.sdk.models.ImageSize;
import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.constant.DrawableState;

/**
 * In case of big ImageFiles return a downscaled bitmap
 */

public abstract class RasterDecoder extends Decoder {

    public RasterDecoder(Resources res, int resourceId) {
        super(res, resourceId);
    }

    public RasterDecoder(Resources res, Uri uri) {
        super(res, uri);
    }

    /**
     * Calculate the samplesize
     *
     * @param desiredWidth  output width
     * @param desiredHeight output height
     * @param fitInside     true to fit the image inside the output size, false to fill it
     * @return The sample-size factor for faster decoding
     */
    private int calculateSampleSize(int desiredWidth, int desiredHeight, boolean fitInside) {
        // Rounds the exact factor down and never below 1.
        double sample = Math.max(1, Math.floor(calculateExactSample(desiredWidth, desiredHeight, fitInside)));
        // Caps the factor at one eighth of the output height and width by integer division; e.g.
        // a 100 x 400 output gives at most min(50, 12) = 12. Sizes below 8 give 0.
        return (int) Math.min(desiredHeight / 8, Math.min(desiredWidth / 8, sample));
    }

    protected float calculateExactSample(float desiredWidth, float desiredHeight, boolean fitInside) {
        ImageSize thisSize = getSize();

        float targetRatio = desiredWidth / desiredHeight;
        float imageRatio = (float) thisSize.width / thisSize.height;

        // Chooses the side that limits the fit by comparing target and source aspect ratios.
        if (fitInside && imageRatio > targetRatio || !fitInside && imageRatio < targetRatio) {
            return thisSize.width / desiredWidth;

        } else {
            return thisSize.height / desiredHeight;
        }
    }

    @Override
    public boolean isVector() {
        return false;
    }

    public abstract Bitmap decodeAsBitmap(MultiRect rect, int scale);

    /**
     * Maps the output rect into source pixels: shift by the used area's origin, scale by the exact
     * factor, then clip to the image bounds.
     */
    protected MultiRect calculateImageSlice(RectF usedArea, RectF outSize) {

        float exactSample = calculateExactSample(usedArea.width(), usedArea.height(), true);
        ImageSize inputSize = this.getSize();

        MultiRect applySlice = new MultiRect(outSize);

        applySlice.offset(-usedArea.left, -usedArea.top);
        applySlice.scale(exactSample);
        applySlice.limitTo(new RectF(0, 0, inputSize.width, inputSize.height));

        return applySlice;
    }

    @Override
    public Bitmap getBitmap(int desireWidth, int desireHeight, boolean fitInside, DrawableState drawableState) {
        // A null slice decodes the whole image.
        return decodeAsBitmap(null, calculateSampleSize(desireWidth, desireHeight, fitInside));
    }

    @Override
    public Bitmap getBitmap(RectF spriteMapRect, RectF outputSize) {
        return decodeAsBitmap(calculateImageSlice(spriteMapRect, outputSize), calculateSampleSize(Math.round(spriteMapRect.width()), Math.round(spriteMapRect.height()), true));
    }
}
