package ly.img.android.sdk.models.config.interfaces;

import android.view.View;

import ly.img.android.ui.adapter.DataSourceListAdapter;

/**
 * An entry of a {@link DataSourceListAdapter}. It names the layout of its list item and creates
 * the view holder for that layout.
 *
 * @param <T> the type of data the view holder binds
 */
public interface DataSourceInterface<T> {

    /**
     * @return the layout resource of the list item
     */
    int getLayoutId();

    /**
     * Creates the view holder for an item view inflated from this entry's layout.
     *
     * @param itemView the inflated item view
     * @param vertical true if the list is vertical
     * @return the view holder
     */
    DataSourceListAdapter.DataSourceViewHolder<T> createViewHolder(View itemView, boolean vertical);
}
