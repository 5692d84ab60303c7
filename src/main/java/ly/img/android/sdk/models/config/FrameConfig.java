package ly.img.android.sdk.models.config;

import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.sdk.decoder.ImageSource;
import ly.img.android.sdk.models.config.interfaces.AspectConfigInterface;
import ly.img.android.sdk.models.config.interfaces.FrameConfigInterface;

/**
 * A frame picture drawn over the edges of the image, or the "no frame" config. Frames with the
 * same id are variants of one frame for different aspect ratios.
 */
public class FrameConfig extends AbstractConfig implements FrameConfigInterface {

    /**
     * Aspect ratios closer than this count as equal.
     */
    private static final float ASPECT_TOLERANCE = 0.001f;

    private final int id;
    /**
     * Width / height the frame is made for; 0 or less for a frame that fits every aspect.
     */
    private final float aspect;
    /**
     * The frame's own scale; 0 or less if the frame uses the default scale.
     */
    private final float frameScale;
    private final boolean fallback;
    private ImageSource imageSource = null;

    /**
     * The "no frame" config.
     *
     * @param name the name
     * @param id   the id
     */
    public FrameConfig(String name, int id) {
        // Resource 0 makes isNone true and yields no image source. Aspect 0 makes the frame fit
        // every crop, and fallback is true.
        this(name, id, 0, 0, 0, true);
    }

    /**
     * @param name       the name
     * @param id         the id the variants of one frame share
     * @param frameRes   drawable resource of the frame, also its thumbnail; 0 for no frame
     * @param aspect     width / height the frame is made for, 0 or less for every aspect
     * @param frameScale the frame's own scale, 0 or less for the default scale
     * @param fallback   true if this variant is used when no variant matches the aspect
     */
    public FrameConfig(String name, int id, int frameRes, float aspect, float frameScale, boolean fallback) {
        super(name, frameRes);
        this.id = id;
        this.aspect = aspect;
        this.frameScale = frameScale;
        this.fallback = fallback;
    }

    protected FrameConfig(Parcel in) {
        super(in);
        id = in.readInt();
        aspect = in.readFloat();
        frameScale = in.readFloat();
        // The flag travels as one byte, so any non-zero byte reads as true.
        fallback = in.readByte() != 0;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public boolean hasFrameScale() {
        return frameScale > 0;
    }

    @Override
    public float getFrameScale() {
        return frameScale;
    }

    @Override
    public boolean isAspectIndependent() {
        return aspect <= 0;
    }

    /**
     * A frame for every aspect matches any crop; a frame for one aspect matches a crop fixed to
     * that aspect.
     */
    @Override
    public boolean isMatchingAspect(AspectConfigInterface aspectConfig) {
        if (isAspectIndependent()) {
            return true;
        }
        // A free crop or a missing crop never matches a frame made for one aspect.
        return aspectConfig != null && !aspectConfig.isFreeCrop()
                && Math.abs(aspectConfig.getAspect() - aspect) <= ASPECT_TOLERANCE * aspect;
    }

    @Override
    public boolean isFallback() {
        return fallback;
    }

    @Override
    public boolean isNone() {
        // Whether a frame is "none" depends only on its resource, not on its id or name.
        return getIconResId() == 0;
    }

    /**
     * The frame is drawn over the edges of the image, so the image keeps its place and size.
     */
    @Override
    public float[] getOffsetAndScale() {
        return new float[]{0, 0, 1};
    }

    @Override
    public synchronized ImageSource getImageSource() {
        // The source stays null for "no frame" and is otherwise created once.
        if (imageSource == null && !isNone()) {
            imageSource = ImageSource.create(getIconResId());
        }
        return imageSource;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FrameConfig that = (FrameConfig) o;
        // The name takes no part in equality. Two frames that differ only in name are equal.
        return id == that.id
                && getIconResId() == that.getIconResId()
                && Float.compare(that.aspect, aspect) == 0
                && Float.compare(that.frameScale, frameScale) == 0
                && fallback == that.fallback;
    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + getIconResId();
        // floatToIntBits agrees with Float.compare in equals, so 0.0 and -0.0 differ in both.
        result = 31 * result + Float.floatToIntBits(aspect);
        result = 31 * result + Float.floatToIntBits(frameScale);
        result = 31 * result + (fallback ? 1 : 0);
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // This order must match the Parcel constructor, after the base fields.
        dest.writeInt(id);
        dest.writeFloat(aspect);
        dest.writeFloat(frameScale);
        dest.writeByte((byte) (fallback ? 1 : 0));
    }

    public static final Parcelable.Creator<FrameConfig> CREATOR = new Parcelable.Creator<FrameConfig>() {
        @Override
        public FrameConfig createFromParcel(Parcel in) {
            return new FrameConfig(in);
        }

        @Override
        public FrameConfig[] newArray(int size) {
            return new FrameConfig[size];
        }
    };
}
