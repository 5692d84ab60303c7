/*
 * Builds the sticker editing panel from two rows: a fixed row of quick actions (add, vertical
 * flip, straighten, bring to front, delete) and an option row that holds at most one color entry,
 * chosen by the current sticker's option mode. Clicks from both rows reach onItemClick, which maps
 * each OPTION value to a call on the StickerOptionsEditorTool or opens the ink or tint color
 * picker with this panel as the callback. A picked color comes back through onColorSelected, which
 * writes it to the tool and repaints the color entry in place. refreshOptions does nothing until
 * setupViews has assigned optionBar, and the animators and handlers read the fields setupViews
 * assigns.
 */
package ly.img.android.ui.panels;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;

import ly.img.android.R;
import ly.img.android.sdk.decoder.ImageSource;
import ly.img.android.sdk.models.config.AbstractConfig;
import ly.img.android.sdk.models.config.ImageStickerConfig;
import ly.img.android.sdk.models.config.SpaceFill;
import ly.img.android.sdk.models.config.interfaces.DataSourceInterface;
import ly.img.android.sdk.tools.AbstractColorEditorTool;
import ly.img.android.sdk.tools.AbstractToolPanel;
import ly.img.android.sdk.tools.StickerEditorTool;
import ly.img.android.sdk.tools.StickerOptionsEditorTool;
import ly.img.android.sdk.utils.ColorFillSource;
import ly.img.android.sdk.utils.SetHardwareAnimatedViews;
import ly.img.android.ui.adapter.DataSourceListAdapter;
import ly.img.android.ui.widgets.HorizontalListView;

/**
 * Panel with options to edit the selected sticker.
 * This panel is for the {@link StickerOptionsEditorTool}
 */
public class StickerOptionToolPanel extends AbstractToolPanel<StickerOptionsEditorTool> implements
        AbstractColorEditorTool.OnColorSelected<StickerEditorTool.COLOR_TYPE>,
        DataSourceListAdapter.OnItemClickListener<StickerOptionToolPanel.StickerOption> {


    private static final int layoutId = R.layout.imgly_panel_tool_sticker_options;
    private StickerOptionsEditorTool tool;
    private DataSourceListAdapter optionAdapter;
    /**
     * Color entry currently shown in the option row; refreshOptions replaces it in ink or tint
     * mode, and onColorSelected updates it in place.
     */
    private StickerColorOption colorOption;
    private HorizontalListView optionList;
    private HorizontalListView quickOptionList;
    /**
     * Container of the option row; its visibility follows whether the row has entries, and
     * refreshOptions skips all work while it is still null.
     */
    private View optionBar;

    @Override
    protected int getLayoutId() {
        return layoutId;
    }

    @Override
    protected void onClose() {

    }

    @Override
    protected Animator createShowAnimator(View view) {

        // Both rows fade in together over 300 ms; the option row slides up from its full height
        // and the quick row from half its height, e.g. a 120 px quick row starts 60 px lower.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(optionList, "alpha", 0.0f, 1.0f),
                ObjectAnimator.ofFloat(quickOptionList, "alpha", 0.0f, 1.0f),
                ObjectAnimator.ofFloat(optionList, "translationY", optionList.getHeight(), 0),
                ObjectAnimator.ofFloat(quickOptionList, "translationY", quickOptionList.getHeight() / 2, 0)
        );
        animatorSet.addListener(new SetHardwareAnimatedViews(optionList, quickOptionList));
        animatorSet.setDuration(300);

        return animatorSet;

    }

    @Override
    public void onColorSelected(int color, StickerEditorTool.COLOR_TYPE type) {
        // A type other than TINT or INK leaves the tool unchanged but still updates the entry
        // below.
        switch (type) {
            case TINT:
                tool.setTintColor(color);
                break;
            case INK:
                tool.setInkColor(color);
                break;

        }

        // The color is stored on the existing entry and only that item is invalidated, so the row
        // redraws its swatch from the new color without rebuilding the list.
        colorOption.setColor(color);
        colorOption.setDirty(true);
        optionAdapter.invalidateItem(colorOption);
    }

    @Override
    protected void setupViews(Context context, View v, StickerOptionsEditorTool tool) {
        // The option row starts with an empty adapter and gets its content later from
        // refreshOptions; this panel listens to both adapters, so clicks from either row arrive in
        // onItemClick.
        this.tool = tool;

        optionList = v.findViewById(R.id.optionList);
        optionAdapter = new DataSourceListAdapter(context);
        optionBar = v.findViewById(R.id.optionBar);
        optionAdapter.setOnItemClickListener(this);
        optionList.setAdapter(optionAdapter);


        quickOptionList = v.findViewById(R.id.quickOptionList);

        DataSourceListAdapter quickOptionAdapter = new DataSourceListAdapter(context);
        // Seven entries in fixed order, with a SpaceFill item after add and another before delete;
        // FLIP_H is not offered here.
        ArrayList<DataSourceInterface> list = new ArrayList<>();
        list.add(new StickerQuickOption(OPTION.ADD));
        list.add(new SpaceFill(1));
        list.add(new StickerQuickOption(OPTION.FLIP_V));
        list.add(new StickerQuickOption(OPTION.STRAIGHTEN));
        list.add(new StickerQuickOption(OPTION.TO_FRONT));
        list.add(new SpaceFill(1));
        list.add(new StickerQuickOption(OPTION.DELETE));
        quickOptionAdapter.setData(list);
        quickOptionAdapter.setOnItemClickListener(this);
        quickOptionList.setAdapter(quickOptionAdapter);


    }

    /**
     * Actions the panel can offer; the two color values appear only through refreshOptions, and
     * FLIP_H is handled by onItemClick but is not placed in either row here.
     */
    private enum OPTION {
        ADD, COLOR_INK, COLOR_TINT, FLIP_H, FLIP_V, STRAIGHTEN, TO_FRONT, DELETE
    }

    private void performAdd() {
        tool.addSticker();
    }

    private void openInkPicker() {
        // Uses the tool's current ink color as the picker's starting value and this panel as
        // listener, so the choice returns through onColorSelected with the INK type.
        tool.showInkColorPicker(tool.getInkColor(), this);
    }

    private void openTintPicker() {
        // Same as the ink picker, seeded with the current tint color.
        tool.showTintColorPicker(tool.getTintColor(), this);
    }

    @Override
    public void onItemClick(StickerOption item) {
        // Dispatch shared by both rows; flipSticker gets true for the vertical flip and false for
        // the horizontal one.
        switch (item.type) {
            case ADD:
                performAdd();
                break;
            case FLIP_H:
                tool.flipSticker(false);
                break;
            case FLIP_V:
                tool.flipSticker(true);
                break;
            case STRAIGHTEN:
                tool.straightenSticker();
                break;
            case TO_FRONT:
                tool.bringStickerToFront();
                break;
            case DELETE:
                tool.deleteSticker();
                break;
            case COLOR_INK:
                openInkPicker();
                break;
            case COLOR_TINT:
                openTintPicker();
                break;
        }
    }

    @Override
    protected Animator createHideAnimator(View view) {

        // Unlike the show animation, this moves the whole panel view, fading it out while sliding
        // it down by the option row's height, not by the view's own height.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "alpha", 1f, 0.00f),
                ObjectAnimator.ofFloat(view, "translationY", 0, optionList.getHeight())
        );
        animatorSet.addListener(new SetHardwareAnimatedViews(view));

        animatorSet.setDuration(300);

        return animatorSet;
    }

    @Override
    public void refreshOptions() {
        // Rebuilds the option row from the selected sticker's option mode: ink or tint mode yields
        // one color entry seeded with the tool's current color, NON_OPTIONS yields none, and any
        // other mode throws.
        if (optionBar != null) {
            ArrayList<DataSourceInterface> list = new ArrayList<>();

            ImageStickerConfig imageStickerConfig = tool.getCurrentStickerConfig();

            // With no selected sticker config, the row content and bar visibility stay as they
            // were.
            if (imageStickerConfig != null) {
                switch (imageStickerConfig.getOptionMode()) {
                    case INK_STICKER:
                        colorOption = new StickerColorOption(OPTION.COLOR_INK, tool.getInkColor());
                        list.add(colorOption);
                        break;
                    case TINT_STICKER:
                        colorOption = new StickerColorOption(OPTION.COLOR_TINT, tool.getTintColor());
                        list.add(colorOption);
                        break;
                    case NON_OPTIONS:
                        break;
                    default:
                        throw new RuntimeException("Not supported option mode");
                }

                optionAdapter.setData(list);
                // Hides the bar when no entry was added, e.g. in NON_OPTIONS mode, and shows it
                // for the single color entry.
                optionBar.setVisibility(optionAdapter.getDataCount() == 0 ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Quick-row variant with its own item layout and icons; for the two color values getIconResId
     * falls back to the to-front icon, where the option-row version returns the color background.
     */
    protected static class StickerQuickOption extends StickerOption implements DataSourceInterface<AbstractConfig.BindData> {


        public StickerQuickOption(OPTION type) {
            super(type);
        }

        @Override
        public int getLayoutId() {
            return R.layout.imgly_list_item_quick_option;
        }

        @Override
        public int getIconResId() {
            switch (type) {
                case ADD:
                    return R.drawable.imgly_icon_add;
                case FLIP_H:
                    return R.drawable.imgly_icon_horizontal_flip;
                case FLIP_V:
                    return R.drawable.imgly_icon_vertical_flip;
                case STRAIGHTEN:
                    return R.drawable.imgly_icon_straighten;
                case TO_FRONT:
                    return R.drawable.imgly_icon_to_front;
                case DELETE:
                    return R.drawable.imgly_icon_delete;
            }

            return R.drawable.imgly_icon_to_front;
        }

    }

    /**
     * List entry for one OPTION whose title resource is resolved from the type in the constructor;
     * getTitleResId covers every OPTION value, so its throw is reached only for a value without a
     * mapping.
     */
    protected static class StickerOption extends AbstractConfig implements DataSourceInterface<AbstractConfig.BindData> {

        protected final OPTION type;

        public StickerOption(OPTION type) {
            super(getTitleResId(type));
            this.type = type;
        }

        @Override
        public boolean isCheckable() {
            return false;
        }

        @Override
        public int getLayoutId() {
            return R.layout.imgly_list_item_option;
        }

        @Override
        public boolean isAlwaysVisible() {
            return true;
        }

        public static int getTitleResId(OPTION type) {
            switch (type) {
                case ADD:
                    return R.string.imgly_sticker_option_add;
                case FLIP_H:
                    return R.string.imgly_sticker_option_flip_h;
                case FLIP_V:
                    return R.string.imgly_sticker_option_flip_v;
                case STRAIGHTEN:
                    return R.string.imgly_sticker_option_straighten;
                case TO_FRONT:
                    return R.string.imgly_sticker_option_to_front;
                case DELETE:
                    return R.string.imgly_sticker_option_delete;
                case COLOR_INK:
                case COLOR_TINT:
                    return R.string.imgly_sticker_option_color;
            }

            throw new RuntimeException("Option not supported");
        }

        /**
         * Option-row icons exist for the color, delete, flip and to-front types only; ADD and
         * STRAIGHTEN reach the throw.
         */
        @Override
        public int getIconResId() {

            switch (type) {
                case COLOR_INK:
                case COLOR_TINT:
                    return R.drawable.imgly_icon_default_color_bg;
                case DELETE:
                    return R.drawable.imgly_icon_option_delete;
                case FLIP_H:
                    return R.drawable.imgly_icon_option_flip_horizontal;
                case FLIP_V:
                    return R.drawable.imgly_icon_option_flip_vertical;
                case TO_FRONT:
                    return R.drawable.imgly_icon_option_bring_to_front;
            }
            throw new RuntimeException("Option not supported");
        }
    }

    /**
     * Color entry whose image is composed by ColorFillSource from a background drawable and a fill
     * drawable in the stored color; unlike the other options, it reports itself as not always
     * visible.
     */
    protected static class StickerColorOption extends StickerOption {

        private ColorFillSource colorFill;
        private int color = 0;

        public void setColor(int color) {
            this.color = color;
        }

        public StickerColorOption(OPTION type, int color) {
            super(type);
            this.color = color;
            colorFill = new ColorFillSource(
                    ImageSource.create(R.drawable.imgly_icon_option_sticker_color_bg),
                    ImageSource.create(R.drawable.imgly_icon_option_sticker_color_fill)
            );
        }

        /**
         * The requested width is ignored and the bitmap depends only on the color, so the 1 passed
         * by getPreviewBitmap has no effect.
         */
        @Override
        public Bitmap getBitmap(int width) {
            return colorFill.createBitmap(color);
        }

        @Override
        public boolean isAlwaysVisible() {
            return false;
        }

        @Override
        public Bitmap getPreviewBitmap() {
            return getBitmap(1);
        }
    }

}
