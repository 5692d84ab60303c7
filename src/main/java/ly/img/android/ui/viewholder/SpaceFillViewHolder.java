/*
 * Turns a list row into an empty spacer sized by the bound SpaceFill. Its length runs along the
 * axis chosen at construction, and its other side is 1 pixel. It has no click handling and ignores
 * selection.
 */
package ly.img.android.ui.viewholder;

import android.view.View;
import android.widget.RelativeLayout;

import ly.img.android.sdk.models.config.SpaceFill;
import ly.img.android.ui.adapter.DataSourceListAdapter;

public class SpaceFillViewHolder extends DataSourceListAdapter.DataSourceViewHolder {

    private boolean vertical;

    public SpaceFillViewHolder(View itemView, boolean vertical) {
        super(itemView);

        this.vertical = vertical;
    }

    protected void bindData(SpaceFill.BindData bindData) {
        // Size is in the units LayoutParams uses, pixels.
        int size = bindData.spaceFill.getSize();

        if (vertical) {
            // A vertical spacer is 1 px wide and size px tall; the horizontal case swaps the two.
            itemView.setLayoutParams(new RelativeLayout.LayoutParams(1, size));
        } else {
            itemView.setLayoutParams(new RelativeLayout.LayoutParams(size, 1));
        }
    }

    @Override
    protected void bind(Object data) {
        bindData((SpaceFill.BindData) data);
    }

    @Override
    public void onSelectedChanged(boolean isSelected) {
    }

}
