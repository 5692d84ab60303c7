package ly.img.android.sdk.models.state.layer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.sdk.layer.StickerLayer;
import ly.img.android.sdk.layer.base.LayerI;
import ly.img.android.sdk.models.config.interfaces.StickerConfigInterface;
import ly.img.android.sdk.models.state.LayerListSettings;
import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.sdk.tools.AbstractEditorTool;
import ly.img.android.sdk.tools.StickerOptionsEditorTool;

/**
 * One sticker of the layer list: its config, its place, turn and size relative to the image rect,
 * its flip and its colours. The sticker layer listens on the int channel, so the order of
 * {@link Event} is the reason code it gets.
 * <p>
 * Fires Events from {@link StickerLayerSettings.Event}
 */
public class StickerLayerSettings extends Settings<StickerLayerSettings.Event> implements LayerListSettings.LayerSettings {
    /**
     * Events this class can fire. The sticker layer reloads its picture on CONFIG, redraws on
     * POSITION, FLIP_HORIZONTAL and ROTATION and takes a new colour filter on COLOR_FILTER.
     */
    public enum Event {
        /**
         * The ordinals are the reason codes the layer receives, so reordering or inserting
         * constants changes the code of every constant after them.
         */
        STATE_REVERTED,
        SELECTED,
        CONFIG,
        POSITION,
        FLIP_HORIZONTAL,
        COLOR_FILTER,
        INK_COLOR,
        TINT_COLOR,
        ROTATION,
    }

    public static final Parcelable.Creator<StickerLayerSettings> CREATOR =
            new Parcelable.Creator<StickerLayerSettings>() {
                @Override
                public StickerLayerSettings createFromParcel(Parcel in) {
                    return new StickerLayerSettings(in);
                }

                @Override
                public StickerLayerSettings[] newArray(int size) {
                    return new StickerLayerSettings[size];
                }
            };

    @RevertibleField
    private StickerConfigInterface stickerConfig;
    // Center relative to the image rect, 0 to 1
    @RevertibleField
    private double positionX = 0.5;
    @RevertibleField
    private double positionY = 0.5;
    // Size relative to the shorter side of the image rect
    @RevertibleField
    private double scale = 0.75;
    @RevertibleField
    private float rotation = 0f;
    @RevertibleField
    private boolean horizontalFlipped = false;
    // Color.TRANSPARENT means no colour
    @RevertibleField
    private int inkColor = Color.TRANSPARENT;
    @RevertibleField
    private int tintColor = Color.TRANSPARENT;

    /**
     * The selection is neither parceled nor marked revertible; a restored sticker starts
     * unselected.
     */
    private boolean selected = false;
    private StickerLayer layer;

    /**
     * @param stickerConfig the sticker to show
     */
    public StickerLayerSettings(StickerConfigInterface stickerConfig) {
        super(Event.class);
        this.stickerConfig = stickerConfig;
        // A new sticker reverts to how it was added.
        saveState();
    }

    protected StickerLayerSettings(Parcel in) {
        super(in);
        // The read order must match writeToParcel.
        stickerConfig = in.readParcelable(StickerConfigInterface.class.getClassLoader());
        positionX = in.readDouble();
        positionY = in.readDouble();
        scale = in.readDouble();
        rotation = in.readFloat();
        horizontalFlipped = in.readByte() != 0;
        inkColor = in.readInt();
        tintColor = in.readInt();
        // The snapshot is taken after every field is read, so a revert returns to the restored
        // values and not to the defaults.
        saveState();
    }

    public StickerConfigInterface getStickerConfig() {
        return stickerConfig;
    }

    public StickerLayerSettings setStickerConfig(StickerConfigInterface stickerConfig) {
        this.stickerConfig = stickerConfig;
        dispatchEvent(Event.CONFIG);
        return this;
    }

    /**
     * @return true while this sticker is the selected layer
     */
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        // SELECTED fires only on a real change.
        if (this.selected != selected) {
            this.selected = selected;
            dispatchEvent(Event.SELECTED);
        }
    }

    /**
     * @return the rotation in degrees
     */
    public float getRotation() {
        return rotation;
    }

    public StickerLayerSettings setRotation(float rotation) {
        this.rotation = rotation;
        // Only ROTATION fires here, not POSITION.
        dispatchEvent(Event.ROTATION);
        return this;
    }

    /**
     * Sets the place, turn and size, all relative to the image rect.
     */
    private void setPosition(double x, double y, float rotation, double scale) {
        this.positionX = x;
        this.positionY = y;
        this.rotation = rotation;
        this.scale = scale;
        // A single POSITION event covers all four values, so listeners never see a half-updated
        // place.
        dispatchEvent(Event.POSITION);
    }

    /**
     * Mirrors the sticker about its vertical axis.
     */
    public void flipHorizontal() {
        // A toggle: calling it twice restores the original orientation.
        horizontalFlipped = !horizontalFlipped;
        dispatchEvent(Event.FLIP_HORIZONTAL);
    }

    public int getInkColor() {
        return inkColor;
    }

    /**
     * @param inkColor the colour the whole sticker is painted in, {@link Color#TRANSPARENT} for none
     */
    public StickerLayerSettings setInkColor(int inkColor) {
        this.inkColor = inkColor;
        // Both values are set before either event fires, and COLOR_FILTER comes last, so the
        // filter the layer builds already reflects the new colour.
        dispatchEvent(Event.INK_COLOR);
        dispatchEvent(Event.COLOR_FILTER);
        return this;
    }

    public int getTintColor() {
        return tintColor;
    }

    /**
     * @param tintColor the colour the sticker is multiplied with, {@link Color#TRANSPARENT} for
     *                  none
     */
    public StickerLayerSettings setTintColor(int tintColor) {
        this.tintColor = tintColor;
        dispatchEvent(Event.TINT_COLOR);
        dispatchEvent(Event.COLOR_FILTER);
        return this;
    }

    /**
     * @return the filter for the sticker paint: the ink colour fills the sticker's shape, else the
     * tint colour is multiplied in, else null
     */
    public ColorFilter getColorFilter() {
        // The ink colour wins. With both an ink and a tint set, the tint has no effect until the
        // ink is set back to TRANSPARENT.
        if (inkColor != Color.TRANSPARENT) {
            // SRC_IN keeps the sticker's alpha and replaces its colour, so the shape is filled
            // with the ink colour.
            return new PorterDuffColorFilter(inkColor, PorterDuff.Mode.SRC_IN);
        } else if (tintColor != Color.TRANSPARENT) {
            return new PorterDuffColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
        }
        return null;
    }

    /**
     * @param imageRect the rect of the image the sticker is placed on
     * @return the converter between the relative values and pixels in that rect
     */
    public ScaleContext createScaleContext(Rect imageRect) {
        // The context keeps this Rect, not a copy, so later changes to it change every conversion.
        return new ScaleContext(imageRect);
    }

    @Override
    public LayerI getLayer() {
        return layer;
    }

    /**
     * @return the sticker layer of this entry, made once for the context
     */
    @Override
    public synchronized LayerI createLayer(Context context) {
        // A new layer is made only when there is none or the context is a different object;
        // otherwise the same layer is returned.
        if (layer == null || layer.getContext() != context) {
            layer = new StickerLayer(context, this);
        }
        return layer;
    }

    @Override
    public Class<? extends AbstractEditorTool> getToolClass() {
        return StickerOptionsEditorTool.class;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Read back with the class loader of StickerConfigInterface in the Parcel constructor.
        dest.writeParcelable(stickerConfig, flags);
        dest.writeDouble(positionX);
        dest.writeDouble(positionY);
        dest.writeDouble(scale);
        dest.writeFloat(rotation);
        // The boolean goes out as 1 or 0 and is read back as "not 0".
        dest.writeByte((byte) (horizontalFlipped ? 1 : 0));
        dest.writeInt(inkColor);
        dest.writeInt(tintColor);
    }

    /**
     * Converts between the relative values of the enclosing settings and pixels in the given rect.
     * It always reads the current values, never a snapshot.
     */
    public class ScaleContext {
        private final Rect rect;

        public ScaleContext(Rect rect) {
            this.rect = rect;
        }

        public float getPixelX() {
            // For example, positionX 0.5 in a rect with left 100 and width 800 gives 0.5 * 800 +
            // 100 = 500.
            return (float) (positionX * rect.width() + rect.left);
        }

        public float getPixelY() {
            return (float) (positionY * rect.height() + rect.top);
        }

        /**
         * @return the sticker size in pixels, relative to the shorter side of the rect
         */
        public float getPixelScale() {
            // For example, scale 0.75 in an 800 x 600 rect gives 0.75 * 600 = 450 pixels.
            return (float) (scale * Math.min(rect.width(), rect.height()));
        }

        public float getRotation() {
            return rotation;
        }

        public boolean isHorizontalFlipped() {
            return horizontalFlipped;
        }

        /**
         * The inverse of the pixel getters. An empty rect has no relative values, so nothing
         * changes then.
         */
        public void updatePositionFromPixels(float pixelX, float pixelY, float rotation, float pixelScale) {
            // If either side is 0, the shorter side is 0 too, so this single check also guards the
            // width and height divisions.
            int shorterSide = Math.min(rect.width(), rect.height());
            if (shorterSide > 0) {
                // For example, pixelX 500 in a rect with left 100 and width 800 gives (500 - 100)
                // / 800 = 0.5, and pixelScale 450 over a shorter side of 600 gives 0.75.
                setPosition(
                        (pixelX - rect.left) / (double) rect.width(),
                        (pixelY - rect.top) / (double) rect.height(),
                        rotation,
                        pixelScale / (double) shorterSide
                );
            }
        }
    }
}
