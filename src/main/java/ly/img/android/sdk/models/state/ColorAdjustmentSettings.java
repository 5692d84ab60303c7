/*
 * Stores seven color adjustment values (contrast, brightness, saturation, clarity, shadow,
 * exposure, highlight), each starting at 0 and marked @RevertibleField. Every setter stores its
 * value and dispatches the event of the same name, so listeners can react to a single adjustment,
 * while resetAdjustments() undoes them together. The values are written to and read from a Parcel
 * as floats in one fixed order.
 */
package ly.img.android.sdk.models.state;

import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.sdk.models.state.manager.Settings;

public class ColorAdjustmentSettings extends Settings<ColorAdjustmentSettings.Event> {

    public static final Parcelable.Creator<ColorAdjustmentSettings> CREATOR = new Parcelable.Creator<ColorAdjustmentSettings>() {
        public ColorAdjustmentSettings createFromParcel(Parcel in) {
            return new ColorAdjustmentSettings(in);
        }

        public ColorAdjustmentSettings[] newArray(int size) {
            return new ColorAdjustmentSettings[size];
        }
    };

    /**
     * No range check is made; any float a setter receives is stored and parceled as is.
     */
    @RevertibleField
    private float contrast = 0;
    @RevertibleField
    private float brightness = 0;
    @RevertibleField
    private float saturation = 0;

    @RevertibleField
    private float clarity = 0;
    @RevertibleField
    private float shadow = 0;
    @RevertibleField
    private float exposure = 0;
    @RevertibleField
    private float highlight = 0;

    public ColorAdjustmentSettings() {
        super(Event.class);
    }

    /**
     * Reads the seven floats in writeToParcel's sequence; a field added to one method must be
     * added at the same position in the other, or values land in the wrong fields.
     */
    protected ColorAdjustmentSettings(Parcel in) {
        super(in);

        contrast = in.readFloat();
        brightness = in.readFloat();
        saturation = in.readFloat();
        clarity = in.readFloat();
        shadow = in.readFloat();
        exposure = in.readFloat();
        highlight = in.readFloat();
    }

    /**
     * Returns this for chaining, as setBrightness and setContrast do; the clarity, shadow,
     * highlight and exposure setters return nothing.
     */
    public ColorAdjustmentSettings setSaturation(float saturation) {
        this.saturation = saturation;
        dispatchEvent(Event.SATURATION);
        return this;
    }

    /**
     * Restoring is left to the base class's revertState(); PREVIEW_DIRTY goes out only after it
     * returns, so listeners reacting to it read the reverted values.
     */
    public void resetAdjustments() {
        revertState();

        dispatchEvent(Event.PREVIEW_DIRTY);
    }

    public float getSaturation() {
        return saturation;
    }

    public void setClarity(float clarity) {
        this.clarity = clarity;
        dispatchEvent(Event.CLARITY);
    }

    public float getClarity() {
        return this.clarity;
    }

    public void setShadow(float shadow) {
        this.shadow = shadow;
        dispatchEvent(Event.SHADOW);
    }

    public float getShadow() {
        return this.shadow;
    }

    public void setHighlight(float highlight) {
        this.highlight = highlight;
        dispatchEvent(Event.HIGHLIGHT);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public float getHighlight() {
        return this.highlight;
    }

    public void setExposure(float exposure) {
        this.exposure = exposure;
        dispatchEvent(Event.EXPOSURE);
    }

    public float getExposure() {
        return exposure;
    }

    public ColorAdjustmentSettings setBrightness(float brightness) {
        this.brightness = brightness;
        dispatchEvent(Event.BRIGHTNESS);
        return this;
    }

    public float getBrightness() {
        return brightness;
    }

    public ColorAdjustmentSettings setContrast(float contrast) {
        this.contrast = contrast;
        dispatchEvent(Event.CONTRAST);
        return this;
    }

    public float getContrast() {
        return contrast;
    }

    /**
     * Order must mirror the parcel constructor: contrast, brightness, saturation, clarity, shadow,
     * exposure, highlight.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeFloat(contrast);
        out.writeFloat(brightness);
        out.writeFloat(saturation);
        out.writeFloat(clarity);
        out.writeFloat(shadow);
        out.writeFloat(exposure);
        out.writeFloat(highlight);
    }

    /**
     * The per-field constants match the setters one to one; PREVIEW_DIRTY is sent by
     * resetAdjustments().
     */
    public enum Event {
        STATE_REVERTED,
        CONTRAST, BRIGHTNESS, SATURATION, CLARITY, SHADOW, EXPOSURE, HIGHLIGHT, PREVIEW_DIRTY;
    }

}
