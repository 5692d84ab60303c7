package ly.img.android.sdk.tools;

import ly.img.android.sdk.models.config.TextStickerConfig;
import ly.img.android.sdk.models.config.interfaces.FontConfigInterface;
import ly.img.android.sdk.models.config.interfaces.StickerConfigInterface;
import ly.img.android.sdk.models.state.layer.StickerLayerSettings;

/**
 * Tool to choose the font of the selected text sticker. Leaving it with revert gives the sticker
 * back the text config it had before the first font change.
 */
public class TextFontSelectionEditorTool extends StickerEditorTool {

    private StickerLayerSettings editedSticker = null;
    private TextStickerConfig originalConfig = null;

    public TextFontSelectionEditorTool() {
        super();
    }

    /**
     * @return the config of the selected sticker if it is a text sticker, else null
     */
    public TextStickerConfig getTextStickerConfig() {
        StickerLayerSettings sticker = getSelectedSticker();
        StickerConfigInterface config = sticker != null ? sticker.getStickerConfig() : null;
        return config instanceof TextStickerConfig ? (TextStickerConfig) config : null;
    }

    /**
     * @return the font of the selected text sticker, or null without one
     */
    public FontConfigInterface getSelectedFont() {
        TextStickerConfig config = getTextStickerConfig();
        return config != null ? config.getFont() : null;
    }

    /**
     * Sets the font of the selected text sticker.
     */
    public void setFont(FontConfigInterface font) {
        StickerLayerSettings sticker = getSelectedSticker();
        // config is non-null only with a selected sticker, so sticker is set inside the check.
        TextStickerConfig config = getTextStickerConfig();
        if (config != null) {
            // The original is taken only at the first font change of a sticker. A font set on
            // another sticker moves tracking there, and revert then restores only that one.
            if (editedSticker != sticker) {
                editedSticker = sticker;
                originalConfig = config;
            }
            // A new config copies text, alignment and colors, leaving the original object
            // untouched for revert.
            sticker.setStickerConfig(new TextStickerConfig(
                    config.getText(),
                    config.getTextAlign(),
                    font,
                    config.getTextColor(),
                    config.getBackgroundColor()
            ));
        }
    }

    /**
     * Leaving without revert keeps the font.
     */
    @Override
    public void leave(boolean revert) {
        super.leave(revert);
        if (!revert) {
            editedSticker = null;
            originalConfig = null;
        }
    }

    @Override
    public void revertChanges() {
        super.revertChanges();
        if (editedSticker != null) {
            // Restored even if the sticker is no longer selected.
            editedSticker.setStickerConfig(originalConfig);
        }
        editedSticker = null;
        originalConfig = null;
    }
}
