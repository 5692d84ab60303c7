/*
 * Shows a font option as a sample string drawn in that font's typeface, plus the font's name, and
 * marks selection on the content area. The constructor flag chooses between the shared
 * FontConfig.previewText and the short sample "Ag". bind casts its argument to
 * FontConfig.FontBindData. Unlike the other holders here, a click reports the item click before
 * the selection.
 */
package ly.img.android.ui.viewholder;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import ly.img.android.R;
import ly.img.android.sdk.models.config.FontConfig;
import ly.img.android.ui.adapter.DataSourceListAdapter;

public class FontViewHolder extends DataSourceListAdapter.DataSourceViewHolder implements View.OnClickListener {

    private final View contentHolder;
    private final TextView label;
    private final TextView previewView;
    /**
     * Fixed at construction; bindData reads it to choose the sample string.
     */
    private boolean showPreviewText;

    public FontViewHolder(View itemView, boolean showPreviewText) {
        super(itemView);
        this.showPreviewText = false;

        contentHolder = itemView.findViewById(R.id.contentHolder);
        // previewView, label and contentHolder are used without null checks, so the layout must
        // provide all three ids.
        previewView = itemView.findViewById(R.id.text);
        label = itemView.findViewById(R.id.label);

        this.showPreviewText = showPreviewText;

        contentHolder.setOnClickListener(this);

    }

    @SuppressLint("SetTextI18n")
    protected void bindData(FontConfig.FontBindData bindData) {
        // The typeface comes from the bound config, so each row renders its sample in its own
        // font.
        previewView.setTypeface(bindData.fontConfig.getTypeface());

        if (showPreviewText) {
            previewView.setText(FontConfig.previewText);
        } else {
            previewView.setText("Ag");
        }

        label.setText(bindData.fontConfig.getFontName());
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void bind(Object data) {
        bindData((FontConfig.FontBindData) data);
    }

    @Override
    public void onSelectedChanged(boolean isSelected) {
        contentHolder.setSelected(isSelected);
    }

    @Override
    public void onClick(View v) {
        // The item click is dispatched first, then the selection.
        dispatchOnItemClick();
        dispatchSelection();
    }

}
