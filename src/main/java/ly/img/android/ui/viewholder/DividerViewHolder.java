/*
 * A list row that only separates entries: it binds no data, has no click handling and ignores
 * selection changes.
 */
package ly.img.android.ui.viewholder;

import android.view.View;

import ly.img.android.ui.adapter.DataSourceListAdapter;

public class DividerViewHolder extends DataSourceListAdapter.DataSourceViewHolder {

    public DividerViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void bind(Object config) {
    }

    @Override
    public void onSelectedChanged(boolean isSelected) {
    }

}
