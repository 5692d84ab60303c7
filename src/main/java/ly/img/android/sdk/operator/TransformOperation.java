/*
 * Turns the image by the rotation and horizontal flip in TransformSettings. Its output rect is the
 * lower operation's rect unchanged. For a result it builds the rotate-and-flip around the centre
 * of the full-size rect and hands the inverse to the lower operation as the request's
 * transformation. It then returns the bitmap the lower operation produces. It is always active,
 * with a fixed cost of 1.
 */
package ly.img.android.sdk.operator;

import android.graphics.Rect;

import java.math.BigDecimal;

import ly.img.android.sdk.models.chunk.RequestI;
import ly.img.android.sdk.models.chunk.RequestResultI;
import ly.img.android.sdk.models.chunk.ResultRegionI;
import ly.img.android.sdk.models.chunk.SourceRequestAnswerI;
import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.state.TransformSettings;

public class TransformOperation extends Operation<TransformSettings> {

    public TransformOperation() {
        super(TransformSettings.class);
    }

    @Override
    public boolean isActive(TransformSettings stateObject) {
        return true;
    }

    protected Priority getTransformPriority() {
        return Priority.TRANSFORM;
    }

    @Override
    protected String getId() {
        return this.getClass().getName();
    }

    @Override
    protected Enum getPriority() {
        return getTransformPriority();
    }

    @Override
    public Rect computeRect(Operator operator, float scale) {
        // The rect passes through unchanged; any rotated or cropped size is computed by later
        // operations such as LayerOperation.
        return getRect(operator, scale);
    }

    @Override
    protected BigDecimal getCost(Operator operator, TransformSettings stateObject) {
        return new BigDecimal("1");
    }

    @Override
    protected RequestResultI computeResult(Operator operator, TransformSettings tr, ResultRegionI result) {
        RequestResultI answer = result.createResult();
        RequestI request = result.createRequest();

        // The transform pivots on the full-scale rect from getDefaultRect, whatever the region's
        // sample size.
        Rect rect = getDefaultRect(operator);
        Transformation transformation = new Transformation();
        transformation.postRotate(tr.getRotation(), rect.centerX(), rect.centerY());
        if (tr.isHorizontalFlipped()) {
            transformation.postScale(-1, 1, rect.centerX(), rect.centerY());
        }
        // The inverse maps output coordinates back to source coordinates, so the lower operation
        // is asked for the source pixels behind the turned region.
        request.setTransformation(transformation.inverted());
        SourceRequestAnswerI source = requestAnswer(operator, request);

        answer.setBitmap(source.getBitmap());
        return answer;
    }
}
