/*
 * Base for lightweight interface layers that use no offscreen layer. Transformation changes and
 * refreshUi both go through invalidateUi, while the operator, source-answer and pending-redraw
 * parts of the layer contract are fixed to null, no-ops or false.
 */
package ly.img.android.sdk.layer.base;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import ly.img.android.sdk.models.chunk.SourceRequestAnswerI;
import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.operator.Operator;
import ly.img.android.sdk.utils.TransformedMotionEvent;
import ly.img.android.sdk.views.LayerView;
import ly.img.android.sdk.views.abstracts.ImgLyUIView;

public abstract class UILayer extends ImgLyUIView implements LayerI {
    protected Transformation transformation = new Transformation();
    protected Rect bounds = new Rect();

    public UILayer(Context context) {
        super(context);
        // With no offscreen layer and willNotDraw set, the framework skips this view's own onDraw.
        setLayerType(View.LAYER_TYPE_NONE, null);
        setWillNotDraw(true);
        setWillDrawUi(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds.set(0, 0, w, h);
    }

    @Override
    public final View getView(Context context) {
        return this;
    }

    /**
     * Final and returns null, so UI layers supply no operator and subclasses cannot add one.
     */
    @Override
    @Deprecated
    public final Operator createOperator(StateHandler stateHandler) {
        return null;
    }

    @Override
    @Deprecated
    public final void onSourceRequestAnswer(SourceRequestAnswerI answer) {

    }

    @Override
    @Deprecated
    public void setLayerContainerCallback(LayerView layerContainer) {

    }

    @Override
    public void onMotionEvent(TransformedMotionEvent t) {

    }

    @Override
    public void setTransformation(Transformation t) {
        transformation = t;
        // Only the UI part is invalidated; unlike CanvasLayer, nothing is merged or posted to the
        // main thread here.
        invalidateUi();
    }

    public void refreshUi() {
        invalidateUi();
    }

    @Override
    @Deprecated
    public final boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }


    /**
     * Fixed to false, so a caller that asks this layer never sees a pending redraw.
     */
    @Override
    @Deprecated
    public final boolean hasPendingRedraw() {
        return false;
    }

    @Override
    @Deprecated
    public void postInvalidate() {
        super.postInvalidate();
    }

    @Override
    @Deprecated
    public void invalidate() {
        super.invalidate();
    }
}
