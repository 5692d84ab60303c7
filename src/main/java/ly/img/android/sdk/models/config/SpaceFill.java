package ly.img.android.sdk.models.config;

import android.view.View;

import ly.img.android.R;
import ly.img.android.sdk.models.config.interfaces.DataSourceInterface;
import ly.img.android.ui.adapter.DataSourceListAdapter;
import ly.img.android.ui.viewholder.SpaceFillViewHolder;

/**
 * An empty list entry that takes up space between the entries around it.
 */
public class SpaceFill implements DataSourceInterface<SpaceFill.BindData> {

    /**
     * Kept as given; zero or negative sizes are not rejected here.
     */
    private final int size;

    /**
     * @param size the size of the space in pixels along the list
     */
    public SpaceFill(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    @Override
    public int getLayoutId() {
        return R.layout.imgly_list_item_space;
    }

    @Override
    public DataSourceListAdapter.DataSourceViewHolder<BindData> createViewHolder(View itemView, boolean vertical) {
        // The view holder gets the list direction, since the same space item serves vertical and
        // horizontal lists.
        return new SpaceFillViewHolder(itemView, vertical);
    }

    /**
     * The data a space item binds.
     */
    public static class BindData {
        /**
         * No constructor fills this field; the binding code sets it.
         */
        public SpaceFill spaceFill;
    }
}
