/*
 * Base for layers that draw themselves onto an Android canvas as one hardware-backed view.
 * Transformation updates and other redraw requests go through requestRedraw, which merges repeated
 * calls into one invalidate posted to the main thread. The framework then calls onDraw, which
 * clips to an optional region, lets the subclass draw its content, optionally draws a cleared
 * region and reports completion to the draw callback.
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
import ly.img.android.sdk.utils.ThreadUtils;
import ly.img.android.sdk.utils.TransformedMotionEvent;
import ly.img.android.sdk.views.LayerView;
import ly.img.android.sdk.views.abstracts.ImgLyUIView;

public abstract class CanvasLayer extends ImgLyUIView implements LayerI {
    protected LayerView layerContainer;
    protected Transformation transformation = new Transformation();
    protected Rect bounds = new Rect();
    private boolean clearEmptyRegion = false;

    public CanvasLayer(Context context) {
        super(context);
        // A hardware layer caches the rendering, and willNotDraw must be false or the framework
        // skips onDraw entirely.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        setWillNotDraw(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // bounds always spans the whole view from the origin, e.g. a 1080 by 720 view gives (0, 0,
        // 1080, 720).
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
    public void setLayerContainerCallback(LayerView layerContainer) {
        this.layerContainer = layerContainer;
    }

    @Override
    public void onMotionEvent(TransformedMotionEvent t) {

    }

    @Override
    public boolean handleMotionEvent(TransformedMotionEvent t) {
        return false;
    }

    /**
     * Final, so subclasses cannot change raw touch handling; the layer hooks receive
     * TransformedMotionEvent instead.
     */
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

    @Override
    public void setTransformation(Transformation t) {
        transformation = t;
        updateTransformation();
    }

    private void updateTransformation() {
        requestRedraw();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // When a subclass returns a region, everything drawn below is clipped to it; the default
        // null leaves the full canvas.
        RectF limitedRegion = getLimitedRenderRegion();
        if (limitedRegion != null) {
            canvas.clipRect(limitedRegion);
        } else if (clearEmptyRegion) {

        }

        super.onDraw(canvas);
        drawContent(canvas);

        if (clearEmptyRegion) {
            drawClearedRegion(canvas);
        }

        // drawCallback is notified only after the content and any cleared region are drawn.
        drawCallback.onDrawDone();
    }

    public abstract void drawContent(Canvas canvas);

    protected void drawClearedRegion(Canvas canvas) {

    }

    /**
     * Volatile because requestRedraw may clear it from any thread while the posted runnable sets
     * it again on the main thread.
     */
    private volatile boolean canInvalidate = true;

    // Coalesces redraw requests until the posted invalidate has run on the main thread.
    public void requestRedraw() {
        if (canInvalidate) {
            canInvalidate = false;
            if (willDrawUi) {
                invalidateUi();
            }
            // Until this runnable runs, further requestRedraw calls do nothing; the flag is reset
            // before invalidating, so a request made during the coming draw schedules another
            // pass.
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    canInvalidate = true;
                    CanvasLayer.super.invalidate();
                }
            });
        }
    }

    public RectF getLimitedRenderRegion() {
        return null;
    }

    @Override
    public boolean hasPendingRedraw() {
        return false;
    }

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
