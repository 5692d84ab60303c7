/*
 * Binds a crop aspect option into a list row. It sets the name label and, for fixed aspects,
 * widens the content area so its shape reflects the ratio. The adapter calls bind, which casts to
 * AbstractConfig.BindData and forwards to bindData. A click on the content area reports a
 * selection and then an item click.
 */
package ly.img.android.ui.viewholder;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ly.img.android.R;
import ly.img.android.sdk.models.config.AbstractConfig;
import ly.img.android.sdk.models.config.CropAspectConfig;
import ly.img.android.ui.adapter.DataSourceListAdapter;

public class CropViewHolder extends DataSourceListAdapter.DataSourceViewHolder implements View.OnClickListener {

    public final View contentHolder;
    private final TextView label;

    public CropViewHolder(View itemView) {
        super(itemView);

        label = itemView.findViewById(R.id.label);
        contentHolder = itemView.findViewById(R.id.contentHolder);

        contentHolder.setOnClickListener(this);

    }

    protected void bindData(AbstractConfig.BindData bindData) {
        if (label != null) {
            label.setText(bindData.config.getName());
        }
        if (contentHolder != null) {
            // Every config bound to this holder must be a CropAspectConfig for this cast to
            // succeed.
            CropAspectConfig cropAspectConfig = (CropAspectConfig) bindData.config;

            // Free-crop entries skip resizing and keep the current layout width.
            if (!cropAspectConfig.isFreeCrop()) {
                // The item's parent layout must hand out RelativeLayout.LayoutParams for this cast
                // to succeed.
                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) contentHolder.getLayoutParams();
                float ratio = cropAspectConfig.getAspect();

                // The width grows as ratio^(2/3) times the height, not in proportion to the ratio.
                // For a ratio of 8 and a height of 30, 8 / cbrt(8) = 4 gives a width of 120 rather
                // than 240. A ratio of 1 keeps the width equal to the height.
                layoutParams.width = (int) Math.round(ratio / Math.cbrt(ratio) * layoutParams.height);

                contentHolder.setLayoutParams(layoutParams);
            }
        }
    }

    @Override
    protected void bind(Object data) {
        bindData((AbstractConfig.BindData) data);
    }

    @Override
    public void onSelectedChanged(boolean isSelected) {
        // contentHolder is used without a null check here, so the layout must provide it.
        contentHolder.setSelected(isSelected);
    }

    @Override
    public void onClick(View v) {
        dispatchSelection();
        dispatchOnItemClick();
    }

}
