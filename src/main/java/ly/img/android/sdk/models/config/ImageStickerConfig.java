package ly.img.android.sdk.models.config;

import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.sdk.decoder.ImageSource;
import ly.img.android.sdk.models.config.interfaces.StickerConfigInterface;

/**
 * A picture sticker from a drawable resource. Its option mode says which color option the sticker
 * offers.
 */
public class ImageStickerConfig extends AbstractConfig implements StickerConfigInterface {

    /**
     * The color option of a sticker.
     */
    public enum OptionMode {
        /**
         * The sticker is painted in one color.
         */
        INK_STICKER,
        /**
         * The sticker's colors are tinted with a color.
         */
        TINT_STICKER,
        /**
         * The sticker has no color option.
         */
        NON_OPTIONS
    }

    /**
     * Stored as an ordinal in the parcel, so reordering or inserting OptionMode constants changes
     * what parceled configs read back as.
     */
    private final OptionMode optionMode;
    private ImageSource imageSource = null;

    /**
     * @param name       the name
     * @param stickerRes drawable resource of the sticker, also its thumbnail
     * @param optionMode the color option of the sticker
     */
    public ImageStickerConfig(String name, int stickerRes, OptionMode optionMode) {
        super(name, stickerRes);
        this.optionMode = optionMode;
    }

    protected ImageStickerConfig(Parcel in) {
        super(in);
        int mode = in.readInt();
        // -1 stands for a null mode, matching writeToParcel; any other value indexes values() by
        // ordinal.
        optionMode = mode == -1 ? null : OptionMode.values()[mode];
    }

    public OptionMode getOptionMode() {
        return optionMode;
    }

    @Override
    public STICKER_TYPE getStickerType() {
        return STICKER_TYPE.IMAGE;
    }

    /**
     * The source is created on first use, so configs that are never shown start no decoding.
     */
    @Override
    public synchronized ImageSource getImageSource() {
        // The method is synchronized, so concurrent first calls share one source and never create
        // two.
        if (imageSource == null) {
            imageSource = ImageSource.create(getIconResId());
        }
        return imageSource;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the superclass fields, at the position where the Parcel constructor reads
        // it.
        dest.writeInt(optionMode == null ? -1 : optionMode.ordinal());
    }

    public static final Parcelable.Creator<ImageStickerConfig> CREATOR = new Parcelable.Creator<ImageStickerConfig>() {
        @Override
        public ImageStickerConfig createFromParcel(Parcel in) {
            return new ImageStickerConfig(in);
        }

        @Override
        public ImageStickerConfig[] newArray(int size) {
            return new ImageStickerConfig[size];
        }
    };
}
