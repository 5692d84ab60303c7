/*
 * Font chooser panel that shows the configured fonts twice: as a compact horizontal row and as a
 * vertical list of larger entries inside an expandable view. Both adapters get the same font list
 * and start with the tool's selected font. A pick in either list is mirrored into the other,
 * applied through tool.setFont, and collapses the expandable view. During setup, the current text
 * sticker's text is written into the static FontConfig.previewText, which is shared by every
 * FontConfig.
 */
package ly.img.android.ui.panels;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;

import ly.img.android.R;
import ly.img.android.sdk.models.config.FontConfig;
import ly.img.android.sdk.models.config.TextStickerConfig;
import ly.img.android.sdk.models.config.interfaces.FontConfigInterface;
import ly.img.android.sdk.tools.AbstractToolPanel;
import ly.img.android.sdk.tools.TextFontSelectionEditorTool;
import ly.img.android.sdk.utils.SetHardwareAnimatedViews;
import ly.img.android.ui.adapter.DataSourceListAdapter;
import ly.img.android.ui.widgets.DraggableExpandView;
import ly.img.android.ui.widgets.HorizontalListView;
import ly.img.android.ui.widgets.VerticalListView;

/**
 * Panel to choose a font
 * This panel is for the {@link TextFontSelectionEditorTool}
 */
public class TextFontOptionToolPanel extends AbstractToolPanel<TextFontSelectionEditorTool> implements
        DataSourceListAdapter.OnItemClickListener<FontConfigInterface> {


    private static final int layoutId = R.layout.imgly_panel_tool_font;
    private TextFontSelectionEditorTool tool;
    private DataSourceListAdapter fontAdapter;
    private DataSourceListAdapter bigFontAdapter;
    private DraggableExpandView expandView;
    private HorizontalListView optionList;
    private VerticalListView bigFontList;

    @Override
    protected int getLayoutId() {
        return layoutId;
    }

    /**
     * Collapses the expandable view after every layout pass, the first or a later one, and passes
     * on the parent's height unchanged.
     */
    @Override
    protected int onViewLaidOut(View v, boolean first) {
        int height = super.onViewLaidOut(v, first);

        expandView.collapse();

        return height;
    }


    @Override
    protected Animator createShowAnimator(View view) {
        AnimatorSet animatorSet = new AnimatorSet();
        // Fades both lists in over 300 ms; the row slides up from its full height and the big list
        // from half its height.
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(optionList, "alpha", 0.0f, 1.0f),
                ObjectAnimator.ofFloat(bigFontList, "alpha", 0.0f, 1.0f),
                ObjectAnimator.ofFloat(optionList, "translationY", optionList.getHeight(), 0),
                ObjectAnimator.ofFloat(bigFontList, "translationY", bigFontList.getHeight() / 2, 0)
        );
        animatorSet.addListener(new SetHardwareAnimatedViews(optionList, bigFontList));
        animatorSet.setDuration(300);
        return animatorSet;
    }

    @Override
    protected void setupViews(Context context, View v, TextFontSelectionEditorTool tool) {
        super.setupViews(context, v, tool);
        optionList = v.findViewById(R.id.optionList);
        bigFontList = v.findViewById(R.id.bigFontList);

        this.tool = tool;

        expandView = v.findViewById(R.id.expandView);

        bigFontAdapter = new DataSourceListAdapter(context);
        fontAdapter = new DataSourceListAdapter(context);

        fontAdapter.setData(tool.getConfig().getFonts());
        bigFontAdapter.setData(tool.getConfig().getFonts());

        fontAdapter.setSelection(this.tool.getSelectedFont());
        bigFontAdapter.setSelection(this.tool.getSelectedFont());

        fontAdapter.setOnItemClickListener(this);
        // The big list first moves the row's selection to the picked font, then runs the row's own
        // handler, which also sets the big list's selection and applies the font.
        bigFontAdapter.setOnItemClickListener(new DataSourceListAdapter.OnItemClickListener<FontConfigInterface>() {
            @Override
            public void onItemClick(FontConfigInterface item) {
                fontAdapter.setSelection(item);
                TextFontOptionToolPanel.this.onItemClick(item);
            }
        });

        // The same kind of adapter serves both lists; only this flag sets the horizontal row apart
        // from the vertical list.
        fontAdapter.setVerticalLayout(false);
        bigFontAdapter.setVerticalLayout(true);

        optionList.setAdapter(fontAdapter);
        bigFontList.setAdapter(bigFontAdapter);
        TextStickerConfig conf = this.tool.getTextStickerConfig();
        // Without a text sticker config, previewText keeps whatever value it already had.
        if (conf != null) {
            FontConfig.previewText = conf.getText();
        }

    }

    @Override
    public void onItemClick(FontConfigInterface item) {
        // Keeps the big list's selection in step with a pick from the row, and applies the font to
        // the tool.
        expandView.collapse();
        bigFontAdapter.setSelection(item);
        tool.setFont(item);
    }

    @Override
    protected Animator createHideAnimator(View view) {

        // Moves the whole panel view, fading it out while sliding it down by the row's height.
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
    protected void onClose() {

    }
}
