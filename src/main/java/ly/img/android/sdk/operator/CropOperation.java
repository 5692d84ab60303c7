/*
 * Requests the source region described by the optimized rect and returns its bitmap in a fresh
 * result without pixel work. The class always reports itself active with cost 0. Its output region
 * is whatever getRect and the request from optimizedRect describe.
 */
package ly.img.android.sdk.operator;

import android.graphics.Rect;

import java.math.BigDecimal;

import ly.img.android.sdk.models.chunk.RequestResultI;
import ly.img.android.sdk.models.chunk.ResultRegionI;
import ly.img.android.sdk.models.chunk.SourceRequestAnswerI;
import ly.img.android.sdk.models.state.TransformSettings;

public class CropOperation extends Operation<TransformSettings> {

    public CropOperation() {
        super(TransformSettings.class);
    }

    @Override
    protected Priority getPriority() {
        return Priority.CROP;
    }

    @Override
    public boolean isActive(TransformSettings crop) {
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
    protected BigDecimal getCost(Operator operator, TransformSettings stateModel) {
        return new BigDecimal("0");
    }

    @Override
    protected RequestResultI computeResult(Operator operator, TransformSettings crop, ResultRegionI optimizedRect) {
        RequestResultI result = optimizedRect.createResult();

        /**
         * Getting needed textures from the source request
         */
        SourceRequestAnswerI textureRequest = requestAnswer(operator, optimizedRect.createRequest());

        // The source bitmap object itself is placed in the result, not a copy.
        result.setBitmap(textureRequest.getBitmap());
        return result;
    }

}
