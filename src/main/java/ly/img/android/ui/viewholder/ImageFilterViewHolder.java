/*
 * Renders a filter option as a thumbnail with a label and, for intensity-capable filters, a
 * percentage readout that is visible only while the row is selected. The thumbnail comes either
 * from a static resource or from a bitmap in the BindData. When the bitmap is missing,
 * beginImageLoad records a start time and hides the image, and a later bind that brings the bitmap
 * fades it in through fadeInImage. Each holder also registers with its context's StateHandler for
 * FilterSettings intensity events and updates the readout text on the main thread.
 */
package ly.img.android.ui.viewholder;

import android.animation.ObjectAnimator;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ly.img.android.PESDK;
import ly.img.android.R;
import ly.img.android.sdk.filter.ImageFilter;
import ly.img.android.sdk.models.config.AbstractConfig;
import ly.img.android.sdk.models.state.FilterSettings;
import ly.img.android.sdk.models.state.manager.OnEvent;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.utils.ThreadUtils;
import ly.img.android.ui.adapter.DataSourceListAdapter;
import ly.img.sdk.android.events.Events;

public class ImageFilterViewHolder extends DataSourceListAdapter.DataSourceViewHolder implements View.OnClickListener {

    public final View contentHolder;
    public final ImageView imageView;
    public final TextView label;
    public final TextView valueView;
    /**
     * Set on every bind; onSelectedChanged reads it to decide whether valueView may show.
     */
    private boolean intensityFilter;
    /**
     * Elapsed-realtime timestamp taken when the image was hidden for lack of a bitmap. 0 means no
     * load is pending, so fadeInImage shows the image at full alpha at once.
     */
    private long animationStart;

    public ImageFilterViewHolder(View itemView) {
        super(itemView);
        intensityFilter = false;
        animationStart = 0;

        contentHolder = itemView.findViewById(R.id.contentHolder);
        imageView = itemView.findViewById(R.id.image);
        label = itemView.findViewById(R.id.label);
        valueView = itemView.findViewById(R.id.value);

        contentHolder.setOnClickListener(this);

        try {
            // Registration lets onValueChanged receive intensity events. If the context has no
            // StateHandler, the stack trace is printed and the holder works without readout
            // updates.
            StateHandler.findInContext(itemView.getContext()).registerEventListener(this);
        } catch (StateHandler.StateHandlerNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void beginImageLoad() {
        animationStart = SystemClock.elapsedRealtime();
        imageView.setAlpha(0f);
    }

    private void fadeInImage() {
        // Fades only when a load was pending and more than 20 ms have passed. For example, hidden
        // at 1000 ms and bitmap bound at 1050 ms gives a 100 ms fade from 0 to 1. A bitmap
        // arriving within 20 ms appears directly at alpha 1.
        if (animationStart != 0 && SystemClock.elapsedRealtime() - animationStart > 20) {
            imageView.setAlpha(0f);

            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(imageView, "alpha", 0f, 1f);
            fadeIn.setDuration(100);

            fadeIn.start();
        } else {
            imageView.setAlpha(1f);
        }
    }

    protected void bindData(AbstractConfig.BindData bindData) {
        label.setText(bindData.config.getName());

        intensityFilter = bindData.config instanceof ImageFilter.FilterConfigIntensity;

        if (bindData.config.hasStaticThumbnail()) {
            // Clearing the timestamp makes fadeInImage show the static thumbnail at once, even if
            // an earlier bind had started a load.
            animationStart = 0;

            imageView.setImageResource(bindData.config.getThumbnailResId());

            fadeInImage();
        } else {
            if (bindData.bitmap != null) {
                imageView.setImageBitmap(bindData.bitmap);
                fadeInImage();
            } else {
                beginImageLoad();
            }
        }
    }

    @Override
    protected void bind(Object data) {
        bindData((AbstractConfig.BindData) data);
    }

    @Override
    public void onSelectedChanged(boolean isSelected) {
        if (valueView != null) {
            // INVISIBLE keeps the readout's space in the layout, so rows don't shift as selection
            // changes.
            valueView.setVisibility(isSelected && intensityFilter ? TextView.VISIBLE : TextView.INVISIBLE);
        }
        contentHolder.setSelected(isSelected);
    }

    @Override
    public void onClick(View v) {
        dispatchSelection();
        dispatchOnItemClick();
    }

    @OnEvent(Events.FilterSettings_INTENSITY)
    public void onValueChanged(final FilterSettings settings) {
        // The text change is posted to the main thread, because view updates must run there and
        // the event may be delivered on another thread.
        ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
                if (valueView != null) {
                    // Intensity is scaled to a whole percentage (0.735 becomes 74) and formatted
                    // through the imgly_color_filter_value string.
                    String valueText = PESDK.getAppResource().getString(R.string.imgly_color_filter_value,
                            Math.round(settings.getIntensity() * 100));
                    valueView.setText(valueText);
                }
            }
        });
    }
}
