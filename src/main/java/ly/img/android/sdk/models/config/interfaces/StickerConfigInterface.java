package ly.img.android.sdk.models.config.interfaces;

import android.os.Parcelable;

import ly.img.android.sdk.decoder.ImageSource;
import ly.img.android.sdk.models.config.AbstractConfig;

/**
 * A sticker, either a picture or a text.
 */
public interface StickerConfigInterface extends DataSourceInterface<AbstractConfig.BindData>, Parcelable {

    /**
     * The kinds of sticker.
     */
    enum STICKER_TYPE {
        /**
         * ImageStickerConfig always returns IMAGE. TextStickerConfig always returns TEXT, and its
         * getImageSource returns null.
         */
        IMAGE,
        TEXT
    }

    /**
     * @return whether this is a picture or a text sticker
     */
    STICKER_TYPE getStickerType();

    /**
     * @return the picture of an image sticker, null for a text sticker
     */
    ImageSource getImageSource();
}
