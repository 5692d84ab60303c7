/*
 * Applies exposure, saturation, contrast and brightness to a requested region. The four
 * ColorMatrix transforms are composed into one color filter, and the source bitmap is drawn onto
 * itself with it. computeResult gets the source through requestAnswer and builds the Paint with
 * applyColorAdjustment. It then returns the source untouched for a pass-through region, or redraws
 * it in place. The static matrix builders are protected so other code can reuse them, and getCost
 * reports zero.
 */
package ly.img.android.sdk.operator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

import java.math.BigDecimal;

import ly.img.android.sdk.models.chunk.RequestResultI;
import ly.img.android.sdk.models.chunk.ResultRegionI;
import ly.img.android.sdk.models.chunk.SourceRequestAnswerI;
import ly.img.android.sdk.models.state.ColorAdjustmentSettings;

public class ColorAdjustmentOperation extends Operation<ColorAdjustmentSettings> {

    public ColorAdjustmentOperation() {
        super(ColorAdjustmentSettings.class);
    }

    /**
     * The canvas is backed by the same bitmap it draws, so pixels are replaced in place and the
     * same object is returned. Canvas requires a mutable bitmap here.
     */
    private static Bitmap drawWithPaint(Bitmap buffer, Paint paint) {
        Canvas canvas = new Canvas(buffer);
        canvas.drawBitmap(buffer, 0, 0, paint);
        return buffer;
    }

    /**
     * Scales RGB by 2 to the power of exposure and leaves alpha unchanged: 1 doubles channels, -1
     * halves them, 0 is the identity.
     */
    protected static ColorMatrix createExposureMatrix(float exposure) {
        float multiplier = (float) Math.pow(2, exposure);

        float[] exposureMatrixArray = new float[]{
                multiplier, 0, 0, 0, 0,
                0, multiplier, 0, 0, 0,
                0, 0, multiplier, 0, 0,
                0.0f, 0.0f, 0.0f, 1.0f, 0.0f
        };
        return new ColorMatrix(exposureMatrixArray);
    }

    public static void applyColorAdjustment(Paint paint, ColorAdjustmentSettings stateModel) {

        float exposure = stateModel.getExposure();
        float contrast = stateModel.getContrast();
        float saturation = stateModel.getSaturation();
        float brightness = stateModel.getBrightness();

        // postConcat applies each matrix after the previous ones, so the order is exposure,
        // saturation, contrast, then brightness. Reordering changes the result.
        ColorMatrix filterColor = new ColorMatrix();
        filterColor.postConcat(createExposureMatrix(exposure));
        filterColor.postConcat(createSaturationMatrix(saturation));
        filterColor.postConcat(createContrastMatrix(contrast));
        filterColor.postConcat(createBrightnessMatrix(brightness));

        paint.setColorFilter(new ColorMatrixColorFilter(filterColor));
    }

    protected static ColorMatrix createSaturationMatrix(float saturation) {
        ColorMatrix saturationMatrix = new ColorMatrix();
        // setSaturation treats 1 as the identity and 0 as grayscale, so a setting of 0 keeps
        // colors and -1 gives grayscale.
        saturationMatrix.setSaturation(saturation + 1);
        return saturationMatrix;
    }

    protected static ColorMatrix createContrastMatrix(float contrast) {
        float scale = contrast + 1.f;
        // Pivots contrast around mid-gray. Contrast 1 gives scale 2 and translate -127.5, so 127.5
        // stays put and 0 maps to -127.5, which clamps to black.
        float translate = (-.5f * scale + .5f) * 255;

        float[] contrastMatrixArray = new float[]{
                scale, 0, 0, 0, translate,
                0, scale, 0, 0, translate,
                0, 0, scale, 0, translate,
                0, 0, 0, 1, 0
        };
        return new ColorMatrix(contrastMatrixArray);
    }

    protected static ColorMatrix createBrightnessMatrix(float brightness) {
        // Adds the same offset to each color channel: brightness 0.2 adds 51.
        float translate = 255 * brightness;

        float[] brightnessMatrixArray = new float[]{
                1, 0, 0, 0, translate,
                0, 1, 0, 0, translate,
                0, 0, 1, 0, translate,
                0, 0, 0, 1, 0
        };

        return new ColorMatrix(brightnessMatrixArray);
    }

    @Override
    protected Priority getPriority() {
        return Priority.COLOR_ADJUSTMENT;
    }

    @Override
    public boolean isActive(ColorAdjustmentSettings colorAdjustmentSettings) {
        return true;
    }

    @Override
    protected String getId() {
        return getClass().getName();
    }

    @Override
    public Rect computeRect(Operator operator, float rectScale) {
        return getRect(operator, rectScale);
    }

    @Override
    protected BigDecimal getCost(Operator operator, ColorAdjustmentSettings stateModel) {
        // Fixed cost 0, regardless of the settings.
        return new BigDecimal("0");
    }

    @Override
    protected RequestResultI computeResult(Operator operator, ColorAdjustmentSettings colorAdjustmentSettings, ResultRegionI optimizedRect) {
        SourceRequestAnswerI textureRequest;

        /**
         * Getting needed textures from the source request
         */
        textureRequest = requestAnswer(operator, optimizedRect.createRequest());
        RequestResultI result = optimizedRect.createResult();

        Paint paint = new Paint();
        applyColorAdjustment(paint, colorAdjustmentSettings);

        // A pass-through region gets the source bitmap as is, even though the Paint has already
        // been built.
        if (optimizedRect.isPassThrough()) {
            result.setBitmap(textureRequest.getBitmap());
        } else {
            result.setBitmap(drawWithPaint(textureRequest.getBitmap(), paint));
        }

        return result;
    }
}
