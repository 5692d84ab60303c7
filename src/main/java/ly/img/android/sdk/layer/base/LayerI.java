/*
 * Common contract for editor layers: an optional operator, transformation and image-rect updates,
 * source answers, touch delivery, a pending-redraw query, and the Android view the layer appears
 * as.
 */
package ly.img.android.sdk.layer.base;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import ly.img.android.sdk.models.chunk.SourceRequestAnswerI;
import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.operator.Operator;
import ly.img.android.sdk.utils.TransformedMotionEvent;
import ly.img.android.sdk.views.LayerView;

public interface LayerI {
    Operator createOperator(StateHandler stateHandler);

    void setTransformation(Transformation t);

    boolean hasPendingRedraw();

    void onSourceRequestAnswer(SourceRequestAnswerI answer);

    void setLayerContainerCallback(LayerView layerContainer);

    void setImageRect(Rect imageRect);

    void onMotionEvent(TransformedMotionEvent t);

    boolean handleMotionEvent(TransformedMotionEvent t);

    /**
     * Each implementation shown returns the layer itself and ignores the context.
     */
    View getView(Context context);
}
