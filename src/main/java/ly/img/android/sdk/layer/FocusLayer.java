/*
 * Renders the focus effect into the preview and, when enabled in focus edit mode, draws a fading
 * outline of the focus area that touch gestures move, rotate and resize. The operator pipeline
 * built in createOperator produces the bitmap that drawBitmap passes through
 * FocusOperation.drawFocus under the view transformation. Along the way, bitmapPaint carries the
 * colour adjustments set in refreshPaint. Touch handling snapshots focus position, radius and
 * rotation at each gesture start, then applies gesture deltas to that snapshot and writes the
 * result back through FocusSettings' scale context. Settings events trigger a resync or redraw,
 * and fadeAnimator drives overlayAlpha so the outline fades after release.
 */
package ly.img.android.sdk.layer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import ly.img.android.sdk.layer.base.OperatorLayer;
import ly.img.android.sdk.models.constant.EditMode;
import ly.img.android.sdk.models.state.ColorAdjustmentSettings;
import ly.img.android.sdk.models.state.FocusSettings;
import ly.img.android.sdk.models.state.layer.FocusLayerSettings;
import ly.img.android.sdk.models.state.manager.OnEvent;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.operator.AdjustOperation;
import ly.img.android.sdk.operator.ColorAdjustmentOperation;
import ly.img.android.sdk.operator.FilterOperation;
import ly.img.android.sdk.operator.FocusOperation;
import ly.img.android.sdk.operator.ImageFullPreviewOperation;
import ly.img.android.sdk.operator.ImageLoadOperation;
import ly.img.android.sdk.tools.FocusEditorTool;
import ly.img.android.sdk.utils.TransformedMotionEvent;
import ly.img.sdk.android.events.Events;

/**
 * Layer that renders the focus effect on the image and draws
 * the focus overlay (radial oval or linear lines) while editing.
 */
public class FocusLayer extends OperatorLayer {

    /**
     * Reused for the radial outline on every frame instead of allocating a new rect.
     */
    private final RectF ovalRect = new RectF();
    /**
     * Pixels per dp; used to make the stroke 2 dp wide.
     */
    private final float density;
    private final ValueAnimator fadeAnimator;
    private final Paint strokePaint;
    private final Paint clearPaint;
    private Rect imageRect = new Rect();
    /**
     * Focus state in pixels at gesture start; each move event adds the gesture's total delta since
     * it began to these values.
     */
    private float startRadius = 0;
    private float startRotation = 0;
    private float startX = 0;
    private float startY = 0;
    private FocusSettings focusSettings;
    /**
     * Outline opacity from 0 (hidden) to 1 (opaque); drawOverlay draws no outline while it is 0.
     */
    private float overlayAlpha = 0;
    /**
     * Scratch objects handed to FocusOperation.drawFocus on every render.
     */
    private FocusOperation.RenderAllocations renderAllocations;
    private Paint bitmapPaint;

    {
        renderAllocations = FocusOperation.createAllocations();

        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);
    }

    /**
     * Creates the focus layer.
     *
     * @param context android context to work with
     */
    public FocusLayer(Context context, FocusLayerSettings config) {
        super(context);

        bitmapPaint.setFilterBitmap(true);
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        density = displayMetrics.density;

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setAntiAlias(true);

        clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);

        // Animates from 1 to 0 over 500 ms after a 1000 ms delay, so the outline stays fully
        // visible for a second and then fades.
        fadeAnimator = ValueAnimator.ofFloat(
            1, 0);
        fadeAnimator.setDuration(500);
        fadeAnimator.setStartDelay(1000);


        focusSettings = getStateHandler().getStateModel(FocusSettings.class);

        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame stores the animated value and invalidates the UI, so drawOverlay
                // repaints with the new alpha.
                overlayAlpha = (float) animation.getAnimatedValue();
                postInvalidateUi();
            }
        });

        setBackgroundColor(Color.TRANSPARENT);
        setWillNotDraw(false);

        setWillDrawUi(true);
    }

    /**
     * Renders the focus effect of the bitmap into the canvas.
     *
     * @param maskBuffer  the source bitmap
     * @param bitmapPaint the paint used to draw the bitmap
     * @param canvas      the target canvas
     */
    private void renderFocus(Bitmap maskBuffer, Paint bitmapPaint, Canvas canvas) {
        // Image rect is passed as both source and destination rectangle.
        FocusOperation.drawFocus(focusSettings, maskBuffer, canvas, imageRect, imageRect, bitmapPaint, renderAllocations);
    }

    @Override
    public ly.img.android.sdk.operator.Operator createOperator(StateHandler stateHandler) {
        ly.img.android.sdk.operator.Operator op;
        // Operations are added in this order: load, filter, focus, adjust, full preview.
        op = new ly.img.android.sdk.operator.Operator(stateHandler, true);
        op.addAndRefresh(
            new ImageLoadOperation(),
            new FilterOperation(),
            new FocusOperation(),
            new AdjustOperation(),
            new ImageFullPreviewOperation()

        );

        return op;
    }

    @Override
    public void drawOverlay(Canvas canvas) {
        // Nothing is drawn while the layer is disabled, which onEditorModeChange does outside
        // focus edit mode, or when focus is off.
        if (!isEnabled() || focusSettings.getMode().equals(FocusEditorTool.MODE.NO_FOCUS)) {
            return;
        }
        // Converts the focus settings into pixel values for the current image rect.
        FocusSettings.ScaleContext scaleContext = focusSettings.createScaleContext(imageRect);

        if (overlayAlpha > 0) {
            strokePaint.setStrokeWidth(2f * density);
            // Alpha 0..1 is mapped to 0..255; for example 0.5 gives 128.
            strokePaint.setAlpha(Math.round(255 * overlayAlpha));
            if (focusSettings.getMode().equals(FocusEditorTool.MODE.RADIAL)) {
                float x = scaleContext.getPixelX();
                float y = scaleContext.getPixelY();
                float radius = scaleContext.getPixelScale();

                RectF oval = new RectF();
                // Bounding box of a circle with the focus radius around the center, in image
                // pixels, then mapped into view coordinates by the layer's transformation.
                oval.set(x - radius, y - radius, x + radius, y + radius);
                transformation.mapRect(oval);

                // The drawn oval is two thirds of that mapped box around the same center; a box
                // 300 px wide gives an outline 200 px wide.
                ovalRect.set(oval.centerX() - oval.width() * .6666667f / 2,
                    oval.centerY() - oval.height() * .6666667f / 2,
                    oval.centerX() + oval.width() * .6666667f / 2,
                    oval.centerY() + oval.height() * .6666667f / 2);
                canvas.drawOval(ovalRect, strokePaint);
            } else {
                float x = scaleContext.getPixelX();
                float y = scaleContext.getPixelY();
                float rotation = scaleContext.getRotation();
                float ratio = .6666667f;
                float radius = scaleContext.getPixelScale();
                // Each line reaches this far to either side of the center; for a 1080x1920 view
                // that is 9600 px.
                float zoomLimit = Math.max(getWidth(), getHeight());
                zoomLimit *= 5f;// zoom limit is 5 times the screen

                // Two horizontal lines at center y plus and minus two thirds of the radius (radius
                // 90 gives offsets of 60), stored as four x, y pairs.
                float[] lines = new float[]{
                    x - zoomLimit, y - (radius * ratio),
                    x + zoomLimit, y - (radius * ratio),
                    x - zoomLimit, y + (radius * ratio),
                    x + zoomLimit, y + (radius * ratio)
                };

                // Rotates the line points around the center
                lines = FocusOperation.rotatePoints(new Matrix(), x, y, rotation, lines);

                // Rotation happens in image pixels first; only then are the points mapped into
                // view coordinates.
                transformation.mapPoints(lines);

                canvas.drawLine(lines[0], lines[1], lines[2], lines[3], strokePaint);
                canvas.drawLine(lines[4], lines[5], lines[6], lines[7], strokePaint);

                // Marks the center with a circle of 20 view pixels radius, which is not scaled by
                // density.
                float[] center = new float[]{x, y};
                transformation.mapPoints(center);
                canvas.drawOval(
                    new RectF(
                        center[0] - 20f,
                        center[1] - 20f,
                        center[0] + 20f,
                        center[1] + 20f
                    ), strokePaint
                );
            }
        }
    }

    @Override
    public void drawBitmap(Canvas canvas, Bitmap bitmap) {
        // With focus off nothing is rendered; save and restore keep the concatenated
        // transformation from affecting later drawing on the canvas.
        if (focusSettings.getMode() != FocusEditorTool.MODE.NO_FOCUS) {
            canvas.save();
            canvas.concat(transformation);

            renderFocus(bitmap, bitmapPaint, canvas);

            canvas.restore();
        }
    }

    @Override
    public void onMotionEvent(TransformedMotionEvent e) {
        if (!isEnabled()) {
            return;
        }
        // Visible region used to clamp the focus center while dragging.
        RectF renderRegion = showState.getVisibleRegion();

        if (focusSettings.getMode() == FocusEditorTool.MODE.NO_FOCUS) {
            return;
        }

        FocusSettings.ScaleContext scaleContext = focusSettings.createScaleContext(imageRect);

        // Finger down shows the outline at full opacity, and finger up starts the delayed fade.
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                setOverlayVisible(true);
                break;
            }
            case MotionEvent.ACTION_UP: {
                setOverlayVisible(false);
                break;
            }
        }

        // At the start of each gesture the current pixel values become the reference; later events
        // add the gesture's total deltas to it.
        if (e.isNewGesture()) {
            startRadius = scaleContext.getPixelScale();
            startRotation = scaleContext.getRotation();
            startX = scaleContext.getPixelX();
            startY = scaleContext.getPixelY();
        } else {
            TransformedMotionEvent.TransformDiff dif = e.getTransformDiff();
            if (dif != null) {
                float newX = startX + dif.xDiff;
                float newY = startY + dif.yDiff;
                float newRotation = startRotation + dif.angleDiff;
                float newRadius = startRadius + dif.distanceDiff;


                // When the center would leave the visible region, it is pinned to the edge and the
                // reference point is shifted by the overshoot. Example: left 0, startX 50 and
                // xDiff -80 give -30, so startX becomes 80 and newX 0. A later xDiff of -70 then
                // gives 10, so moving back takes effect at once.
                if (renderRegion.left > newX) {
                    startX += renderRegion.left - newX;
                    newX = renderRegion.left;
                }
                if (renderRegion.right < newX) {
                    startX += renderRegion.right - newX;
                    newX = renderRegion.right;
                }
                if (renderRegion.top > newY) {
                    startY += renderRegion.top - newY;
                    newY = renderRegion.top;
                }
                if (renderRegion.bottom < newY) {
                    startY += renderRegion.bottom - newY;
                    newY = renderRegion.bottom;
                }

                // Writes the new pixel position, rotation and radius back through the scale
                // context.
                scaleContext.updatePositionFromPixels(newX, newY, newRotation, newRadius);
            }
        }
        requestRedraw();
    }

    /**
     * Set the visibility from th overlay
     *
     * @param visible if the overlay is visible
     */
    public void setOverlayVisible(boolean visible) {
        // Showing cancels any pending fade and makes the outline opaque. Hiding also makes it
        // opaque, then restarts the animator, so the outline stays for the start delay before it
        // fades.
        if (visible) {
            fadeAnimator.cancel();
            overlayAlpha = 1;
        } else {
            overlayAlpha = 1;
            fadeAnimator.cancel();
            fadeAnimator.start();
        }
        postInvalidateUi();
    }

    @Override
    public boolean equals(Object o) {
        // Any two instances of this exact class compare equal.
        return o != null && getClass() == o.getClass();
    }

    @OnEvent({
        Events.EditorLoadSettings_SOURCE_IMAGE_INFO,
        Events.ColorAdjustmentSettings_HIGHLIGHT,
        Events.ColorAdjustmentSettings_CLARITY,
        Events.ColorAdjustmentSettings_SHADOW,
        Events.EditorShowState_PREVIEW_DIRTY,
        Events.FilterSettings_PREVIEW_DIRTY,
        Events.FocusSettings_PREVIEW_DIRTY
    })
    protected void flagAsDirty() {
        // The resync is only requested while a focus mode is active.
        if (focusSettings.getMode() != FocusEditorTool.MODE.NO_FOCUS) {
            requestSync();
        }
    }

    @Override
    public RectF getLimitedRenderRegion() {
        // No limit in transform mode; in every other mode rendering is limited to the visible
        // region.
        return showState.getEditMode() == EditMode.TRANSFORM ? null : showState.getVisibleRegion();
    }

    @OnEvent(Events.EditorShowState_EDIT_MODE)
    protected void onEditorModeChange() {
        // The layer takes part in drawing the overlay and in gestures only in focus edit mode.
        setEnabled(showState.getEditMode() == EditMode.FOCUS);
        postInvalidateUi();
    }

    @OnEvent(Events.FocusSettings_MODE)
    protected void onFocusModeChange() {
        requestRedraw();
    }

    /**
     * Shares the mode event with onFocusModeChange; when a focus mode is chosen, the outline
     * appears at full opacity and then fades.
     */
    @OnEvent(Events.FocusSettings_MODE)
    protected void onFocusModeChanged() {
        if (focusSettings.getMode() != FocusEditorTool.MODE.NO_FOCUS) {
            setOverlayVisible(false);
        }
    }

    @OnEvent({
        Events.ColorAdjustmentSettings_CONTRAST,
        Events.ColorAdjustmentSettings_EXPOSURE,
        Events.ColorAdjustmentSettings_BRIGHTNESS,
        Events.ColorAdjustmentSettings_SATURATION,})
    protected void refreshPaint(ColorAdjustmentSettings colorAdjustmentSettings) {
        // Colour adjustments are held as state of the paint that drawBitmap uses, so a redraw
        // applies them.
        ColorAdjustmentOperation.applyColorAdjustment(bitmapPaint, colorAdjustmentSettings);
        requestRedraw();
    }

    @Override
    public void setImageRect(Rect imageRect) {
        // Keeps the given Rect reference itself; renderFocus and the scale contexts read it later.
        this.imageRect = imageRect;
        requestRedraw();
    }

}
