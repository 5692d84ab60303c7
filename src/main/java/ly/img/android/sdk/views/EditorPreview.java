/*
 * Places and scales the editor's image preview inside its frame. Two factors share the view scale.
 * scalePan follows the frame config's scale through updatePreview. imageScale is set by
 * setImageRotation so a source turned a quarter with the screen still fits, and each setter writes
 * the product of the two to the view. Frame config, edit mode and transform events reach
 * updatePreview through state-handler annotations, and OrientationSensor reports screen rotation
 * while the view is attached. Nothing is placed until onSizeChanged has run, and rotation also
 * waits for the source size that onSourceImagePath stores.
 */
package ly.img.android.sdk.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import ly.img.android.R;
import ly.img.android.sdk.models.config.interfaces.FrameConfigInterface;
import ly.img.android.sdk.models.constant.EditMode;
import ly.img.android.sdk.models.state.EditorLoadSettings;
import ly.img.android.sdk.models.state.EditorMenuState;
import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.models.state.FrameSettings;
import ly.img.android.sdk.models.state.OrientationSettings;
import ly.img.android.sdk.models.state.TransformSettings;
import ly.img.android.sdk.models.state.manager.OnEvent;
import ly.img.android.sdk.models.state.manager.OnStateEvent;
import ly.img.android.sdk.tools.BrushEditorTool;
import ly.img.android.sdk.tools.EditorToolMenu;
import ly.img.android.sdk.tools.FocusEditorTool;
import ly.img.android.sdk.tools.FrameEditorTool;
import ly.img.android.sdk.tools.StickerEditorTool;
import ly.img.android.sdk.tools.TransformEditorTool;
import ly.img.android.sdk.views.abstracts.ImgLyUIFrameContainer;
import ly.img.android.ui.utilities.OrientationSensor;
import ly.img.sdk.android.events.Events;

public class EditorPreview extends ImgLyUIFrameContainer implements OrientationSensor.OrientationListener {

    /**
     * Set by the first onSizeChanged; until then getWidth and getHeight can't be trusted, so
     * updatePreview and setImageRotation return early.
     */
    private boolean sizeKnown = false;
    private boolean layoutPending = false;
    /**
     * True in brush, transform and frame modes; setImageRotation ignores rotation changes while it
     * is set.
     */
    private boolean rotationLocked = false;
    /**
     * Last screen rotation from the sensor, in degrees as passed to View.setRotation; kept while
     * locked so it can be applied on unlock.
     */
    private int screenRotation = 0;
    /**
     * Stays -1 until the source image info event arrives; hasSourceSize treats any value below 1
     * as unknown.
     */
    private int sourceWidth = -1;
    private int sourceHeight = -1;


    private float baseScale = 1f;
    /**
     * Frame-config part of the view scale; both setters multiply it with imageScale.
     */
    private float scalePan = 1f;
    /**
     * Rotation-fit part of the view scale; stays 1 unless the screen is turned a quarter.
     */
    private float imageScale = 1f;
    private float frameScale = 1f;
    private float frameOffsetX = 0;
    private float frameOffsetY = 0;

    private TransformSettings transformSettings;
    private EditorShowState showState;
    /**
     * Running pan and scale animation, kept so a newer update can cancel it before starting its
     * own.
     */
    private Animator previewAnimator;

    public EditorPreview(Context context) {
        this(context, null);
    }

    public EditorPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates the preview layout into this view, then binds the state models that the getters
        // read.
        LayoutInflater.from(context).inflate(R.layout.imgly_editor_preview_view, this, true);
        bindStates();
    }

    private boolean hasSourceSize() {
        return sourceWidth > 0 && sourceHeight > 0;
    }

    /**
     * Stores the rotation first, because setImageRotation reads the field rather than a parameter.
     */
    private void setScreenRotation(int screenRotation) {
        this.screenRotation = screenRotation;
        setImageRotation(getStateHandler().getStateModel(OrientationSettings.class));
    }

    /**
     * Called from the constructor, so the state handler must already hold both models at
     * construction time; the show state is then marked ready.
     */
    public void bindStates() {
        transformSettings = getStateHandler().getStateModel(TransformSettings.class);
        showState = getStateHandler().getStateModel(EditorShowState.class);
        showState.markReady();
    }

    @Override
    public void onOrientationChanged(OrientationSensor.ScreenOrientation screenOrientation) {
        setScreenRotation(screenOrientation.getRotation());
    }

    /**
     * Places the preview for the current frame config: scaled by the frame scale and shifted by
     * the frame offsets, which are fractions of the view size. Animated unless instant; nothing
     * happens before the view has a size.
     */
    public void updatePreview(boolean instant) {
        if (!sizeKnown) {
            return;
        }
        // An offset of 0.1 on a 1000 px wide view gives a pan of 100 px.
        int panX = Math.round(frameOffsetX * getWidth());
        int panY = Math.round(frameOffsetY * getHeight());

        // Cancelling first keeps two animators from writing the same properties; a cancelled
        // animation leaves the view where it stopped, and that becomes the next start value.
        if (previewAnimator != null) {
            previewAnimator.cancel();
            previewAnimator = null;
        }
        if (instant) {
            setScalePan(frameScale);
            setPanX(panX);
            setPanY(panY);
        } else {
            // ObjectAnimator finds setScalePan(float), setPanX(int) and setPanY(int) by these
            // property names, so renaming those setters would stop the animation without an error.
            AnimatorSet animator = new AnimatorSet();
            animator.playTogether(
                    ObjectAnimator.ofFloat(this, "scalePan", scalePan, frameScale),
                    ObjectAnimator.ofInt(this, "panX", Math.round(getTranslationX()), panX),
                    ObjectAnimator.ofInt(this, "panY", Math.round(getTranslationY()), panY)
            );
            animator.setDuration(300);
            animator.start();
            previewAnimator = animator;
        }
    }

    /**
     * While cropping, the preview keeps its rotation, so the crop does not turn with the device.
     * Leaving crop mode applies the last screen rotation.
     */
    protected void setCropMode(boolean cropMode) {
        rotationLocked = cropMode;
        // Reapplying the stored rotation catches up on any turn reported while the lock was on.
        if (!cropMode) {
            setScreenRotation(screenRotation);
        }
    }

    public RectF getCropRectImage() {
        return transformSettings.getCropRectImage();
    }

    public RectF getCropRectStage() {
        return transformSettings.getCropRectStage();
    }

    public Rect getImageRect() {
        return showState.getImageRect();
    }

    public float getImageScale() {
        return imageScale;
    }

    public float getScalePan() {
        return scalePan;
    }

    /**
     * The array order is offset X, offset Y, scale. A null or empty frame config resets these to
     * offset 0 and scale 1. The preview is then placed here, as the StateHandler calls two methods
     * of one event in no fixed order.
     */
    @OnEvent(Events.FrameSettings_FRAME_CONFIG)
    protected void invalidFrameScale(FrameSettings frameSettings) {
        FrameConfigInterface fci = frameSettings.getFrameConfig();
        if (fci != null && !fci.isNone()) {
            float[] offsetAndScale = fci.getOffsetAndScale();
            frameOffsetX = offsetAndScale[0];
            frameOffsetY = offsetAndScale[1];
            frameScale = offsetAndScale[2];
        } else {
            frameOffsetX = 0;
            frameOffsetY = 0;
            frameScale = 1;
        }
        invalidateCropInstant();
    }

    @OnEvent(Events.TransformSettings_PREVIEW_DIRTY)
    protected void invalidateCropAnimated() {
        updatePreview(false);
    }

    @OnEvent({
            Events.TransformSettings_CROP_RECT_TRANSLATE
    })
    protected void invalidateCropInstant() {
        updatePreview(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The sensor listener is registered only at runtime, not in the layout editor; detaching
        // removes it so the sensor keeps no reference to a detached view.
        if (!isInEditMode())
            OrientationSensor.getInstance().addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!isInEditMode())
            OrientationSensor.getInstance().removeListener(this);
    }

    @OnEvent(Events.EditorShowState_EDIT_MODE)
    protected void onEditModeChanged(EditorShowState showState) {
        // Brush, transform and frame count as crop mode, which freezes rotation.
        boolean cropMode = showState.getEditMode() == EditMode.BRUSH ||
                showState.getEditMode() == EditMode.TRANSFORM ||
                showState.getEditMode() == EditMode.FRAME;

        // Placed instantly for the current frame config before the lock changes, so leaving crop
        // mode rotates a preview that is already in place.
        updatePreview(true);

        setCropMode(cropMode);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        sizeKnown = true;
        // The show state gets the size even while the source size is still unknown.
        showState.setSize(w, h);

        if (hasSourceSize()) {
            // Posted so it runs after the current layout pass with the new size in place; it asks
            // the sensor directly, since no rotation may have been reported yet.
            post(new Runnable() {
                @Override
                public void run() {
                    updatePreview(true);
                    setScreenRotation(OrientationSensor.getScreenOrientation().getRotation());
                }
            });
        }
        // Runs on every size change, whether or not the source size is known.
        showState.invalidatePreview();
    }

    @OnEvent(Events.EditorLoadSettings_SOURCE_IMAGE_INFO)
    protected void onSourceImagePath(EditorLoadSettings imageSourceModel) {
        sourceWidth = imageSourceModel.getImageWidth();
        sourceHeight = imageSourceModel.getImageHeight();

        // Posted to the view's queue; it applies the stored rotation now that the source size is
        // known, and does nothing yet if the view has no size.
        post(new Runnable() {
            @Override
            public void run() {
                setScreenRotation(screenRotation);
            }

        });
    }

    @OnEvent(Events.EditorMenuState_TOOL_STACK_CHANGED)
    protected void onToolChange(EditorMenuState editorMenuModel) {
        // isAssignableFrom lets subclasses of a tool match, and the first matching branch wins; a
        // tool that matches no branch leaves the edit mode unchanged.
        Class<?> toolclass = editorMenuModel.getCurrentTool().getClass();
        if (EditorToolMenu.class.isAssignableFrom(toolclass) ||
                StickerEditorTool.class.isAssignableFrom(toolclass)) {
            showState.setEditMode(EditMode.DEFAULT);
        } else if (TransformEditorTool.class.isAssignableFrom(toolclass)) {
            showState.setEditMode(EditMode.TRANSFORM);
        } else if (FocusEditorTool.class.isAssignableFrom(toolclass)) {
            showState.setEditMode(EditMode.FOCUS);
        } else if (FrameEditorTool.class.isAssignableFrom(toolclass)) {
            showState.setEditMode(EditMode.FRAME);
        } else if (BrushEditorTool.class.isAssignableFrom(toolclass)) {
            showState.setEditMode(EditMode.BRUSH);
        }

    }

    /**
     * Turns the preview against the screen rotation so the image stays upright. After a quarter
     * turn the image must fit the box with swapped sides, which sets the image scale. Nothing
     * moves while the rotation is locked or before the view and source sizes are known.
     * OrientationSettings offers no getter, so only the screen rotation is applied.
     */
    @OnStateEvent(state = OrientationSettings.class)
    protected void setImageRotation(OrientationSettings model) {
        if (rotationLocked || !sizeKnown || !hasSourceSize()) {
            return;
        }
        setRotation(screenRotation);

        float scale = 1f;
        // For a 1000x500 view and a 2000x1000 source, fit is min(0.5, 0.5) = 0.5; turned a
        // quarter, turnedFit is min(1.0, 0.25) = 0.25, so the scale is 0.5. The fit > 0 check
        // skips the ratio when the view has no width or height.
        float fit = Math.min((float) getWidth() / sourceWidth, (float) getHeight() / sourceHeight);
        if (screenRotation % 180 != 0 && fit > 0) {
            float turnedFit = Math.min((float) getWidth() / sourceHeight, (float) getHeight() / sourceWidth);
            scale = turnedFit / fit;
        }
        setImageScale(scale);
    }

    public void setImageScale(float imageScale) {
        this.imageScale = imageScale;
        // The view scale is always scalePan times imageScale; each setter keeps the other factor
        // as it is.
        super.setScaleX(scalePan * imageScale);
        super.setScaleY(scalePan * imageScale);
    }

    public void setPanX(int panX) {
        // Pan is the view translation in pixels; the animator in updatePreview drives it by the
        // name panX or panY.
        setTranslationX(panX);
    }

    public void setPanY(int panY) {
        setTranslationY(panY);
    }

    public void setScalePan(float scalePan) {
        this.scalePan = scalePan;
        super.setScaleX(imageScale * scalePan);
        super.setScaleY(imageScale * scalePan);
    }

}
