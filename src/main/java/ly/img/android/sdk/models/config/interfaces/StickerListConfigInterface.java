package ly.img.android.sdk.models.config.interfaces;

import java.util.List;

import ly.img.android.sdk.models.config.AbstractConfig;

/**
 * A category of stickers.
 */
public interface StickerListConfigInterface extends DataSourceInterface<AbstractConfig.BindData> {

    /**
     * @return the stickers of the category
     */
    List<? extends StickerConfigInterface> getStickerList();
}
