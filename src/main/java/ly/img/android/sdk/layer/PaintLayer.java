/*
 * Shows the user's brush painting over the image and records new strokes from single-finger
 * touches while brush editing is on. Touch points are shifted into image coordinates and added to
 * the shared Painting. A PaintPreview child is laid out over imageRect to show the strokes on
 * screen. For export, drawProcessed redraws the same Painting scaled to the output canvas.
 * setImageRect must be called before touches or export can map coordinates, and the state handler
 * must be bound before getLimitedRenderRegion is used.
 */
package ly.img.android.sdk.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.FrameLayout;

import java.math.BigDecimal;
import java.math.MathContext;

import ly.img.android.sdk.brush.drawer.PaintingDrawer;
import ly.img.android.sdk.brush.models.Painting;
import ly.img.android.sdk.brush.views.PaintPreview;
import ly.img.android.sdk.layer.base.ContainerLayer;
import ly.img.android.sdk.layer.base.ProcessableLayerI;
import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.constant.EditMode;
import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.models.state.layer.BrushLayerSettings;
import ly.img.android.sdk.models.state.manager.MainThreadEventCall;
import ly.img.android.sdk.models.state.manager.OnEvent;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.utils.TransformedMotionEvent;
import ly.img.sdk.android.events.Events;

public class PaintLayer extends ContainerLayer implements ProcessableLayerI {
    private static final MathContext mathContext = MathContext.DECIMAL64;
    private Painting painting = null;
    private Rect imageRect = new Rect();
    private final Paint clearPaint;
    private BrushLayerSettings brushSettings;
    private EditorShowState showState;
    private PaintPreview paintPreview;

    public PaintLayer(Context context, BrushLayerSettings brushSettings) {
        super(context);
        setWillClearEmptyRegion(false);
        this.brushSettings = brushSettings;
        painting = brushSettings.getPainting();
        paintPreview = new PaintPreview(getContext(), painting);
        addView(paintPreview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // A zero pivot makes view scaling and rotation act around the top-left corner rather than
        // the centre.
        setPivotX(0);
        setPivotY(0);

        clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setAntiAlias(true);
        clearPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void drawChildren(Canvas canvas) {
        canvas.save();
        // Applies the layer's transformation so the preview child is drawn in the same transformed
        // space as the picture.
        canvas.concat(transformation);
        super.drawChildren(canvas);
        canvas.restore();

    }

    @Override
    public void drawProcessed(Canvas canvas, Rect canvasSize, Rect imageRect_, Transformation transformation) {
        // Scale is the smaller of the width and height ratios between output canvas and imageRect.
        // For example, a 2000x1500 canvas and a 1000x500 rect give 2 and 3, so 2 is used.
        // imageRect must be non-empty, because BigDecimal division by zero throws
        // ArithmeticException.
        BigDecimal canvasScale = new BigDecimal(canvasSize.width())
                .divide(new BigDecimal(imageRect.width()), mathContext);
        BigDecimal canvasScaleH = new BigDecimal(canvasSize.height())
                .divide(new BigDecimal(imageRect.height()), mathContext);

        BigDecimal scale = canvasScale.min(canvasScaleH);

        canvas.save();
        canvas.concat(transformation);
        canvas.scale(scale.floatValue(), scale.floatValue());

        // Draw drawings for export
        PaintingDrawer paintingDrawer = new PaintingDrawer(painting);
        // A fresh drawer is built for each export and given the scale, so strokes come out at
        // output resolution.
        paintingDrawer.draw(canvas, false, scale.floatValue());

        // Restore matrix
        canvas.restore();
    }


    @Override
    public void onMotionEvent(TransformedMotionEvent event) {
        // Touches are ignored unless brush editing is on, and only single-touch events add points,
        // so multi-finger gestures never draw.
        if (brushSettings.isEditing()) {
            if (event.getActionType() == TransformedMotionEvent.ACTION_TYPE_SINGLE_TOUCH) {
                if (event.isStart()) {
                    painting.startChunk(brushSettings.getBrush());
                }
                float[] pointXY = event.getPosition(0);
                // Converts view coordinates into image-relative ones. For example, a touch at
                // (150, 80) with imageRect at left 50, top 20 becomes (100, 60).
                pointXY[0] -= imageRect.left;
                pointXY[1] -= imageRect.top;
                painting.addPoint(pointXY[0], pointXY[1]);
                // EVENT_TYPE_END closes the stroke after its last point has been added.
                if(event.getEventType() == TransformedMotionEvent.EVENT_TYPE_END){
                    painting.finishChunk();
                }
                invalidateView();
            }
        }
    }

    @Override
    protected void onBindStateHandler(StateHandler stateHandler) {
        // Keeps the show state for getLimitedRenderRegion, which dereferences it, so this must run
        // first.
        showState = stateHandler.getStateModel(EditorShowState.class);
    }

    @Override
    public boolean needsProcessing() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        // Any two PaintLayer instances are equal regardless of their settings or painting.
        return o != null && getClass() == o.getClass();
    }

    @Override
    public RectF getLimitedRenderRegion() {
        // Returns null to leave rendering unlimited in transform mode; otherwise rendering is
        // limited to the visible region.
        return showState.getEditMode() == EditMode.TRANSFORM ? null : showState.getVisibleRegion();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @OnEvent(Events.TransformSettings_CROP_RECT)
    public void onVisibleAreaChanged() {
        invalidateView();
    }

    @Override
    @MainThreadEventCall
    public void setImageRect(Rect imageRect) {
        // Stores the caller's Rect object itself, so later changes to it also move touch mapping
        // and export scaling.
        this.imageRect = imageRect;

        FrameLayout.LayoutParams paintPreviewImageRect = (FrameLayout.LayoutParams) paintPreview.getLayoutParams();
        // Sizes and offsets the preview to cover exactly the image area, e.g. a rect at (50, 20)
        // of 400x300 gives a 400x300 preview with those margins.
        paintPreviewImageRect.width = this.imageRect.width();
        paintPreviewImageRect.height = this.imageRect.height();
        paintPreviewImageRect.topMargin = this.imageRect.top;
        paintPreviewImageRect.leftMargin = this.imageRect.left;
        paintPreview.setLayoutParams(paintPreviewImageRect);
        // A rect set during a layout pass is dropped by that pass, so it is laid out again after it.
        paintPreview.post(new Runnable() {
            @Override
            public void run() {
                paintPreview.requestLayout();
            }
        });
    }
}
