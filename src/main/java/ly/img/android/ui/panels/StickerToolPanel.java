/*
 * Sticker chooser panel: a horizontal row lists the configured sticker categories, and a
 * four-column grid inside an expandable view shows the stickers of the chosen category. Clicking a
 * category loads its sticker list into the grid adapter and expands the view. Clicking a sticker
 * adds it through the StickerEditorTool as an image or text sticker and collapses the view.
 * setupViews opens the first category itself, so the grid has content as soon as the panel is
 * built.
 */
package ly.img.android.ui.panels;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ly.img.android.R;
import ly.img.android.sdk.models.config.ImageStickerConfig;
import ly.img.android.sdk.models.config.TextStickerConfig;
import ly.img.android.sdk.models.config.interfaces.DataSourceInterface;
import ly.img.android.sdk.models.config.interfaces.StickerConfigInterface;
import ly.img.android.sdk.models.config.interfaces.StickerListConfigInterface;
import ly.img.android.sdk.tools.AbstractToolPanel;
import ly.img.android.sdk.tools.StickerEditorTool;
import ly.img.android.sdk.utils.SetHardwareAnimatedViews;
import ly.img.android.ui.adapter.DataSourceListAdapter;
import ly.img.android.ui.widgets.DraggableExpandView;
import ly.img.android.ui.widgets.HorizontalListView;

/**
 * Panel to choose a sticker
 * This panel is for the {@link StickerEditorTool}
 */
public class StickerToolPanel extends AbstractToolPanel<StickerEditorTool> implements
        DataSourceListAdapter.OnItemClickListener<StickerListConfigInterface> {


    private static final int layoutId = R.layout.imgly_panel_tool_sticker;
    private StickerEditorTool tool;
    private DraggableExpandView expandView;
    private DataSourceListAdapter stickerAdapter;
    private HorizontalListView optionList;
    private RecyclerView gridView;
    /**
     * Grid click handler: anything that is not an ImageStickerConfig is cast to TextStickerConfig,
     * so the grid must hold only these two kinds or the cast fails.
     */
    private final DataSourceListAdapter.OnItemClickListener<StickerConfigInterface> stickerClickListener = new DataSourceListAdapter.OnItemClickListener<StickerConfigInterface>() {
        @Override
        public void onItemClick(StickerConfigInterface item) {

            if (item instanceof ImageStickerConfig) {
                tool.addImageSticker((ImageStickerConfig) item);
            } else {
                tool.addTextSticker((TextStickerConfig) item);
            }
            expandView.collapse();
        }
    };

    @Override
    protected int getLayoutId() {
        return layoutId;
    }

    @Override
    protected void onClose() {

    }

    @Override
    protected Animator createShowAnimator(View view) {
        // Fades both parts in over 300 ms; the category row slides up from its full height and the
        // expand view from half its height.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(optionList, "alpha", 0.0f, 1.0f),
                ObjectAnimator.ofFloat(expandView, "alpha", 0.0f, 1.0f),
                ObjectAnimator.ofFloat(optionList, "translationY", optionList.getHeight(), 0),
                ObjectAnimator.ofFloat(expandView, "translationY", expandView.getHeight() / 2, 0)
        );
        animatorSet.addListener(new SetHardwareAnimatedViews(optionList, expandView));
        animatorSet.setDuration(300);
        return animatorSet;
    }

    @Override
    protected void setupViews(Context context, View v, StickerEditorTool tool) {
        super.setupViews(context, v, tool);
        optionList = v.findViewById(R.id.optionList);
        gridView = v.findViewById(R.id.grid);
        expandView = v.findViewById(R.id.expandView);
        this.tool = tool;

        DataSourceListAdapter optionAdapter = new DataSourceListAdapter(context);
        // The category row is filled once from the tool's configuration; the grid adapter stays
        // empty until a category is clicked.
        optionAdapter.setData(tool.getConfig().getStickerLists());
        optionAdapter.setOnItemClickListener(this);
        optionList.setAdapter(optionAdapter);

        stickerAdapter = new DataSourceListAdapter(context);
        stickerAdapter.setOnItemClickListener(stickerClickListener);
        gridView.setLayoutManager(new GridLayoutManager(context, 4));
        gridView.setAdapter(stickerAdapter);

        // Open the first sticker category initially
        DataSourceInterface dataSourceInterface = optionAdapter.getEntryAt(0);
        // When the first entry is null, no category is opened and the grid stays empty.
        if (dataSourceInterface != null) {
            optionAdapter.performItemClick(dataSourceInterface);
            optionAdapter.setSelection(dataSourceInterface);
        }
    }

    @Override
    public void onItemClick(StickerListConfigInterface item) {
        stickerAdapter.setData(item.getStickerList());
        // expand is posted to the view's message queue, so it runs on a later turn of the UI
        // thread rather than inside this click or the setupViews call that triggers it.
        expandView.post(new Runnable() {
            @Override
            public void run() {
                expandView.expand();
            }
        });
    }

    @Override
    protected Animator createHideAnimator(View view) {

        // Moves the whole panel view, fading it out while sliding it down by the category row's
        // height.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "alpha", 1f, 0.00f),
                ObjectAnimator.ofFloat(view, "translationY", 0, optionList.getHeight())
        );
        animatorSet.addListener(new SetHardwareAnimatedViews(view));

        animatorSet.setDuration(300);

        return animatorSet;
    }
}
