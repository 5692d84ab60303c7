/*
 * Applies clarity, highlight and shadow adjustments from ColorAdjustmentSettings to a requested
 * image region with a RenderScript kernel. computeResult fetches the source bitmap through
 * requestAnswer. If all three values are zero it passes that bitmap through. Otherwise it runs a
 * clarity pass, then a highlight/shadow pass, on allocations built from the bitmap. The
 * RenderScript context is taken once in the constructor, and the script is created lazily and then
 * reused. getCost uses the same all-zero test as computeResult to choose between cost 1 and cost
 * 2.
 */
package ly.img.android.sdk.operator;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;

import java.math.BigDecimal;

import ly.img.android.PESDK;
import ly.img.android.ScriptC_adjust;
import ly.img.android.sdk.models.chunk.RequestResultI;
import ly.img.android.sdk.models.chunk.ResultRegionI;
import ly.img.android.sdk.models.chunk.SourceRequestAnswerI;
import ly.img.android.sdk.models.state.ColorAdjustmentSettings;

public class AdjustOperation extends Operation<ColorAdjustmentSettings> {

    /**
     * Context from PESDK.getAppRsContext(); both the script and every allocation in computeResult
     * are created against it.
     */
    RenderScript renderScript;
    private ScriptC_adjust scriptAdjust;

    public AdjustOperation() {
        super(ColorAdjustmentSettings.class);
        renderScript = PESDK.getAppRsContext();
    }

    @Override
    protected Priority getPriority() {
        return Priority.ADJUST;
    }

    @Override
    public boolean isActive(ColorAdjustmentSettings model) {
        return true;
    }

    @Override
    protected String getId() {
        // The id is the class name, so every instance of this class reports the same id.
        return getClass().getName();
    }

    /**
     * Created on first use and kept for later calls; synchronized so concurrent callers share a
     * single instance.
     */
    protected synchronized ScriptC_adjust getScript() {
        if (scriptAdjust == null) {
            scriptAdjust = new ScriptC_adjust(renderScript);
        }
        return scriptAdjust;
    }

    @Override
    public Rect computeRect(Operator operator, float rectScale) {
        return getRect(operator, rectScale);
    }

    @Override
    protected BigDecimal getCost(Operator operator, ColorAdjustmentSettings stateModel) {
        // Mirrors the pass-through test in computeResult: clarity, highlight and shadow all zero
        // cost 1, and any non-zero value costs 2.
        return stateModel.getClarity() == 0.0f && stateModel.getHighlight() == 0.0f && stateModel.getShadow() == 0.0f ?
                new BigDecimal("1") : new BigDecimal("2");
    }

    @Override
    public synchronized RequestResultI computeResult(Operator operator, ColorAdjustmentSettings colorAdjustmentSettings, ResultRegionI optimizedRect) {
        Bitmap buffer;
        SourceRequestAnswerI textureRequest;

        /**
         * Getting needed textures from the source request
         */
        textureRequest = requestAnswer(operator, optimizedRect.createRequest());
        RequestResultI result = optimizedRect.createResult();

        ScriptC_adjust script = getScript();
        buffer = textureRequest.getBitmap();


        // With all three values at zero the source bitmap is returned unchanged and no allocation
        // is made.
        if (colorAdjustmentSettings.getClarity() == 0f && colorAdjustmentSettings.getHighlight() == 0f && colorAdjustmentSettings.getShadow() == 0f) {
            result.setBitmap(buffer);
        } else {
            Allocation inputAllocation = Allocation.createFromBitmap(this.renderScript, buffer);
            script.setInputAllocation(inputAllocation);
            // Maximum pixel indices, not sizes: a 100x80 bitmap gives 99 and 79.
            script.setMaxX(buffer.getWidth() - 1);
            script.setMaxY(buffer.getHeight() - 1);
            // Clarity is shifted by one and scaled to an integer: 0 gives 256, 0.5 gives
            // round(1.5*256)=384, and -1 gives 0.
            script.setClarity(Math.round((colorAdjustmentSettings.getClarity() + 1f) * 256f));
            script.setShadow(colorAdjustmentSettings.getShadow() + 1f);
            script.setHighlight(colorAdjustmentSettings.getHighlight());

            // Until a clarity pass runs, output aliases input, so the highlight/shadow pass then
            // works in place on the source allocation.
            Allocation outputAllocation = inputAllocation;

            // Clarity writes into a fresh ARGB_8888 bitmap and allocation, so the kernel reads the
            // input allocation while writing a separate one. buffer now points at the new bitmap,
            // which copyTo fills later.
            if (colorAdjustmentSettings.getClarity() != 0f) {
                buffer = Bitmap.createBitmap(buffer.getWidth(), buffer.getHeight(), Bitmap.Config
                        .ARGB_8888);
                outputAllocation = Allocation.createFromBitmap(this.renderScript, buffer);


                script.forEachClarity(outputAllocation);
                outputAllocation.syncAll(Allocation.USAGE_SCRIPT);
            }

            // This pass reads and writes outputAllocation. It therefore works on the clarity
            // result when clarity ran, and on the input otherwise.
            if (colorAdjustmentSettings.getHighlight() != 0 || colorAdjustmentSettings.getShadow() != 0) {
                script.setHighlightShadowAllocation(outputAllocation);
                script.forEachHighlightShadow(outputAllocation);
                outputAllocation.syncAll(Allocation.USAGE_SCRIPT);

            }

            // Copies the final pixels into buffer. That is the new bitmap after a clarity pass, or
            // the source bitmap itself when only highlight/shadow ran.
            outputAllocation.copyTo(buffer);

            inputAllocation.destroy();

            // The output is destroyed separately only when it is a distinct allocation, so an
            // aliased allocation is not destroyed twice.
            if (inputAllocation != outputAllocation) {
                outputAllocation.destroy();
            }

            result.setBitmap(buffer);
        }

        return result;
    }
}
