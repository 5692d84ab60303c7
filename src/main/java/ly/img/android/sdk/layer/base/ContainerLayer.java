/*
 * Base for layers that host child views in a frame container instead of drawing on their own
 * canvas. dispatchDraw clips to an optional region, draws the children through the overridable
 * drawChildren, and then optionally draws a cleared region. Transformation updates call
 * invalidateView, which posts an invalidate instead of invalidating directly.
 */
package ly.img.android.sdk.layer.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import ly.img.android.sdk.models.chunk.SourceRequestAnswerI;
import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.operator.Operator;
import ly.img.android.sdk.utils.TransformedMotionEvent;
import ly.img.android.sdk.views.LayerView;
import ly.img.android.sdk.views.abstracts.ImgLyUIFrameContainer;

public abstract class ContainerLayer extends ImgLyUIFrameContainer implements LayerI {
    private LayerView layerContainerView;
    protected Transformation transformation = new Transformation();
    protected Rect bounds = new Rect();
    private boolean clearEmptyRegion = false;

    public ContainerLayer(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Kept equal to the view's full size, starting at the origin.
        bounds.set(0, 0, w, h);
    }

    @Override
    public final View getView(Context context) {
        return this;
    }

    @Override
    public Operator createOperator(StateHandler stateHandler) {
        return null;
    }

    @Override
    public void onSourceRequestAnswer(SourceRequestAnswerI answer) {

    }

    @Override
    @Deprecated
    public void setLayerContainerCallback(LayerView layerContainerView) {
        this.layerContainerView = layerContainerView;
    }

    @Override
    public void onMotionEvent(TransformedMotionEvent t) {

    }

    @Override
    public boolean handleMotionEvent(TransformedMotionEvent t) {
        return false;
    }

    @Override
    @Deprecated
    public final boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    @Deprecated
    public final void setLayerPaint(Paint paint) {
        super.setLayerPaint(paint);
    }

    /**
     * setLayerPaint is final, so this is how the container gets a paint; it also switches the view
     * to a hardware layer.
     */
    public void setRenderPaint(Paint renderPaint) {
        setLayerType(LAYER_TYPE_HARDWARE, renderPaint);
    }

    @Override
    public void setTransformation(Transformation t) {
        transformation = t;
        invalidateView();
    }

    /**
     * Final, so subclasses change child drawing through drawChildren and drawClearedRegion, and
     * the clip is always applied first.
     */
    @Override
    @Deprecated
    protected final void dispatchDraw(Canvas canvas) {
        RectF limitedRegion = getLimitedRenderRegion();
        if (limitedRegion != null) {
            canvas.clipRect(limitedRegion);
        } else if (clearEmptyRegion) {

        }

        drawChildren(canvas);

        if (clearEmptyRegion) {
            drawClearedRegion(canvas);
        }
    }

    /**
     * Delegates to the framework's dispatchDraw; an override can draw before, after or instead of
     * the children, still within the clip.
     */
    protected void drawChildren(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    protected void drawClearedRegion(Canvas canvas) {

    }

    /**
     * postInvalidate schedules the redraw through the view's message queue, so this can be called
     * off the UI thread.
     */
    public void invalidateView() {
        super.postInvalidate();
    }

    public RectF getLimitedRenderRegion() {
        return null;
    }

    @Override
    public boolean hasPendingRedraw() {
        return false;
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public final void postInvalidate() {
        super.postInvalidate();
    }

    @Override
    @Deprecated
    public final void invalidate() {
        super.invalidate();
    }


    public void setWillClearEmptyRegion(boolean clearEmptyRegion) {
        this.clearEmptyRegion = clearEmptyRegion;
    }

}
