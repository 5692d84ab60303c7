/*
 * Binds a color option into a list row: it shows the option's name, paints a swatch with the
 * option's color, and reflects selection on the content area and an option icon. The adapter calls
 * bind with an AbstractConfig.BindData, which bindData casts and applies. A click on the content
 * area reports a selection and then an item click through the base holder.
 */
package ly.img.android.ui.viewholder;

import android.view.View;
import android.widget.TextView;

import ly.img.android.R;
import ly.img.android.sdk.models.config.AbstractConfig;
import ly.img.android.sdk.models.config.interfaces.ColorConfigInterface;
import ly.img.android.ui.adapter.DataSourceListAdapter;

public class ColorViewHolder extends DataSourceListAdapter.DataSourceViewHolder implements View.OnClickListener {

    public final View contentHolder;
    private final TextView label;
    private final View colorView;
    private final View optionIcon;

    public ColorViewHolder(View itemView) {
        super(itemView);

        // Lookups return null when the layout lacks an id, so label, colorView and optionIcon are
        // checked before use. contentHolder must exist, because the click listener is set on it
        // right away.
        label = itemView.findViewById(R.id.label);
        colorView = itemView.findViewById(R.id.colorView);
        contentHolder = itemView.findViewById(R.id.contentHolder);
        optionIcon = itemView.findViewById(R.id.itemOptionIcon);

        contentHolder.setOnClickListener(this);

    }

    protected void bindData(AbstractConfig.BindData bindData) {
        if (label != null) {
            label.setText(bindData.config.getName());
        }

        if (colorView != null) {
            // Any config bound to a row that has a colorView must implement ColorConfigInterface,
            // or this cast throws a ClassCastException.
            ColorConfigInterface color = (ColorConfigInterface) bindData.config;
            colorView.setBackgroundColor(color.getColor());
        }
    }

    @Override
    protected void bind(Object data) {
        bindData((AbstractConfig.BindData) data);
    }

    @Override
    public void onSelectedChanged(boolean isSelected) {
        if (optionIcon != null) {
            // GONE removes the icon from the layout while the row is unselected.
            optionIcon.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        }
        contentHolder.setSelected(isSelected);
    }

    @Override
    public void onClick(View v) {
        dispatchSelection();
        dispatchOnItemClick();
    }

}
