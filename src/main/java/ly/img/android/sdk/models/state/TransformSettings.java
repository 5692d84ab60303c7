package ly.img.android.sdk.models.state;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.math.MathContext;

import ly.img.android.sdk.layer.TransformUILayer;
import ly.img.android.sdk.layer.base.LayerI;
import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.config.interfaces.AspectConfigInterface;
import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.tools.AbstractEditorTool;
import ly.img.android.sdk.tools.TransformEditorTool;

/**
 * Holds the rotation, the horizontal flip, the crop aspect and the crop area of the image.
 * <p>
 * The crop area is kept relative to the unrotated image (0 to 1 on both axes), so it stays valid
 * when the stage size changes. In stage coordinates (those of {@link EditorShowState#getImageRect()})
 * it is the crop rect; mapped with the show transformation it is the crop region on screen. Crop
 * rect changes are live at once; {@link #applyChanges()} commits them for the rendering.
 * <p>
 * Fires Events from {@link TransformSettings.Event}
 */
public class TransformSettings extends Settings<TransformSettings.Event> implements LayerListSettings.LayerSettings {
    /**
     * Events this class can fire.
     */
    public enum Event {
        STATE_REVERTED,
        ROTATION,
        HORIZONTAL_FLIP,
        ASPECT,
        CROP_RECT,
        CROP_RECT_TRANSLATE,
        PREVIEW_DIRTY,
    }

    public static final Parcelable.Creator<TransformSettings> CREATOR =
            new Parcelable.Creator<TransformSettings>() {
                @Override
                public TransformSettings createFromParcel(Parcel in) {
                    return new TransformSettings(in);
                }

                @Override
                public TransformSettings[] newArray(int size) {
                    return new TransformSettings[size];
                }
            };

    /**
     * Relative size differences below this count as the same size, so the move is a translation.
     */
    private static final float SIZE_TOLERANCE = 1e-4f;

    // Rotation in degrees, 0 to 360
    @RevertibleField
    private float rotation = 0f;
    @RevertibleField
    private boolean horizontalFlipped = false;
    // Null is the free crop
    @RevertibleField
    private AspectConfigInterface aspectConfig = null;
    // Always replaced, never changed in place, so a saved state keeps its own rect.
    @RevertibleField
    private RectF cropArea = new RectF(0, 0, 1, 1);

    /**
     * Set by every change and cleared only by applyChanges.
     */
    private boolean changesPending = false;
    private boolean selected = false;
    private TransformUILayer layer;

    public TransformSettings() {
        super(Event.class);
    }

    protected TransformSettings(Parcel in) {
        super(in);
        // The read order must match writeToParcel: rotation, flip, aspect, then the crop area.
        rotation = in.readFloat();
        horizontalFlipped = in.readByte() != 0;
        aspectConfig = in.readParcelable(AspectConfigInterface.class.getClassLoader());
        // Java evaluates arguments left to right, so left, top, right and bottom are read in the
        // order they were written.
        cropArea = new RectF(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
    }

    // =========================================== Rotation and flip ===========================================

    public float getRotation() {
        return rotation;
    }

    /**
     * @param rotation the image rotation in degrees; it is stored as 0 to 360
     */
    public TransformSettings setRotation(float rotation) {
        // Read before the rotation changes, to detect whether width and height swap.
        boolean wasQuarterTurned = isQuarterTurned();
        // Java's % keeps the sign, hence the +360 and second %. For example, -90 becomes 270, 450
        // becomes 90 and 360 becomes 0.
        this.rotation = ((rotation % 360f) + 360f) % 360f;
        changesPending = true;
        // A fixed aspect holds for the output, so the crop is fitted again when width and height
        // swap.
        boolean cropChanged = isFixedAspect() && wasQuarterTurned != isQuarterTurned() && fitCropAreaToAspect();
        // ROTATION fires before CROP_RECT, so crop listeners already see the new rotation.
        dispatchEvent(Event.ROTATION);
        if (cropChanged) {
            dispatchEvent(Event.CROP_RECT);
        }
        return this;
    }

    public boolean isHorizontalFlipped() {
        return horizontalFlipped;
    }

    public TransformSettings setHorizontalFlipped(boolean horizontalFlipped) {
        this.horizontalFlipped = horizontalFlipped;
        changesPending = true;
        dispatchEvent(Event.HORIZONTAL_FLIP);
        return this;
    }

    /**
     * @return the rotation and flip of the image about {@link #getTransformCenter()}
     */
    public Transformation getTransformation() {
        float[] center = getTransformCenter();
        Transformation transformation = new Transformation();
        transformation.setRotate(rotation, center[0], center[1]);
        if (horizontalFlipped) {
            transformation.postScale(-1, 1, center[0], center[1]);
        }
        return transformation;
    }

    /**
     * @return {x, y} of the point the image turns about: the center of the image rect in stage
     * coordinates, or the origin while that rect is unknown
     */
    public float[] getTransformCenter() {
        Rect imageRect = getImageRect();
        return imageRect != null
                ? new float[]{imageRect.exactCenterX(), imageRect.exactCenterY()}
                : new float[]{0, 0};
    }

    // =========================================== Aspect ===========================================

    public AspectConfigInterface getAspectConfig() {
        return aspectConfig;
    }

    /**
     * Sets the crop aspect; a fixed aspect sets the crop area to the largest one of it.
     *
     * @param aspectConfig the aspect, null for the free crop
     */
    public TransformSettings setAspectConfig(AspectConfigInterface aspectConfig) {
        this.aspectConfig = aspectConfig;
        changesPending = true;
        // Refitting resets any crop the user drew before; the free crop keeps the current area.
        boolean cropChanged = isFixedAspect() && fitCropAreaToAspect();
        dispatchEvent(Event.ASPECT);
        if (cropChanged) {
            dispatchEvent(Event.CROP_RECT);
        }
        return this;
    }

    public boolean isFixedAspect() {
        return aspectConfig != null && !aspectConfig.isFreeCrop();
    }

    /**
     * @return width / height of the cropped output, as turned by the rotation: the fixed aspect,
     * else the aspect of the current crop area
     */
    public BigDecimal getAspectRatio() {
        if (isFixedAspect()) {
            // Float.toString keeps the short decimal (1.7777778); new BigDecimal(float) would
            // carry the full binary expansion.
            return new BigDecimal(Float.toString(aspectConfig.getAspect()));
        }
        float[] imageSize = getImageSize();
        // Without a known image size the relative sizes are used, so the ratio then ignores the
        // image's own proportions.
        double width = cropArea.width() * (imageSize != null ? imageSize[0] : 1);
        double height = cropArea.height() * (imageSize != null ? imageSize[1] : 1);
        if (isQuarterTurned()) {
            double tmp = width;
            width = height;
            height = tmp;
        }
        // An empty crop gives 1 instead of dividing by zero.
        if (width <= 0 || height <= 0) {
            return BigDecimal.ONE;
        }
        // DECIMAL32 keeps 7 significant digits, e.g. 1920/1080 becomes 1.777778.
        return BigDecimal.valueOf(width).divide(BigDecimal.valueOf(height), MathContext.DECIMAL32);
    }

    /**
     * @return true when the rotation is nearest to 90 or 270 degrees, so width and height swap
     */
    private boolean isQuarterTurned() {
        // Math.round(float) rounds halves up. For example, 45 degrees gives 1 (turned), 44 gives
        // 0, 135 gives 2 (not turned) and 270 gives 3 (turned).
        return Math.round(rotation / 90f) % 2 != 0;
    }

    /**
     * Sets the crop area to the largest one of the fixed aspect, measured in image pixels and
     * turned like the output, centered in the image. Does nothing while the image size is unknown.
     *
     * @return true if the crop area changed
     */
    private boolean fitCropAreaToAspect() {
        float[] imageSize = getImageSize();
        float aspect = aspectConfig.getAspect();
        // !(aspect > 0) also rejects NaN, zero and negative aspects.
        if (imageSize == null || !(aspect > 0) || Float.isInfinite(aspect)) {
            return false;
        }
        // A 16:9 output turned a quarter needs a 9:16 area in the unrotated image.
        double stageAspect = isQuarterTurned() ? 1.0 / aspect : aspect;
        double width = imageSize[0];
        double height = imageSize[1];
        // For example, a 4000x3000 image with aspect 1 gives width 3000, halfWidth 0.375 and the
        // area 0.125..0.875 by 0..1.
        if (width / height > stageAspect) {
            width = height * stageAspect;
        } else {
            height = width / stageAspect;
        }
        float halfWidth = (float) (width / imageSize[0] / 2);
        float halfHeight = (float) (height / imageSize[1] / 2);
        RectF area = new RectF(0.5f - halfWidth, 0.5f - halfHeight, 0.5f + halfWidth, 0.5f + halfHeight);
        // An unchanged area returns false, so no CROP_RECT event fires.
        if (area.equals(cropArea)) {
            return false;
        }
        // Replaced, not changed in place, as saved states keep the old rect.
        cropArea = area;
        return true;
    }

    // =========================================== Crop ===========================================

    /**
     * @return a new rect of the crop in stage coordinates; with a fixed aspect the rect holds it
     * (turned like the unrotated image)
     */
    public MultiRect getCropRect() {
        MultiRect cropRect = new MultiRect(getCropRectStage());
        if (isFixedAspect()) {
            BigDecimal aspect = getAspectRatio();
            // The stage rect is unrotated, so a quarter turn inverts the held ratio: 16:9 output
            // becomes 0.5625.
            cropRect.setFixedAspectRatio(isQuarterTurned()
                    ? BigDecimal.ONE.divide(aspect, MathContext.DECIMAL32)
                    : aspect);
        }
        return cropRect;
    }

    /**
     * Sets the crop from a rect in stage coordinates. A change of size fires CROP_RECT, a pure move
     * CROP_RECT_TRANSLATE. Ignored while the image rect is unknown.
     */
    public void setCropRect(MultiRect cropRect) {
        setCropRectStage(cropRect);
    }

    private void setCropRectStage(RectF stageRect) {
        Rect imageRect = getImageRect();
        // A zero-size image rect would divide by zero below.
        if (imageRect == null || imageRect.width() <= 0 || imageRect.height() <= 0) {
            return;
        }
        float width = imageRect.width();
        float height = imageRect.height();
        // Stage to relative, e.g. image rect left 100 and width 1000 put stage left 350 at 0.25.
        RectF area = new RectF(
                (stageRect.left - imageRect.left) / width,
                (stageRect.top - imageRect.top) / height,
                (stageRect.right - imageRect.left) / width,
                (stageRect.bottom - imageRect.top) / height
        );
        // Compared against the old area, so this must run before cropArea is replaced.
        boolean sameSize = Math.abs(area.width() - cropArea.width()) < SIZE_TOLERANCE
                && Math.abs(area.height() - cropArea.height()) < SIZE_TOLERANCE;
        cropArea = area;
        changesPending = true;
        dispatchEvent(sameSize ? Event.CROP_RECT_TRANSLATE : Event.CROP_RECT);
    }

    /**
     * @return the crop in stage coordinates, mapped with the transformation; the bounding box for
     * a rotation that is no multiple of 90 degrees
     */
    public MultiRect getCropRegion(Transformation transformation) {
        RectF region = getCropRectStage();
        // mapRect yields the bounding box once the transformation rotates by other than a multiple
        // of 90 degrees.
        transformation.mapRect(region);
        return new MultiRect(region);
    }

    /**
     * Same as {@link #getCropRegion(Transformation)}.
     */
    public MultiRect getTransformedCropRect(Transformation transformation) {
        return getCropRegion(transformation);
    }

    /**
     * Sets the crop from a rect given as mapped with the transformation.
     */
    public void setTransformedCropRect(Transformation transformation, MultiRect cropRect) {
        Matrix inverted = new Matrix();
        // A transformation that cannot be inverted leaves the crop unchanged without an event.
        if (transformation.invert(inverted)) {
            RectF stageRect = new RectF(cropRect);
            inverted.mapRect(stageRect);
            setCropRectStage(stageRect);
        }
    }

    /**
     * @return the crop in stage coordinates; empty while the image rect is unknown
     */
    public RectF getCropRectStage() {
        Rect imageRect = getImageRect();
        if (imageRect == null) {
            return new RectF();
        }
        return new RectF(
                imageRect.left + cropArea.left * imageRect.width(),
                imageRect.top + cropArea.top * imageRect.height(),
                imageRect.left + cropArea.right * imageRect.width(),
                imageRect.top + cropArea.bottom * imageRect.height()
        );
    }

    /**
     * @return the crop in pixels of the loaded image; empty while its size is unknown
     */
    public RectF getCropRectImage() {
        StateHandler stateHandler = getStateHandler();
        if (stateHandler == null) {
            return new RectF();
        }
        EditorLoadSettings loadSettings = stateHandler.getStateModel(EditorLoadSettings.class);
        if (!loadSettings.hasValidSize()) {
            return new RectF();
        }
        int width = loadSettings.getImageWidth();
        int height = loadSettings.getImageHeight();
        // For example, area 0.125..0.875 on a 4000 px wide image gives 500..3500.
        return new RectF(cropArea.left * width, cropArea.top * height, cropArea.right * width, cropArea.bottom * height);
    }

    /**
     * @return the crop relative to the unrotated image
     */
    public CropArea getCropArea() {
        // A copy, so callers cannot change the crop through it.
        return new CropArea(cropArea);
    }

    /**
     * Commits the pending changes: the renderers are invalidated and PREVIEW_DIRTY is fired. Does
     * nothing when nothing changed since the last commit.
     */
    public void applyChanges() {
        if (changesPending) {
            // Cleared before the invalidate and the event, so a listener that changes settings
            // again leaves the flag set for the next commit.
            changesPending = false;
            invalidate();
            dispatchEvent(Event.PREVIEW_DIRTY);
        }
    }

    /**
     * Puts back the saved values; their own events follow, so the views take them over.
     */
    @Override
    public void revertState() {
        super.revertState();
        // The saved values may differ from the rendered ones, so the next applyChanges always
        // renders. All four events fire even for values that did not change.
        changesPending = true;
        dispatchEvent(Event.ROTATION);
        dispatchEvent(Event.HORIZONTAL_FLIP);
        dispatchEvent(Event.ASPECT);
        dispatchEvent(Event.CROP_RECT);
    }

    private Rect getImageRect() {
        StateHandler stateHandler = getStateHandler();
        // Null until a state handler is attached.
        return stateHandler != null ? stateHandler.getStateModel(EditorShowState.class).getImageRect() : null;
    }

    /**
     * @return {width, height} of the loaded image, else of the image rect, else null
     */
    private float[] getImageSize() {
        StateHandler stateHandler = getStateHandler();
        if (stateHandler != null) {
            EditorLoadSettings loadSettings = stateHandler.getStateModel(EditorLoadSettings.class);
            if (loadSettings.hasValidSize()) {
                // The loaded image's pixel size comes first, since the output is cut from it; the
                // image rect is only a fallback.
                return new float[]{loadSettings.getImageWidth(), loadSettings.getImageHeight()};
            }
            Rect imageRect = getImageRect();
            if (imageRect != null && imageRect.width() > 0 && imageRect.height() > 0) {
                return new float[]{imageRect.width(), imageRect.height()};
            }
        }
        return null;
    }

    // =========================================== Layer entry ===========================================

    @Override
    public LayerI getLayer() {
        return layer;
    }

    /**
     * @return the transform layer of this entry, made once for the context
     */
    @Override
    public synchronized LayerI createLayer(Context context) {
        // A new context gets a new layer and the old one is dropped; the contexts are compared by
        // identity.
        if (layer == null || layer.getContext() != context) {
            layer = new TransformUILayer(context);
        }
        return layer;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public Class<? extends AbstractEditorTool> getToolClass() {
        return TransformEditorTool.class;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeFloat(rotation);
        dest.writeByte((byte) (horizontalFlipped ? 1 : 0));
        // A null aspect (the free crop) is written as null and read back as null.
        dest.writeParcelable(aspectConfig, flags);
        dest.writeFloat(cropArea.left);
        dest.writeFloat(cropArea.top);
        dest.writeFloat(cropArea.right);
        dest.writeFloat(cropArea.bottom);
    }

    /**
     * A crop area relative to an image, 0 to 1 on both axes.
     */
    public static class CropArea {
        private final RectF relative;

        CropArea(RectF relative) {
            // Copied, so later changes to the passed rect do not move this area.
            this.relative = new RectF(relative);
        }

        /**
         * @param full the rect of the whole unrotated image
         * @return the area inside that rect
         */
        public MultiRect toMultiRect(Rect full) {
            // full must be the rect of the unrotated image, since the relative area is measured on
            // it.
            return new MultiRect(new RectF(
                    full.left + relative.left * full.width(),
                    full.top + relative.top * full.height(),
                    full.left + relative.right * full.width(),
                    full.top + relative.bottom * full.height()
            ));
        }
    }
}
