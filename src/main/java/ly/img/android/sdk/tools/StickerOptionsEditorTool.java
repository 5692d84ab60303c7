package ly.img.android.sdk.tools;

import android.graphics.Color;

import ly.img.android.sdk.models.config.ImageStickerConfig;
import ly.img.android.sdk.models.config.interfaces.StickerConfigInterface;
import ly.img.android.sdk.models.state.EditorMenuState;
import ly.img.android.sdk.models.state.LayerListSettings;
import ly.img.android.sdk.models.state.layer.StickerLayerSettings;

/**
 * Tool with the options of the selected sticker: colors, flip, straighten, bring to front and
 * delete. Each option acts on the sticker at once; without a selected sticker they do nothing.
 */
public class StickerOptionsEditorTool extends StickerEditorTool {

    /**
     * One color tool serves both pickers. Each open replaces the previous listener and start
     * color.
     */
    private final StickerColorTool colorTool = new StickerColorTool();

    public StickerOptionsEditorTool() {
        super();
    }

    /**
     * @return the config of the selected sticker if it is an image sticker, else null
     */
    public ImageStickerConfig getCurrentStickerConfig() {
        StickerLayerSettings sticker = getSelectedSticker();
        // No sticker, no config or a text config all give null.
        StickerConfigInterface config = sticker != null ? sticker.getStickerConfig() : null;
        return config instanceof ImageStickerConfig ? (ImageStickerConfig) config : null;
    }

    /**
     * Opens the sticker tool to add another sticker.
     */
    public void addSticker() {
        getStateModel(EditorMenuState.class).setToolByClass(StickerEditorTool.class);
    }

    /**
     * @return the ink color of the selected sticker, transparent without one
     */
    public int getInkColor() {
        StickerLayerSettings sticker = getSelectedSticker();
        // Transparent stands for "no sticker", not for a color the sticker has.
        return sticker != null ? sticker.getInkColor() : Color.TRANSPARENT;
    }

    public void setInkColor(int color) {
        StickerLayerSettings sticker = getSelectedSticker();
        // Without a selected sticker the color is dropped.
        if (sticker != null) {
            sticker.setInkColor(color);
        }
    }

    /**
     * @return the tint color of the selected sticker, transparent without one
     */
    public int getTintColor() {
        StickerLayerSettings sticker = getSelectedSticker();
        return sticker != null ? sticker.getTintColor() : Color.TRANSPARENT;
    }

    public void setTintColor(int color) {
        StickerLayerSettings sticker = getSelectedSticker();
        if (sticker != null) {
            sticker.setTintColor(color);
        }
    }

    /**
     * Opens the color tool to choose the ink color.
     */
    public void showInkColorPicker(int color, AbstractColorEditorTool.OnColorSelected<StickerEditorTool.COLOR_TYPE> listener) {
        showColorPicker(color, COLOR_TYPE.INK, listener);
    }

    /**
     * Opens the color tool to choose the tint color.
     */
    public void showTintColorPicker(int color, AbstractColorEditorTool.OnColorSelected<StickerEditorTool.COLOR_TYPE> listener) {
        showColorPicker(color, COLOR_TYPE.TINT, listener);
    }

    private void showColorPicker(int color, COLOR_TYPE type, AbstractColorEditorTool.OnColorSelected<COLOR_TYPE> listener) {
        // Bound before each open, because open reads the EditorMenuState and would throw while
        // unbound.
        colorTool.bindStateHandler(getStateHandler());
        colorTool.open(color, type, listener);
    }

    /**
     * Mirrors the selected sticker on its own axes.
     *
     * @param vertical true to mirror top and bottom, false to mirror left and right
     */
    public void flipSticker(boolean vertical) {
        StickerLayerSettings sticker = getSelectedSticker();
        if (sticker != null) {
            // Every flip mirrors left and right; a vertical one adds half a turn. Example:
            // rotation 30 becomes 210.
            sticker.flipHorizontal();
            if (vertical) {
                // A vertical mirror is the horizontal one turned by half a turn.
                sticker.setRotation((sticker.getRotation() + 180) % 360);
            }
        }
    }

    /**
     * Turns the selected sticker to the nearest right angle.
     */
    public void straightenSticker() {
        StickerLayerSettings sticker = getSelectedSticker();
        if (sticker != null) {
            // Example: 134 gives round(1.49) = 1, so 90. 315 gives round(3.5) = 4, so 360, which
            // wraps to 0.
            sticker.setRotation((Math.round(sticker.getRotation() / 90f) * 90) % 360);
        }
    }

    public void bringStickerToFront() {
        StickerLayerSettings sticker = getSelectedSticker();
        if (sticker != null) {
            getStateModel(LayerListSettings.class).bringToFront(sticker);
        }
    }

    /**
     * Removes the selected sticker; the selection is cleared with it.
     */
    public void deleteSticker() {
        StickerLayerSettings sticker = getSelectedSticker();
        if (sticker != null) {
            getStateModel(LayerListSettings.class).removeLayer(sticker);
        }
    }

    /**
     * The color tool of the sticker colors.
     */
    private static class StickerColorTool extends AbstractColorEditorTool<COLOR_TYPE> {
    }
}
