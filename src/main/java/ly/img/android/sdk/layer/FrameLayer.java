/*
 * Draws the chosen frame around the visible image area and, in frame edit mode, lets gestures pan
 * and pinch the crop rect. The frame is rendered on a worker thread into a BitmapLayer sized to
 * fit the layer bounds, reusing the previous bitmap when the size matches. drawContent then
 * stretches it over the visible region except in transform mode. When the frame config changes,
 * redraws and an alpha fade are posted back to the UI thread. Gestures rewrite TransformSettings'
 * crop rect from a snapshot taken at gesture start and recompute the view's scale and center,
 * animating to them on release; drawProcessed draws the frame directly for final output.
 */
package ly.img.android.sdk.layer;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import ly.img.android.sdk.brush.BitmapLayer;
import ly.img.android.sdk.layer.base.CanvasLayer;
import ly.img.android.sdk.layer.base.ProcessableLayerI;
import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.config.interfaces.FrameConfigInterface;
import ly.img.android.sdk.models.constant.EditMode;
import ly.img.android.sdk.models.constant.RectEdge;
import ly.img.android.sdk.models.frame.FrameDrawer;
import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.models.state.FrameSettings;
import ly.img.android.sdk.models.state.TransformSettings;
import ly.img.android.sdk.models.state.manager.MainThreadEventCall;
import ly.img.android.sdk.models.state.manager.OnEvent;
import ly.img.android.sdk.utils.ThreadUtils;
import ly.img.android.sdk.utils.TransformedMotionEvent;
import ly.img.sdk.android.events.Events;

/**
 * Layer that draws the selected frame
 */

public class FrameLayer extends CanvasLayer implements ProcessableLayerI {
    /**
     * Crop center and crop rect at gesture start; each move event is applied to this snapshot.
     */
    private float startCenterX;
    private float startCenterY;
    private MultiRect startCropRect;
    /**
     * Last rendered frame bitmap; renderFrame reuses it while its size still fits.
     */
    private BitmapLayer frameBitmapLayer;
    /**
     * Image rect from the show state; clipRectToFrame limits the crop rect to it.
     */
    private Rect imageRect = new Rect();
    private FrameSettings frameSettings;
    private TransformSettings transformSettings;
    /**
     * Config that was last rendered; compared with the settings to detect a change.
     */
    private FrameConfigInterface frameConfig = null;

    /**
     * The default constructor for the layer
     *
     * @param context android context to work with
     */
    public FrameLayer(Context context) {
        super(context);
        setWillNotDraw(false);
        setEnabled(false);
        loadSettings();
    }

    /**
     * Size comes from MultiRect.createFitRect of the visible region against the layer bounds,
     * rounded and moved to origin 0,0. The pooled bitmap is reused only when it is non-null and
     * already that size; otherwise a new ARGB_8888 one is allocated. With no frame, or a frame
     * marked as none, the cleared bitmap is returned. Otherwise the frame is drawn while the
     * bitmap layer is locked.
     */
    private BitmapLayer renderFrame(BitmapLayer frameBitmapPool, FrameConfigInterface frameConfig) {
        Rect destination = getFrameDestination();

        MultiRect areaRect = MultiRect.createFitRect(
            destination.width(),
            destination.height(),
            bounds.width(),
            bounds.height()
        );

        Rect areaRectRounded = areaRect.getRounded();
        areaRectRounded.offsetTo(0, 0);

        BitmapLayer output;
        if (frameBitmapPool == null || !frameBitmapPool.hasSize(areaRectRounded.width(), areaRectRounded.height())) {
            output = new BitmapLayer(areaRectRounded.width(), areaRectRounded.height(), Bitmap.Config.ARGB_8888);
        } else {
            output = frameBitmapPool;
        }

        if (frameConfig == null || frameConfig.isNone()) {
            return output.clear();
        }

        output.lock();

        FrameDrawer.drawOnLayer(frameConfig, output, areaRectRounded, frameSettings.getFrameScale());

        output.unlock();

        return output;
    }

    /**
     * Fades alpha from its current value to 1 over 300 ms.
     */
    protected Animator createFadeInAnimator() {
        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(
            this,
            "alpha",
            getAlpha(),
            1
        );

        animatorSet.playTogether(
            alphaAnimator
        );

        animatorSet.setDuration(300);

        return animatorSet;
    }

    @Override
    public void drawProcessed(Canvas canvas, Rect imageBounds, Rect srcRect, Transformation transformation) {
        if (frameConfig != null) {
            FrameDrawer.drawOnCanvas(frameConfig, canvas, imageBounds, new RectF(srcRect), frameSettings.getFrameScale());
        }
    }

    /**
     * limitTo runs while the rect's fixed aspect ratio is set, and the ratio is cleared
     * afterwards; ignoreEdge is passed through to limitTo.
     */
    public void clipRectToFrame(MultiRect rect, RectEdge ignoreEdge) {
        rect.setFixedAspectRatio(rect.getFixedAspectRatio());
        rect.limitTo(new RectF(imageRect), ignoreEdge);
        rect.setFixedAspectRatio(null);
    }

    @Override
    public void onMotionEvent(TransformedMotionEvent e) {
        super.onMotionEvent(e);
        if (!isEnabled()) {
            return;
        }

        // Live rect from TransformSettings; changes are committed through setCropRect.
        MultiRect currentRect = getCropRect();

        // On release, the view animates to the scale and center computed for the final crop rect.
        if (e.isRelease()) {
            float[][] computeMatrices = computeCropMatrix(getCropRect(), true);
            float scale = computeMatrices[0][0];
            float[] scaleCenterSrc = computeMatrices[1];
            float[] targetScaleCenter = computeMatrices[2];

            showState.animateTransformation(200, 500, scale, scaleCenterSrc, targetScaleCenter);
        } else if (e.isNewGesture()) {
            startCenterX = currentRect.centerX();
            startCenterY = currentRect.centerY();
            startCropRect = new MultiRect(currentRect);
        } else {
            TransformedMotionEvent.TransformDiff dif = e.getTransformDiff();
            if (dif == null) {
                return;
            }

            // Each move starts again from the snapshot. A pinch with scale 2 halves the rect,
            // zooming in. A drag moves the center opposite to the finger, so the image follows it;
            // start center x 500 with xDiff 40 gives 460.
            currentRect.set(startCropRect);
            currentRect.scaleSize(1 / dif.scale);

            currentRect.setCenter(startCenterX - dif.xDiff, startCenterY - dif.yDiff);

            // Keeps the rect inside the image rect on all edges, since no edge is ignored.
            clipRectToFrame(currentRect, null);
            currentRect.setFixedAspectRatio(currentRect.getFixedAspectRatio());

            setCropRect(currentRect);

            float[][] computeMatrices = computeCropMatrix(getCropRect(), true);
            float scale = computeMatrices[0][0];
            float[] scaleCenterSrc = computeMatrices[1];
            float[] targetScaleCenter = computeMatrices[2];

            // Applied at once during the gesture, unlike the animated release.
            showState.setScaleCenter(scale, scaleCenterSrc, targetScaleCenter);

        }
    }

    /**
     * Returns three rows: the zoom factor, the crop center as source point, and the bounds center
     * as target. The crop rect is first rotated by the transform rotation around the transform
     * center. Zoom is the smaller of the width and height ratios but never below 1; bounds
     * 1000x800 with a rotated 500x500 rect give min(2, 1.6) = 1.6.
     */
    public float[][] computeCropMatrix(MultiRect cropRect, boolean ignoreMaxSize) {
        RectF rotatedRectF = new RectF(cropRect);
        Transformation sizeTransformMatrix = new Transformation();


        sizeTransformMatrix.setRotate(transformSettings.getRotation());

        sizeTransformMatrix.rotateRect(rotatedRectF, transformSettings.getTransformCenter());

        return new float[][]{
            {Math.max(
                Math.min(
                    bounds.width() / rotatedRectF.width(),
                    bounds.height() / rotatedRectF.height()
                ), 1)},
            {cropRect.centerX(), cropRect.centerY()},
            {bounds.centerX(), bounds.centerY()}
        };
    }

    /**
     * Fetches the frame and transform state models from the state handler into fields.
     */
    public void loadSettings() {
        frameSettings = getStateHandler().getStateModel(FrameSettings.class);
        transformSettings = getStateHandler().getStateModel(TransformSettings.class);
    }

    @Override
    public void drawContent(Canvas canvas) {
        // Hidden in transform mode; otherwise the bitmap is scaled into the rounded visible
        // region.
        if (frameBitmapLayer != null && showState.getEditMode() != EditMode.TRANSFORM) {
            canvas.drawBitmap(frameBitmapLayer.getBitmap(), null, getFrameDestination(), null);
        }
    }


    /**
     * Runs on a worker thread named FrameLoad. A change counts only when a previous config exists
     * and differs from the new one; in that case the layer is hidden at once and faded in after
     * rendering. Otherwise it is shown at full alpha as soon as the bitmap is ready.
     */
    protected synchronized void updateFrame() {
        ThreadUtils.runOnWorkerThread("FrameLoad", ThreadUtils.PRIORITY.NORM_PRIORITY, new ThreadUtils.WorkerThreadRunnable() {
            @Override
            public void run() {
                FrameConfigInterface newFrameConfig = frameSettings.getFrameConfig();

                // On the first load frameConfig is null, so the frame appears without a fade.
                final boolean configChanges = frameConfig != null && !frameConfig.equals(newFrameConfig);

                if (configChanges) {
                    runOnUi(new ThreadUtils.MainThreadRunnable() {
                        @Override
                        public void run() {
                            requestRedraw();
                            setAlpha(0);
                        }
                    });
                }
                frameConfig = newFrameConfig;

                // Passes the previous bitmap so renderFrame can reuse it when the size still fits.
                frameBitmapLayer = renderFrame(frameBitmapLayer, newFrameConfig);

                runOnUi(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() {
                        requestRedraw();
                        if (configChanges) {
                            createFadeInAnimator().start();
                        } else {
                            setAlpha(1);
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean needsProcessing() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // Any two instances of this exact class compare equal.
        return o != null && getClass() == o.getClass();
    }

    protected MultiRect getCropRect() {
        return transformSettings.getCropRect();
    }

    protected Rect getFrameDestination() {
        // Rounded visible region; it gives both the bitmap size in renderFrame and the draw target
        // in drawContent.
        return showState.getVisibleRegion().getRounded();
    }

    @OnEvent(Events.FrameSettings_FRAME_CONFIG)
    protected void onConfigChangeEvent() {
        // A local copy is used so that the null check and clear() act on the same object. Clearing
        // on a new config stops the old frame showing until the new one is rendered.
        BitmapLayer fbl = frameBitmapLayer;
        if (fbl != null && frameConfig != frameSettings.getFrameConfig()) {
            fbl.clear();
        }
        updateFrame();
    }

    @OnEvent({
        Events.TransformSettings_ASPECT,
        Events.TransformSettings_CROP_RECT,
        Events.TransformSettings_CROP_RECT_TRANSLATE
    })
    protected void onCropSettingsChanged() {
        requestRedraw();
    }

    @MainThreadEventCall
    @OnEvent(Events.EditorShowState_EDIT_MODE)
    public void onMenuStateChanged() {
        // Gestures affect the crop only in frame edit mode.
        setEnabled(showState.getEditMode() == EditMode.FRAME);
    }

    @OnEvent({
        Events.FrameSettings_FRAME_SCALE,
        Events.FrameSettings_PREVIEW_DIRTY,
        Events.TransformSettings_CROP_RECT,
    })
    protected void onSettingsChangeEvent() {
        // Frame scale, preview and crop rect changes all need the frame re-rendered.
        updateFrame();
    }

    protected void setCropRect(MultiRect rect) {
        transformSettings.setCropRect(rect);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    /**
     * This override ignores its argument; imageRect is set from the IMAGE_RECT event handler
     * below.
     */
    @Override
    public void setImageRect(Rect rect) {
    }

    @OnEvent(Events.EditorShowState_IMAGE_RECT)
    protected void setImageRect(EditorShowState editorShowState) {
        // Takes the show state's image rect and redraws.
        imageRect = editorShowState.getImageRect();
        requestRedraw();
    }


}
