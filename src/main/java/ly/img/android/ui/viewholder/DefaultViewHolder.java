/*
 * Binds a generic config entry into a row that has a name label and an ImageSourceView thumbnail,
 * and reflects selection on the content area. A static thumbnail source takes priority. Otherwise
 * a bitmap supplied in BindData is shown, and when there is no bitmap the image is made fully
 * transparent rather than cleared. A click dispatches a selection and then an item click.
 */
package ly.img.android.ui.viewholder;

import android.view.View;
import android.widget.TextView;

import ly.img.android.R;
import ly.img.android.sdk.models.config.AbstractConfig;
import ly.img.android.ui.adapter.DataSourceListAdapter;
import ly.img.android.ui.widgets.ImageSourceView;

public class DefaultViewHolder extends DataSourceListAdapter.DataSourceViewHolder implements View.OnClickListener {

    public final View contentHolder;
    private final TextView label;
    private final ImageSourceView imageSource;

    public DefaultViewHolder(View itemView) {
        super(itemView);

        label = itemView.findViewById(R.id.label);
        imageSource = itemView.findViewById(R.id.image);
        contentHolder = itemView.findViewById(R.id.contentHolder);

        contentHolder.setOnClickListener(this);

    }

    protected void bindData(AbstractConfig.BindData bindData) {
        if (label != null) {
            label.setText(bindData.config.getName());
        }

        // The label and the image are optional in the layout, so each is null-checked.
        if (imageSource != null) {
            if (bindData.config.hasStaticThumbnail()) {
                imageSource.setImageSource(bindData.config.getThumbnailSource());
                // Both image branches reset alpha to 1, because a missing bitmap on an earlier
                // bind of this view may have set it to 0.
                imageSource.setAlpha(1.0f);
            } else {
                if (bindData.bitmap != null) {
                    imageSource.setImageBitmap(bindData.bitmap);
                    imageSource.setAlpha(1.0f);
                } else {
                    // Alpha 0 hides the image the view still holds until a bind with a bitmap sets
                    // alpha back to 1.
                    imageSource.setAlpha(0.0f);
                }
            }
        }
    }

    @Override
    protected void bind(Object data) {
        bindData((AbstractConfig.BindData) data);
    }

    @Override
    public void onSelectedChanged(boolean isSelected) {
        contentHolder.setSelected(isSelected);
    }

    @Override
    public void onClick(View v) {
        dispatchSelection();
        dispatchOnItemClick();
    }

}
