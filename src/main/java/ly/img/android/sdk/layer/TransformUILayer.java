/*
 * Draws the crop overlay while the editor is in transform mode and turns touch gestures into
 * changes of the crop rect kept in TransformSettings. Switching transform mode on or off animates
 * the view zoom and center, which computeZoomAndCenter derives from the crop rect. A touch start
 * records a snapshot (start transformation, start point, copy of the crop rect); each later event
 * rebuilds the rect from that snapshot, so the start event must come before any move. A corner
 * drag works on the on-screen rect and clamps its corners to imageRect through the inverse
 * transformation, while any other gesture scales and moves a copy of the stored rect and fits it
 * into the image.
 */
package ly.img.android.sdk.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import ly.img.android.sdk.layer.base.UILayer;
import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.constant.EditMode;
import ly.img.android.sdk.models.constant.RectEdge;
import ly.img.android.sdk.models.state.TransformSettings;
import ly.img.android.sdk.models.state.manager.OnEvent;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.utils.RectMatrixUtilities;
import ly.img.android.sdk.utils.TransformedMotionEvent;
import ly.img.sdk.android.events.Events;

/**
 * Draw and handle all transform mechanics
 */
public class TransformUILayer extends UILayer {
    /**
     * Image bounds in the untransformed space that corners are clamped to; updateCropFit
     * dereferences it, so setImageRect must have run first.
     */
    private Rect imageRect;
    /**
     * On-screen position of the corner opposite the dragged one, captured at touch start.
     */
    private float[] anchorPoints;
    /**
     * The same opposite corner mapped back through the inverse start transformation; passed with
     * anchorPoints to setTransformation so that point keeps its screen position.
     */
    private float[] transformedAnchor;
    /**
     * For a corner drag this is the dragged corner on screen at touch start; for a move or scale
     * it is the crop rect center in untransformed coordinates.
     */
    private float startX;
    private float startY;
    /**
     * Crop rect at touch start; the move gesture rebuilds from it on every event, so scaling does
     * not compound across events.
     */
    private MultiRect initialCropRect;
    private TransformSettings transformSettings;
    /**
     * Corner grabbed at touch start, or null when the gesture moves and scales the whole rect.
     */
    private RectEdge touchedEdge = null;
    /**
     * The scale at the begin of the touch event.
     */
    float scale = 1f;
    /**
     * Copy of the view transformation taken at the begin of the touch event.
     */
    Transformation startTransformation = new Transformation();
    /**
     * Reused by drawCornerHandle, which resets it before building each handle.
     */
    private Path edgePath = new Path();
    /**
     * Shared by every draw method, so each one sets color, style and stroke width before drawing.
     */
    private Paint paint = new Paint();

    /**
     * The setEnabled override reads transformSettings, which is still null here, so the
     * constructor calls the base version directly.
     */
    public TransformUILayer(Context context) {
        super(context);
        paint.setAntiAlias(true);
        // Enabled only in TRANSFORM edit mode, see onEditModeChanged.
        super.setEnabled(false);
    }

    /**
     * Rejects NaN and both infinities, since the absolute value of an infinity exceeds
     * Float.MAX_VALUE; used to discard corners from degenerate line intersections.
     */
    public static boolean isFinite(float f) {
        return !Float.isNaN(f) && (Math.abs(f) <= Float.MAX_VALUE);
    }

    @Override
    public boolean handleMotionEvent(TransformedMotionEvent event) {
        return false;
    }

    /**
     * Any two instances of exactly this class are equal, whatever their state; a subclass instance
     * never equals one of this class.
     */
    @Override
    public boolean equals(Object other) {
        return other != null && getClass() == other.getClass();
    }

    @Override
    protected void onBindStateHandler(StateHandler stateHandler) {
        super.onBindStateHandler(stateHandler);
        // Every method that reads transformSettings, the setEnabled override included, depends on
        // this having run.
        transformSettings = stateHandler.getStateModel(TransformSettings.class);
    }

    @Override
    protected void onUnbindStateHandler(StateHandler stateHandler) {
        super.onUnbindStateHandler(stateHandler);
    }

    @OnEvent(Events.EditorShowState_EDIT_MODE)
    protected void onEditModeChanged() {
        // The setEnabled override starts its zoom animation only when the enabled state actually
        // changes.
        setEnabled(EditMode.TRANSFORM == showState.getEditMode());
        refreshUi();
    }


    @Override
    public void setEnabled(boolean enabled) {
        // Enabling zooms out so the crop rect fits with a margin; disabling uses the tighter fit
        // without margin, animated from the crop center to the view center.
        if (isEnabled() != enabled) {
            // The new value is passed before super.setEnabled runs, so isEnabled still reports the
            // old state here.
            float[][] transform = computeZoomAndCenter(getCropRect(), enabled);
            float zoom = transform[0][0];
            float[] startCenter = transform[1];
            float[] stopCenter = transform[2];
            showState.animateTransformation(200, 500, zoom, startCenter, stopCenter);
            transformSettings.applyChanges();
            super.setEnabled(enabled);
        }
    }

    @Override
    public void setImageRect(Rect imageRect) {
        // Keeps the reference, so later changes to the caller's Rect are seen by the clamping
        // code.
        this.imageRect = imageRect;
    }

    @OnEvent(
            {
                    Events.TransformSettings_ASPECT,
                    Events.TransformSettings_ROTATION
            }
    )
    protected void onFitRectInvalid() {
        // The crop rect as seen under the current transformation is written back before the refit,
        // so the stored rect follows the new aspect or rotation.
        storeRect(transformation, transformSettings.getTransformedCropRect(transformation));
        updateCropFit();
        refreshUi();
    }

    protected MultiRect getCropRect() {
        return transformSettings.getCropRect();
    }

    /**
     * Euclidean distance of the first two coordinates; for (0,0) and (3,4) it returns 5.
     */
    private float distance(float[] a, float[] b) {
        float dx = a[0] - b[0];
        float dy = a[1] - b[1];
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Get the crop rect mapped by the given transformation, with the fixed aspect ratio and the minimum size applied.
     *
     * @param transformation the transformation to map the crop rect with
     * @return the created rect
     */
    private MultiRect getTransformedRect(Transformation transformation) {
        MultiRect rectF = transformSettings.getTransformedCropRect(transformation);
        if (transformSettings.isFixedAspect()) {
            rectF.setFixedAspectRatio(transformSettings.getAspectRatio());
        }
        // The minimum side length is tied to UI_SCALE, the same unit as the corner grab radius.
        rectF.setMinSize(UI_SCALE * 40);
        return rectF;
    }

    /**
     * Draw shade to the canvas, respect for a RectF.
     *
     * @param canvas    to draw
     * @param cropRect the rect to omit an shading
     */
    private void drawShade(Canvas canvas, RectF cropRect) {
        // Four strips cover the canvas around the crop rect: full width above and below, and left
        // and right beside it, leaving the crop area unpainted.
        paint.setColor(0xaa000000);
        paint.setStyle(Paint.Style.FILL);
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        canvas.drawRect(0, 0, width, cropRect.top, paint);
        canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, paint);
        canvas.drawRect(cropRect.right, cropRect.top, width, cropRect.bottom, paint);
        canvas.drawRect(0, cropRect.bottom, width, height, paint);
    }


    private void drawCornerHandle(Canvas canvas, MultiRect cropRect, RectEdge edge) {
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * UI_SCALE);
        // Each handle is an L of two arms 14 * UI_SCALE long, built around the origin and pointing
        // into the rect. For TOP_LEFT it runs from (0,14) up to the corner and right to (14,0).
        edgePath.reset();
        switch (edge) {
            case TOP_LEFT:
                edgePath.moveTo(0, UI_SCALE * 14);
                edgePath.lineTo(0, 0);
                edgePath.lineTo(UI_SCALE * 14, 0);
                break;
            case TOP_RIGHT:
                edgePath.moveTo(0, UI_SCALE * 14);
                edgePath.lineTo(0, 0);
                edgePath.lineTo(UI_SCALE * -14, 0);
                break;
            case BOTTOM_RIGHT:
                edgePath.moveTo(0, UI_SCALE * -14);
                edgePath.lineTo(0, 0);
                edgePath.lineTo(UI_SCALE * -14, 0);
                break;
            case BOTTOM_LEFT:
                edgePath.moveTo(0, UI_SCALE * -14);
                edgePath.lineTo(0, 0);
                edgePath.lineTo(UI_SCALE * 14, 0);
                break;
            // Only the four corners have a shape, so any other RectEdge value throws.
            default:
                throw new RuntimeException("EDGE unknown");
        }
        // Shifts the finished L from the origin onto the real corner position.
        float[] edgePoints = cropRect.getCorner(edge);
        edgePath.offset(edgePoints[0], edgePoints[1]);
        canvas.drawPath(edgePath, paint);
    }

    /**
     * Draws the shade, the corner handles, the grid and the guides while the transform mode is active.
     *
     * @param canvas the canvas to draw on
     */
    @Override
    public void drawOverlay(Canvas canvas) {
        if (EditMode.TRANSFORM.equals(showState.getEditMode())) {
            // Uses the transformed rect with fixed aspect and minimum size applied, so the overlay
            // matches what the corner drag acts on.
            MultiRect cropRect = getTransformedRect(transformation);
            drawShade(canvas, cropRect);
            drawCornerHandle(canvas, cropRect, RectEdge.TOP_LEFT);
            drawCornerHandle(canvas, cropRect, RectEdge.TOP_RIGHT);
            drawCornerHandle(canvas, cropRect, RectEdge.BOTTOM_RIGHT);
            drawCornerHandle(canvas, cropRect, RectEdge.BOTTOM_LEFT);
            drawGridLines(canvas, cropRect);
            drawCornerGuides(canvas, cropRect);
        }
    }

    private void drawCornerGuides(Canvas canvas, RectF cropRect) {
        paint.setColor(0x99ffffff);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * UI_SCALE);
        // Guides stop 16 * UI_SCALE short of each corner, 2 * UI_SCALE beyond the 14 long handles.
        // A 200 wide rect at scale 1 gets a top guide 168 long.
        float xInset = UI_SCALE * 16;
        float yInset = UI_SCALE * 16;
        canvas.drawLines(new float[]{
                cropRect.left + xInset, cropRect.top, cropRect.right - xInset, cropRect.top,
                cropRect.left, cropRect.top + yInset, cropRect.left, cropRect.bottom - yInset,

                cropRect.right, cropRect.top + yInset, cropRect.right, cropRect.bottom - yInset,
                cropRect.left + xInset, cropRect.bottom, cropRect.right - xInset, cropRect.bottom,
        }, paint);
    }

    private void drawGridLines(Canvas canvas, RectF cropRect) {
        paint.setColor(0x99ffffff);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1 * UI_SCALE);
        // Rule of thirds: for a rect with top 100 and height 300, the horizontal lines sit at y
        // 200 and 300, and the vertical lines are placed the same way across the width.
        canvas.drawLines(new float[]{
                cropRect.left, cropRect.top + cropRect.height() * 1 / 3f,
                cropRect.right, cropRect.top + cropRect.height() * 1 / 3f,

                cropRect.left, cropRect.top + cropRect.height() * 2 / 3f,
                cropRect.right, cropRect.top + cropRect.height() * 2 / 3f,

                cropRect.left + cropRect.width() * 1 / 3f, cropRect.top,
                cropRect.left + cropRect.width() * 1 / 3f, cropRect.bottom,

                cropRect.left + cropRect.width() * 2 / 3f, cropRect.top,
                cropRect.left + cropRect.width() * 2 / 3f, cropRect.bottom,
        }, paint);
    }


    public RectEdge findNearestEdge(MultiRect rect, float[] touchPointImg) {
        // Corners farther than 40 * UI_SCALE are never chosen, so a touch away from all corners
        // returns null. The strict comparison lets the earlier enum value win a tie.
        float nearestDistance = 40 * UI_SCALE;
        RectEdge nearestEdge = null;
        for (RectEdge edge : RectEdge.values()) {
            float[] cornerPoint = rect.getCorner(edge);
            float currentDistance = distance(touchPointImg, cornerPoint);
            if (currentDistance < nearestDistance) {
                nearestDistance = currentDistance;
                nearestEdge = edge;
            }
        }
        return nearestEdge;
    }


    /**
     * Handles the touch stream: a touch near a corner drags that corner, any other touch moves and scales the crop rect.
     *
     * @param tEvent the touch event in the coordinate system of the layer
     */
    @Override
    public void onMotionEvent(TransformedMotionEvent tEvent) {
        super.onMotionEvent(tEvent);
        if (isEnabled()) {
            TransformedMotionEvent tEventCurrent = tEvent.getCurrentEvent();
            MultiRect cropRect = getCropRect();

            // On release the view animates back to the fit with margin around the final crop rect.
            if (tEvent.isRelease()) {
                float[][] transform = computeZoomAndCenter(getCropRect(), true);
                float zoom = transform[0][0];
                float[] startCenter = transform[1];
                float[] stopCenter = transform[2];
                showState.animateTransformation(200, 500, zoom, startCenter, stopCenter);
            } else if (tEvent.isStart()) {
                // Begin of a touch event
                startTransformation = new Transformation(transformation);
                MultiRect transformedCropRect = getTransformedRect(startTransformation);
                // Only a single finger can grab a corner; multi-touch always falls through to move
                // and scale.
                touchedEdge = (tEvent.getPointerCount() == 1) ? findNearestEdge(transformedCropRect, tEventCurrent.getPosition(0)) : null;
                if (touchedEdge != null) {
                    float[] startPointFloat = transformedCropRect.getCorner(touchedEdge);
                    startX = startPointFloat[0];
                    startY = startPointFloat[1];

                    // The view scale at touch start, reused unchanged for every setTransformation
                    // call during this drag.
                    scale = showState.getScale();

                    anchorPoints = transformedCropRect.getCorner(touchedEdge.getOpposite());
                    transformedAnchor = transformedCropRect.getCorner(touchedEdge.getOpposite());
                    // anchorPoints stays in screen space while transformedAnchor is moved into the
                    // untransformed space of the start transformation.
                    startTransformation.getInverted().mapPoints(transformedAnchor);

                    startTransformation = new Transformation(transformation);
                    initialCropRect = new MultiRect(cropRect);
                } else {
                    // Taken from the untransformed crop rect, because this gesture edits
                    // getCropRect directly.
                    startX = cropRect.centerX();
                    startY = cropRect.centerY();
                    initialCropRect = new MultiRect(cropRect);
                }
            } else {
                // Rebuilt from the start transformation on each event, so every step starts from
                // the rect as it looked on screen at touch start.
                MultiRect transformedCropRect = getTransformedRect(startTransformation);
                if (touchedEdge != null) {
                    TransformedMotionEvent.TransformDiff transformDiff = tEventCurrent.getTransformDiff();
                    // Without a diff the event is dropped and refreshUi is skipped.
                    if (transformDiff == null) {
                        return;
                    }
                    // Start corner plus the diff offsets; a corner at (100,50) with a diff of
                    // (20,-10) is moved to (120,40).
                    float[] corner = {
                            startX + transformDiff.xDiff,
                            startY + transformDiff.yDiff,
                    };
                    applyTouchMove(startTransformation, transformedCropRect, corner, transformSettings.isFixedAspect());

                    // The opposite corner stays where it was on screen.
                    if (!transformSettings.isFixedAspect()) {
                        // With a fixed aspect, applyTouchMove already puts the opposite corner
                        // back in place.
                        showState.setTransformation(scale, transformedAnchor, anchorPoints);
                    }
                    // Stored under the start transformation, the same one the corner was moved in.
                    storeRect(startTransformation, transformedCropRect);
                } else {
                    TransformedMotionEvent.TransformDiff transformDiff = tEvent.getTransformDiff();

                    // Locks the aspect ratio so scaleSize below keeps the rect's shape.
                    cropRect.setFixedAspectRatio(cropRect.getAspectRatio());
                    cropRect.set(initialCropRect);
                    // Inverse scale: spreading the fingers to scale 2 halves the rect, for example
                    // 400x300 to 200x150, which raises the zoom computed below.
                    cropRect.scaleSize(1 / transformDiff.scale);
                    // The center moves against the finger, so dragging 30 to the right shifts the
                    // rect 30 to the left.
                    cropRect.setCenter(
                            startX - transformDiff.xDiff,
                            startY - transformDiff.yDiff
                    );
                    // The scaled and moved copy of the rect from touch start is pinned inside the
                    // image.
                    fitRectToImage(cropRect, null);
                    setCropRect(cropRect);

                    // Applied at once rather than animated, so the view follows the fingers during
                    // the gesture.
                    float[][] transform = computeZoomAndCenter(getCropRect(), true);
                    float zoom = transform[0][0];
                    float[] startCenter = transform[1];
                    float[] stopCenter = transform[2];
                    showState.setTransformation(zoom, startCenter, stopCenter);
                }
            }
            refreshUi();
        }
    }

    protected void setCropRect(MultiRect cropRect) {
        transformSettings.setCropRect(cropRect);
    }

    /**
     * Moves the touched corner to the given point and clamps the sides around it to the image.
     *
     * @return true if a side was clamped and the moved corner is valid
     */
    private boolean applyTouchMove(Transformation transformation, MultiRect cropRect, float[] corner, boolean keepAspectRatio) {
        boolean applied = false;
        // Edits a copy, so cropRect changes only if the final corner turns out finite.
        MultiRect newRect = new MultiRect(cropRect);

        newRect.setCorner(touchedEdge, corner);

        // Each clamp call comes before the ||, so every clamp runs even after an earlier one
        // returned true. The first two clamp a neighbour corner along the line to its own
        // neighbour, the third clamps the touched corner along the diagonal.
        applied = clampEdgesToImage(transformation, touchedEdge.getHorizontalNeighbor(), touchedEdge.getHorizontalNeighbor().getVerticalNeighbor(), newRect) || applied;
        applied = clampEdgesToImage(transformation, touchedEdge.getVerticalNeighbor(), touchedEdge.getVerticalNeighbor().getHorizontalNeighbor(), newRect) || applied;
        applied = clampEdgesToImage(transformation, touchedEdge, touchedEdge.getOpposite(), newRect) || applied;

        if (keepAspectRatio) {
            // With a fixed aspect, the rect is shifted back so its opposite corner sits where it
            // was in cropRect.
            newRect.moveCornerTo(touchedEdge.getOpposite(), cropRect.getCorner(touchedEdge.getOpposite()));
        }

        float[] newPointAfterRotation = newRect.getCorner(touchedEdge);
        // Only the touched corner is copied back; a non-finite corner leaves cropRect untouched
        // and returns false.
        if (isFinite(newPointAfterRotation[0]) && isFinite(newPointAfterRotation[1])) {
            cropRect.setCorner(touchedEdge, newPointAfterRotation);
        } else {
            applied = false;
        }

        return applied;
    }

    /**
     * Checks the line between the two corners against each image side.<br>
     * If it lies outside, the first corner is moved back on to that side.
     *
     * @return true if a corner was moved
     */
    public boolean clampEdgesToImage(Transformation transformation, RectEdge aCorner, RectEdge bCorner, MultiRect cropRect) {
        boolean changed = false;
        // Inverted once, because the transformation is not changed inside the loop.
        Matrix matrix = transformation.getInverted();
        for (SIDE side : SIDE.values()) {
            // Re-read for each side, because clamping against an earlier side may already have
            // moved the first corner.
            float[] aCornerMapped = cropRect.getCorner(aCorner);
            float[] bCornerMapped = cropRect.getCorner(bCorner);

            float[] mappedPoints = {
                    aCornerMapped[0],
                    aCornerMapped[1],

                    bCornerMapped[0],
                    bCornerMapped[1],
            };

            // Maps both corners into the untransformed space where imageRect applies.
            matrix.mapPoints(mappedPoints);

            // Only the first point is tested, so only aCorner is ever moved; bCorner just fixes
            // the line it slides along.
            if (side.isOutside(mappedPoints, imageRect)) {
                side.clampTo(mappedPoints, imageRect);
                // A non-finite result from the line step is skipped and that corner is left as it
                // was.
                if (isFinite(mappedPoints[0]) && isFinite(mappedPoints[1])) {
                    transformation.mapPoints(mappedPoints);
                    cropRect.setCornerXY(aCorner, mappedPoints[0], mappedPoints[1]);
                    changed = true;
                }
            }
        }
        return changed;
    }


    /**
     * Fit the crop rect to the image, then zoom and center the view to the crop region.
     */
    protected void updateCropFit() {
        // Does nothing until both the image and the view have non-zero width and height.
        if (imageRect.width() > 0 && imageRect.height() > 0 && bounds.width() > 0 && bounds.height() > 0) {
            MultiRect transformedCropRect = getTransformedRect(transformation);
            MultiRect cropRect = getCropRect();

            if (transformedCropRect.width() > 0 && transformedCropRect.height() > 0 && cropRect.width() > 0 && cropRect.height() > 0) {
                // Refits the stored rect so it stays inside the image, then the view re-zooms to
                // the fitted rect.
                fitRectToImage(cropRect, null);
                setCropRect(cropRect);

                // While transform mode is enabled the zoom leaves a margin around the rect;
                // otherwise the rect fills the view.
                float[][] transform = computeZoomAndCenter(getCropRect(), isEnabled());
                float zoom = transform[0][0];
                float[] startCenter = transform[1];
                float[] stopCenter = transform[2];
                showState.animateTransformation(200, 500, zoom, startCenter, stopCenter);
            }
        }
    }

    /**
     * Store the calculated rect in to the {@link TransformSettings}.
     *
     * @param transformation the transformation the rect is given in
     * @param cropRect       the rect to store
     */
    protected void storeRect(Transformation transformation, MultiRect cropRect) {
        transformSettings.setTransformedCropRect(transformation, cropRect);
    }

    /**
     * Fit the crop rect into the image bounds, keeping its current aspect ratio.
     *
     * @param cropRect the rect to fit in
     * @param edge     The edge to keep steady
     */
    public void fitRectToImage(MultiRect cropRect, RectEdge edge) {
        // Locking the current aspect makes limitTo shrink or move the rect instead of distorting
        // it; the callers shown pass a null edge.
        cropRect.setFixedAspectRatio(cropRect.getAspectRatio());
        cropRect.limitTo(new RectF(imageRect), edge);
        // Release the fixed aspect ratio again
        cropRect.setFixedAspectRatio(null);
    }

    /**
     * The sides run in order TOP, BOTTOM, LEFT, RIGHT, so a corner moved onto the top can still be
     * found outside on the left and clamped again.
     */
    private enum SIDE {
        TOP {
            @Override
            boolean isOutside(float[] mappedPoints, Rect imageRect) {
                return mappedPoints[1] < imageRect.top;
            }

            @Override
            void clampTo(float[] mappedPoints, Rect imageRect) {
                // The new x is computed from the untouched points before y is overwritten;
                // reversing the order would derive the line from the already moved point.
                mappedPoints[0] = RectMatrixUtilities.getLineXAtY(mappedPoints, imageRect.top);
                mappedPoints[1] = imageRect.top;
            }
        },
        BOTTOM {
            @Override
            boolean isOutside(float[] mappedPoints, Rect imageRect) {
                return mappedPoints[1] > imageRect.bottom;
            }

            @Override
            void clampTo(float[] mappedPoints, Rect imageRect) {
                mappedPoints[0] = RectMatrixUtilities.getLineXAtY(mappedPoints, imageRect.bottom);
                mappedPoints[1] = imageRect.bottom;
            }
        },
        LEFT {
            @Override
            boolean isOutside(float[] mappedPoints, Rect imageRect) {
                return mappedPoints[0] < imageRect.left;
            }

            @Override
            void clampTo(float[] mappedPoints, Rect imageRect) {
                // Same order rule as TOP and BOTTOM: y is derived from both original points before
                // x is overwritten.
                mappedPoints[1] = RectMatrixUtilities.getLineYAtX(mappedPoints, imageRect.left);
                mappedPoints[0] = imageRect.left;
            }
        },
        RIGHT {
            @Override
            boolean isOutside(float[] mappedPoints, Rect imageRect) {
                return mappedPoints[0] > imageRect.right;
            }

            @Override
            void clampTo(float[] mappedPoints, Rect imageRect) {
                mappedPoints[1] = RectMatrixUtilities.getLineYAtX(mappedPoints, imageRect.right);
                mappedPoints[0] = imageRect.right;
            }
        },
        ;
        abstract boolean isOutside(float[] mappedPoints, Rect imageRect);

        abstract void clampTo(float[] mappedPoints, Rect imageRect);
    }

    /**
     * Compute the zoom and the center for the given {@link MultiRect}.
     * <br>
     * The rect is rotated with the rotation of the {@code transformSettings}
     * before the zoom needed to fit it into the stage is computed.
     *
     * @param rectF          The {@code MultiRect} to fit into the stage
     * @param fittedInScreen whether to leave a margin around the rect
     * @return float[][]{float[1] zoom, float[2] rect center, float[2] stage center}
     */
    public float[][] computeZoomAndCenter(MultiRect rectF, boolean fittedInScreen) {

        RectF cropRect = new RectF(rectF);
        Transformation cmTransformation = new Transformation();
        // Rotates a copy of the rect so the zoom fits its rotated bounds.
        cmTransformation.setRotate(transformSettings.getRotation());
        cmTransformation.mapRectWithAspect(cropRect, transformSettings.getAspectRatio());

        float zoom;
        if (fittedInScreen) {
            // With a 1080x1920 view and a rotated 600x400 rect: min(1080/900, 1920/600) gives 1.2.
            // The floor keeps the zoom at 0.8 or more.
            zoom = Math.max(Math.min(bounds.width() / (cropRect.width() * 1.5f), bounds.height() / (cropRect.height() * 1.5f)), 0.8f);
        } else {
            // The same view and rect give min(1080/600, 1920/400) = 1.8 here, and the zoom never
            // drops below 1.
            zoom = Math.max(Math.min(bounds.width() / cropRect.width(), bounds.height() / cropRect.height()), 1f);
        }
        // The centers come from the unrotated rect and the view bounds, not from the rotated copy.
        float[] centerCrop = {rectF.centerX(), rectF.centerY()};
        float[] centerView = {bounds.centerX(), bounds.centerY()};
        return new float[][]{{zoom}, centerCrop, centerView};
    }
}
