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
     * @param desiredPixel output width
     * @param cropSize     crop width or height
     * @param useWidth     use width or height from the input file for the calculation
     * @return The sample-size factor for faster decoding
     */
    private int calculateSampleSize(int desiredPixel, int cropSize, boolean useWidth) {
        // Rounds the exact factor down and never below 1.
        double radian = Math.max(1, Math.floor(calculateExactSample(desiredPixel, cropSize, useWidth)));
        // Caps the factor at one eighth of the crop and target sizes by integer division; e.g.
        // 2000 px into 100 px with crop 400 gives at most min(50, 12) = 12. Sizes below 8 give 0.
        return (int) Math.min((double) (cropSize / 8), Math.min((double) (desiredPixel / 8), radian));
    }

    protected float calculateExactSample(float desiredPixel, float cropSize, boolean useWidth) {
        ImageSize thisSize = getSize();

        float winR = desiredPixel / cropSize;
        float resR = (float) thisSize.width / thisSize.height;

        // Chooses the side that limits the fit by comparing target and source aspect ratios.
        if (useWidth && resR > winR || !useWidth && resR < winR) {
            return (float) thisSize.width / desiredPixel;

        } else {
            return (float) thisSize.height / cropSize;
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

        float s = calculateExactSample(usedArea.width(), usedArea.height(), true);
        ImageSize inputSize = this.getSize();

        MultiRect applySlice = new MultiRect(outSize);

        applySlice.offset(-usedArea.left, -usedArea.top);
        applySlice.scale(s);
        applySlice.limitTo(new RectF(0, 0, inputSize.width, inputSize.height));

        return applySlice;
    }

    @Override
    public Bitmap getBitmap(int desireWidth, int cWidth, boolean useWidth, DrawableState stateID) {
        // The upScale flag is passed on as useWidth; a null slice decodes the whole image.
        Bitmap result = decodeAsBitmap(null, calculateSampleSize(desireWidth, cWidth, useWidth));
        return result;
    }

    @Override
    public Bitmap getBitmap(RectF spriteMapRect, RectF outputSize) {
        return decodeAsBitmap(calculateImageSlice(spriteMapRect, outputSize), calculateSampleSize(Math.round(spriteMapRect.width()), Math.round(spriteMapRect.height()), true));
    }
}
