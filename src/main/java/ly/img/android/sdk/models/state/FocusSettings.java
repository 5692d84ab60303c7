/*
 * Holds the focus tool's state: a mode, an intensity, a rotation angle, and a position and size
 * stored as BigDecimal fractions of the image rectangle instead of pixels. Setters store values
 * and fire the matching Event. The inner ScaleContext binds these fractions to one concrete Rect:
 * it turns them into screen pixels for drawing, and turns dragged pixel values back into fractions
 * through setPosition. The same fields are written to and read from a Parcel in one fixed order.
 */
package ly.img.android.sdk.models.state;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.math.MathContext;

import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.sdk.tools.FocusEditorTool;

/**
 * Like most other settings this control the focus tool settings
 * <p>
 * Fires Events from {@link FocusSettings.Event}
 */
public class FocusSettings extends Settings<FocusSettings.Event> {
    /**
     * Events this class can fire.
     */
    public enum Event {
        STATE_REVERTED,
        MODE,
        POSITION,
        INTENSITY,
        PREVIEW_DIRTY,
    }

    public static final Parcelable.Creator<FocusSettings> CREATOR =
            new Parcelable.Creator<FocusSettings>() {
                @Override
                public FocusSettings createFromParcel(Parcel in) {
                    return new FocusSettings(in);
                }

                @Override
                public FocusSettings[] newArray(int size) {
                    return new FocusSettings[size];

                }
            };

    /**
     * Lower bound applied by getScale, so a stored scale of 0.01 is read back as 0.05 while the
     * stored value stays unchanged.
     */
    private static final BigDecimal MIN_SCALE = new BigDecimal("0.05");
    /**
     * DECIMAL32 keeps 7 significant digits with half-even rounding. Divisions need a context
     * because exact BigDecimal division of a non-terminating result, such as 1/3, throws.
     */
    private static final MathContext MATH_CONTEXT = MathContext.DECIMAL32;

    // XY between 0 and 1
    @RevertibleField
    private float rotation = 0f;
    @RevertibleField
    private BigDecimal positionX = new BigDecimal("0.5");
    @RevertibleField
    private BigDecimal positionY = new BigDecimal("0.5");
    /**
     * Fraction of the shorter side of the image rectangle, so 0.5 on a 400x300 rectangle spans 150
     * pixels (see ScaleContext.getPixelScale).
     */
    @RevertibleField
    private BigDecimal scale = new BigDecimal("0.5");
    @RevertibleField
    private float intensity = 0.5f;
    @RevertibleField
    private FocusEditorTool.MODE mode = FocusEditorTool.MODE.NO_FOCUS;


    public FocusSettings() {
        super(Event.class);
    }

    protected FocusSettings(Parcel in) {
        super(in);
        rotation = in.readFloat();
        positionX = (BigDecimal) in.readSerializable();
        positionY = (BigDecimal) in.readSerializable();
        scale = (BigDecimal) in.readSerializable();
        intensity = in.readFloat();
        // Mode travels as its ordinal, with -1 meaning null, so both sides of the Parcel must see
        // the constants of FocusEditorTool.MODE in the same order.
        int modeInt = in.readInt();
        mode = modeInt == -1 ? null :
                FocusEditorTool.MODE.values()[modeInt];
    }


    // =========================================Event save setter =======================================
    public FocusSettings setIntensity(float intensity) {
        this.intensity = intensity;
        notifyPropertyChanged(Event.INTENSITY);
        return this;
    }

    /**
     * Replaces all four placement values at once and fires a single POSITION event. x and y are
     * fractions of the image rectangle and are not clamped here.
     */
    public FocusSettings setPosition(BigDecimal x, BigDecimal y, float angle, BigDecimal scale) {
        this.positionX = x;
        this.positionY = y;
        this.rotation = angle;
        this.scale = scale;
        notifyPropertyChanged(Event.POSITION);
        return this;
    }

    public FocusSettings setMode(FocusEditorTool.MODE mode) {
        this.mode = mode;
        notifyPropertyChanged(Event.MODE);
        return this;
    }

    public void invalidatePreview() {
        invalidate();
        notifyPropertyChanged(Event.PREVIEW_DIRTY);
    }

    // default getter

    public float getIntensity() {
        return intensity;
    }

    public float getRotation() {
        return rotation;
    }

    public BigDecimal getScale() {
        return scale.max(MIN_SCALE);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public FocusEditorTool.MODE getMode() {
        return mode;
    }

    /**
     * Same as {@link #getMode()}.
     */
    public FocusEditorTool.MODE getFocusMode() {
        return getMode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeFloat(rotation);
        dest.writeSerializable(positionX);
        dest.writeSerializable(positionY);
        dest.writeSerializable(scale);
        dest.writeFloat(intensity);
        dest.writeInt(mode == null ? -1 : mode.ordinal());
    }

    // Scaler helpers
    public ScaleContext createScaleContext(Rect imageRect) {
        return new ScaleContext(imageRect);
    }

    /**
     * Non-static inner class, so each call reads the outer instance's current fields instead of a
     * snapshot; only the rectangle is fixed when it is created.
     */
    public class ScaleContext {
        private final Rect rect;

        public ScaleContext(Rect rect) {
            this.rect = rect;
        }

        /**
         * Maps the fraction onto the rectangle: with left 100, width 400 and positionX 0.5 this
         * yields 0.5 * 400 + 100 = 300.
         */
        public float getPixelX() {
            return positionX.multiply(new BigDecimal(rect.width())).add(new BigDecimal(rect.left)).floatValue();
        }

        public float getPixelY() {
            return positionY.multiply(new BigDecimal(rect.height())).add(new BigDecimal(rect.top)).floatValue();
        }

        public float getPixelScale() {
            return getScale().multiply(new BigDecimal(
                    Math.min(rect.width(), rect.height()))).floatValue();
        }

        public float getRotation() {
            return FocusSettings.this.getRotation();
        }

        /**
         * Inverse of the getters: pixelX 300 on a rectangle with left 100 and width 400 gives (300
         * - 100) / 400 = 0.5. A zero-width or zero-height rectangle makes the BigDecimal division
         * throw ArithmeticException.
         */
        public void updatePositionFromPixels(float pixelX, float pixelY, float angle, float pixelScale) {
            BigDecimal x = new BigDecimal(pixelX).subtract(new BigDecimal(rect.left)).divide(new BigDecimal(rect.width()), MATH_CONTEXT);
            BigDecimal y = new BigDecimal(pixelY).subtract(new BigDecimal(rect.top)).divide(new BigDecimal(rect.height()), MATH_CONTEXT);
            BigDecimal scale = new BigDecimal(pixelScale).divide(new BigDecimal(Math.min(rect.width(), rect.height())), MATH_CONTEXT);
            setPosition(x, y, angle, scale);
        }
    }
}
