package ly.img.android.sdk.models.config;

import java.util.List;

import ly.img.android.sdk.models.config.interfaces.StickerConfigInterface;
import ly.img.android.sdk.models.config.interfaces.StickerListConfigInterface;

/**
 * A named category of stickers, shown with an icon in the category list.
 */
public class StickerCategoryConfig extends AbstractConfig implements StickerListConfigInterface {

    private final List<? extends StickerConfigInterface> stickerList;

    /**
     * @param name        the name
     * @param iconRes     drawable resource of the icon
     * @param stickerList the stickers of the category
     */
    public StickerCategoryConfig(String name, int iconRes, List<? extends StickerConfigInterface> stickerList) {
        super(name, iconRes);
        // The list is kept as given, not copied, so later changes to it show in this category.
        this.stickerList = stickerList;
    }

    @Override
    public List<? extends StickerConfigInterface> getStickerList() {
        return stickerList;
    }
}
