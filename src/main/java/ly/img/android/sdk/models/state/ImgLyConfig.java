/*
 * Builds the editor's default configuration in the constructor: seven editor tools, two frames,
 * two sticker categories of two image stickers each, and four fonts. Each getter returns its list
 * field itself, not a copy, so changes a caller makes go straight into this config. When a state
 * handler is attached, every configured tool that is an AbstractEditorTool is bound to that
 * handler. The Event enum has no constants, so this class has no event of its own to dispatch.
 */
package ly.img.android.sdk.models.state;

import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

import ly.img.android.R;
import ly.img.android.sdk.models.config.FontConfig;
import ly.img.android.sdk.models.config.FrameConfig;
import ly.img.android.sdk.models.config.ImageStickerConfig;
import ly.img.android.sdk.models.config.StickerCategoryConfig;
import ly.img.android.sdk.models.config.interfaces.FontConfigInterface;
import ly.img.android.sdk.models.config.interfaces.FrameConfigInterface;
import ly.img.android.sdk.models.config.interfaces.StickerListConfigInterface;
import ly.img.android.sdk.models.config.interfaces.ToolConfigInterface;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.models.state.manager.StateObservable;
import ly.img.android.sdk.tools.AbstractEditorTool;
import ly.img.android.sdk.tools.BrushEditorTool;
import ly.img.android.sdk.tools.FocusEditorTool;
import ly.img.android.sdk.tools.FrameEditorTool;
import ly.img.android.sdk.tools.StickerEditorTool;
import ly.img.android.sdk.tools.StickerOptionsEditorTool;
import ly.img.android.sdk.tools.TextFontSelectionEditorTool;
import ly.img.android.sdk.tools.TransformEditorTool;

/**
 * The configuration of the editor: its tools, frames, stickers and fonts. The configured tools are
 * bound to the state handler of this config.
 */
public class ImgLyConfig extends StateObservable<ImgLyConfig.Event> {

    /**
     * Events this class can fire.
     */
    public enum Event {
    }

    /**
     * Holds the tools in the order they are added below.
     */
    private final List<ToolConfigInterface> tools = new ArrayList<>();
    private final List<FrameConfigInterface> frameConfigs = new ArrayList<>();
    private final List<StickerListConfigInterface> stickerLists = new ArrayList<>();
    private final List<FontConfigInterface> fonts = new ArrayList<>();

    public ImgLyConfig() {
        // The constructor fills all four lists, so they are complete before any handler is
        // attached.
        super(Event.class);

        // Every tool class of the editor is configured once, so the menu state uses these bound
        // instances instead of creating its own.
        tools.add(new TransformEditorTool());
        tools.add(new FocusEditorTool());
        tools.add(new FrameEditorTool());
        tools.add(new BrushEditorTool());
        tools.add(new StickerEditorTool());
        tools.add(new StickerOptionsEditorTool());
        tools.add(new TextFontSelectionEditorTool());

        // The first frame is the initial one of the frame settings.
        frameConfigs.add(new FrameConfig("None", 0));
        frameConfigs.add(new FrameConfig("Plain", 1, R.drawable.imgly_frame_plain, 0, 0, true));

        List<ImageStickerConfig> shapes = new ArrayList<>();
        shapes.add(new ImageStickerConfig("Fill", R.drawable.imgly_icon_option_sticker_color_fill,
                ImageStickerConfig.OptionMode.INK_STICKER));
        shapes.add(new ImageStickerConfig("Swatch", R.drawable.imgly_icon_option_sticker_color_bg,
                ImageStickerConfig.OptionMode.TINT_STICKER));
        // Each category icon reuses the drawable of one of its stickers, here the Fill sticker's.
        stickerLists.add(new StickerCategoryConfig("Shapes", R.drawable.imgly_icon_option_sticker_color_fill, shapes));

        List<ImageStickerConfig> pictures = new ArrayList<>();
        // Both picture stickers use NON_OPTIONS, so unlike the shapes above they offer no color
        // option.
        pictures.add(new ImageStickerConfig("Photo", R.drawable.imgly_filter_preview_photo,
                ImageStickerConfig.OptionMode.NON_OPTIONS));
        pictures.add(new ImageStickerConfig("Checkers", R.drawable.imgly_transparent_identity,
                ImageStickerConfig.OptionMode.NON_OPTIONS));
        stickerLists.add(new StickerCategoryConfig("Pictures", R.drawable.imgly_filter_preview_photo, pictures));

        // Sans and Sans Bold share the sans-serif family and differ only in the Typeface style.
        fonts.add(new FontConfig("Sans", "sans-serif", Typeface.NORMAL));
        fonts.add(new FontConfig("Sans Bold", "sans-serif", Typeface.BOLD));
        fonts.add(new FontConfig("Serif", "serif", Typeface.NORMAL));
        fonts.add(new FontConfig("Mono", "monospace", Typeface.NORMAL));
    }

    @Override
    protected void attachHandler(StateHandler stateHandler) {
        // The super call runs before the loop, so the handler is attached before any tool is bound
        // to it.
        super.attachHandler(stateHandler);
        for (ToolConfigInterface tool : tools) {
            // Only AbstractEditorTool entries are bound; other tool configs are left as they are.
            if (tool instanceof AbstractEditorTool) {
                ((AbstractEditorTool) tool).bindStateHandler(stateHandler);
            }
        }
    }

    public List<ToolConfigInterface> getTools() {
        // Tools a caller adds to this list after attachHandler has run are not bound by that loop.
        return tools;
    }

    /**
     * @return the frames, never empty; the first is the "no frame" config
     */
    public List<FrameConfigInterface> getFrameConfigs() {
        return frameConfigs;
    }

    public List<StickerListConfigInterface> getStickerLists() {
        // The list itself is returned, so a caller can add its own categories.
        return stickerLists;
    }

    public List<FontConfigInterface> getFonts() {
        // The list itself is returned, like the other lists of this class.
        return fonts;
    }
}
