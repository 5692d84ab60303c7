package ly.img.android.sdk.tools;

import ly.img.android.sdk.models.config.ImageStickerConfig;
import ly.img.android.sdk.models.config.TextStickerConfig;
import ly.img.android.sdk.models.config.interfaces.StickerConfigInterface;
import ly.img.android.sdk.models.state.LayerListSettings;
import ly.img.android.sdk.models.state.layer.StickerLayerSettings;

/**
 * Tool to add stickers. Each added sticker becomes a new layer on top and is selected.
 */
public class StickerEditorTool extends AbstractEditorTool {

    /**
     * The ways a color is applied to a sticker.
     */
    public enum COLOR_TYPE {
        TINT,
        INK
    }

    public StickerEditorTool() {
        // Edits no settings, so a revert of this tool does not take back added layers.
        super();
    }

    public void addImageSticker(ImageStickerConfig config) {
        addStickerLayer(config);
    }

    public void addTextSticker(TextStickerConfig config) {
        addStickerLayer(config);
    }

    private void addStickerLayer(StickerConfigInterface config) {
        LayerListSettings layerListSettings = getStateModel(LayerListSettings.class);
        StickerLayerSettings stickerLayerSettings = new StickerLayerSettings(config);
        // Added before being selected, so the selection always points at a layer in the list.
        layerListSettings.addLayer(stickerLayerSettings);
        layerListSettings.setSelectedLayer(stickerLayerSettings);
    }

    /**
     * @return the selected sticker layer, or null if none or another kind of layer is selected
     */
    protected StickerLayerSettings getSelectedSticker() {
        LayerListSettings.LayerSettings layerSettings = getStateModel(LayerListSettings.class).getSelectedLayer();
        // instanceof is false for null as well, so no separate null check is needed.
        return layerSettings instanceof StickerLayerSettings ? (StickerLayerSettings) layerSettings : null;
    }
}
