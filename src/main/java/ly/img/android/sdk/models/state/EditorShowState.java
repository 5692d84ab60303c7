package ly.img.android.sdk.models.state;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.HashSet;
import java.util.LinkedHashSet;

import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.constant.EditMode;
import ly.img.android.sdk.models.state.manager.MainThreadEventCall;
import ly.img.android.sdk.models.state.manager.OnEvent;
import ly.img.android.sdk.models.state.manager.StateObservable;
import ly.img.android.sdk.utils.ImageViewUtil;
import ly.img.android.sdk.views.UIOverlayDrawer;
import ly.img.sdk.android.events.Events;

/**
 * Support small class to remember some editor specific data, like the edit mode, the display size,
 * the show transformation and a list of overlay drawer.
 * <p/>
 * Fires Events from {@link EditorShowState.Event}
 */
public class EditorShowState extends StateObservable<EditorShowState.Event> {
    /**
     * Events this class can fire. Subscribe to them with {@link OnEvent}.
     */
    public enum Event {
        CHANGE_SIZE,
        IMAGE_RECT,
        EDIT_MODE,
        IS_READY,
        TRANSFORMATION,
        UI_OVERLAY_INVALID,
        LAYER_DOUBLE_TAPPED,
        PREVIEW_DIRTY,
        PREVIEW_RENDERED,
    }

    // Metadata
    private int width = -1;
    private int height = -1;
    private boolean ready = false;

    // Core zoom settings
    private float rotation = 0;
    private float scale = 1;
    private boolean flipHorizontal = false;
    private float[] pivot = new float[]{0, 0};
    private float[] center = new float[]{0, 0};

    // UI specific status
    private HashSet<UIOverlayDrawer> overlayDrawers = new LinkedHashSet<>();
    private Rect imageRect;
    private EditMode editMode;

    // Animation core settings
    private ValueAnimator animator = null;
    private Transformation transformation = new Transformation();
    // Start and end values of the animation
    private Transformation startTransformation = new Transformation();
    private Transformation endTransformation = new Transformation();

    public EditorShowState() {
        super(Event.class);
    }


    // =================================== public Setter =====================================
    public EditorShowState setSize(int width, int height) {
        this.width = width;
        this.height = height;
        notifyPropertyChanged(Event.CHANGE_SIZE);
        return this;
    }

    /**
     * Notifies that the preview has changed and has to be redrawn.
     */
    public void invalidatePreview() {
        invalidate();
        notifyPropertyChanged(Event.PREVIEW_DIRTY);
    }

    /**
     * Change editor specific display values
     *
     * @param scale       zoom scale of the image center
     * @param center      center of the image center
     * @param pivotOffset a pivot point in screen coordinates some operations needs to bind to
     */
    public void setScaleCenter(float scale, float[] center, float[] pivotOffset) {
        // Cancelling a running animation stops its frame updates from overwriting the values set
        // here. Its cancel listener also keeps it from committing its own end values afterwards.
        if (animator != null) {
            animator.cancel();
        }

        this.scale = scale;
        this.center = center;
        this.pivot = pivotOffset;

        // The transformation is rebuilt from the stored rotation and flip, so those fields must
        // already be current, as onImageRotationChanged makes sure.
        transformation.setTransform(scale, rotation, flipHorizontal, center, pivotOffset);

        notifyPropertyChanged(Event.TRANSFORMATION);
    }

    /**
     * Same as {@link #setScaleCenter(float, float[], float[])}.
     */
    public void setTransformation(float scale, float[] center, float[] pivotOffset) {
        setScaleCenter(scale, center, pivotOffset);
    }

    /**
     * Change editor specific display values
     *
     * @param scale       zoom scale of the image center
     * @param center      center of the image center
     * @param pivotOffset a pivot point in screen coordinates some operations needs to bind to
     */
    public void animateTransformation(
            int startDelay,
            int duration,
            float scale,
            final float[] center,
            final float[] pivotOffset) {
        if (animator != null) {
            animator.cancel();
        }

        // The animation starts from the transformation currently shown, so a new animation
        // continues from where a cancelled one stopped.
        startTransformation.set(transformation);
        endTransformation.reset();
        endTransformation.setTransform(scale, rotation, flipHorizontal, center, pivotOffset);

        animator = ObjectAnimator.ofObject(Transformation.EVALUATOR, startTransformation, endTransformation);
        animator.setStartDelay(startDelay);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // Each frame only replaces the shown transformation and fires TRANSFORMATION. The
                // scale, center and pivot fields keep their old values until the animation ends.
                setTransformation((Transformation) animator.getAnimatedValue());
            }
        });

        animator.addListener(new Animator.AnimatorListener() {
            // Android calls onAnimationEnd after onAnimationCancel as well. This flag keeps a
            // cancelled animation from committing its target values.
            boolean canceled = false;

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!canceled) {
                    // On a normal end the target values are committed to the scale, center and
                    // pivot fields through setScaleCenter.
                    setScaleCenter(scale, center, pivotOffset);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    /**
     * Changes the show transformation directly
     *
     * @param transformation desired transformation
     */
    public void setTransformation(Transformation transformation) {
        // Stores the given instance itself and does not copy it. The scale, center and pivot
        // fields are not updated.
        this.transformation = transformation;
        notifyPropertyChanged(Event.TRANSFORMATION);
    }

    /**
     * Sets a edit mode for the overlay renderer
     *
     * @param editMode The required edit mode
     */
    public void setEditMode(EditMode editMode) {
        this.editMode = editMode;
        notifyPropertyChanged(Event.EDIT_MODE);
    }

    /**
     * Adds a ui overlay renderer for this {@link EditorShowState}
     *
     * @param uiOverlayDrawer UIOverlayDrawer
     */
    public void addOverlayDrawer(UIOverlayDrawer uiOverlayDrawer) {
        overlayDrawers.add(uiOverlayDrawer);
    }

    /**
     * Notifies that a layer was double tapped
     */
    public void notifyLayerDoubleTapped() {
        notifyPropertyChanged(Event.LAYER_DOUBLE_TAPPED);
    }

    /**
     * Remove a ui overlay renderer for this {@link EditorShowState}
     *
     * @param uiOverlayDrawer UIOverlayDrawer
     */
    public void removeOverlayDrawer(UIOverlayDrawer uiOverlayDrawer) {
        this.overlayDrawers.remove(uiOverlayDrawer);
    }

    public void notifyPreviewRendered() {
        notifyPropertyChanged(Event.PREVIEW_RENDERED);
    }

    public MultiRect getTransformedBounds() {
        return getStateModel(TransformSettings.class).getCropRegion(transformation);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns a instance of transformed {@link ly.img.android.sdk.models.chunk.MultiRect} with the current image transformation
     *
     * @return a instance of transformed {@link ly.img.android.sdk.models.chunk.MultiRect}
     */
    public MultiRect getVisibleRegion() {
        return getStateModel(TransformSettings.class).getCropRegion(transformation);
    }

    public float getScale() {
        return scale;
    }

    public Transformation getTransformation() {
        return transformation;
    }

    /**
     * Returns the live set, so changes made by the caller change the registered drawers.
     */
    public HashSet<UIOverlayDrawer> getOverlayDrawers() {
        return overlayDrawers;
    }

    public EditMode getEditMode() {
        return editMode;
    }

    /**
     * This will we called from the event bus if the {@link EditorLoadSettings} or {@link EditorShowState}
     * notifies that it image specific source data has changed.
     */
    @OnEvent({Events.EditorShowState_CHANGE_SIZE, Events.EditorLoadSettings_SOURCE_IMAGE_INFO})
    @SuppressWarnings("unused")
    protected void invalidateImageRect(EditorLoadSettings loadSettings) {
        // The rect is computed only when both the source image size and the view size are known.
        // Otherwise imageRect keeps its previous value, which is null before the first success.
        if (loadSettings.hasValidSize() && width > -1 && height > -1) {
            imageRect = ImageViewUtil.getCenteredImageRect(loadSettings.getImageWidth(), loadSettings.getImageHeight(), width, height);
            notifyPropertyChanged(Event.IMAGE_RECT);
        }
    }

    // ===================================== Getter =======================================
    public int getHeight() {
        return height;
    }

    /**
     * Same as {@link #getHeight()}.
     */
    public int getImageHeight() {
        return getHeight();
    }

    // =========================== methods for Preview Controller ========================

    public void markReady() {
        this.ready = true;
        notifyPropertyChanged(Event.IS_READY);
    }

    public void invalidateUiOverlay() {
        notifyPropertyChanged(Event.UI_OVERLAY_INVALID);
    }

    public boolean isReady() {
        return ready;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Same as {@link #getWidth()}.
     */
    public int getImageWidth() {
        return getWidth();
    }

    public Rect getImageRect() {
        return imageRect;
    }

    @MainThreadEventCall
    @OnEvent({
            Events.TransformSettings_ROTATION,
            Events.TransformSettings_HORIZONTAL_FLIP,
    })
    protected void onImageRotationChanged(TransformSettings transformSettings) {
        // Rotation and flip are stored first because setScaleCenter builds the transformation from
        // these fields.
        rotation = transformSettings.getRotation();
        flipHorizontal = transformSettings.isHorizontalFlipped();
        MultiRect transformedBoundsInScreen = transformSettings.getTransformation().getTransformedRect(imageRect);
        RectF target = new RectF(transformedBoundsInScreen);

        Transformation tmpTransformation = new Transformation();
        tmpTransformation.setRotate(transformation.getRotation());
        tmpTransformation.inverted().fitRect(
                target,
                getStateModel(TransformSettings.class).getCropRect()
        );

        // The target is fitted to two thirds of the view on its limiting axis. For example, in a
        // 1080x1920 view with a 600x800 target, 1080/1.5/600 = 1.2 and 1920/1.5/800 = 1.6, so the
        // scale is 1.2.
        float scale = getWidth() / 1.5f / target.width();
        float scaleHeight = getHeight() / 1.5f / target.height();
        scale = Math.min(scale, scaleHeight);

        // Keep the scale at least at 0.9
        scale = Math.max(scale, 0.9f);

        // The pivot is the view center, computed with integer division; a width of 1081 gives 540.
        setScaleCenter(scale, new float[]{
                transformedBoundsInScreen.centerX(),
                transformedBoundsInScreen.centerY()
        }, new float[]{
                width / 2, height / 2
        });
    }
}
