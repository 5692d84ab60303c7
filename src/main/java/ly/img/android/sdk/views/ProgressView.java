/*
 * Shows a spinner with export progress text, driven by ProgressState events from the StateHandler
 * found in the context. The start event shows the view with an unknown-progress text. Progress
 * events replace that text with a percentage, and the finish event hides the view. View changes go
 * through ThreadUtils.runOnMainThread.
 */
package ly.img.android.sdk.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import ly.img.android.R;
import ly.img.android.sdk.models.state.ProgressState;
import ly.img.android.sdk.models.state.manager.OnEvent;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.utils.ThreadUtils;
import ly.img.android.sdk.views.abstracts.ImgLyUIRelativeContainer;
import ly.img.sdk.android.events.Events;

public class ProgressView extends ImgLyUIRelativeContainer {

    private Resources resources;
    private TextView progressText;

    public ProgressView(Context context) {
        this(context, null, 0);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        resources = getResources();
        View view = inflate(getContext(), R.layout.imgly_popup_activity_spinner, this);
        progressText = view.findViewById(R.id.progress);

        // Registers in the constructor, so events reach the view as soon as it is built.
        bindStateHandler();
    }

    protected void bindStateHandler() {
        try {
            if (!isInEditMode()) {
                // Skipped in the layout editor; a context without a state handler makes
                // construction throw a RuntimeException.
                StateHandler stateHandler = StateHandler.findInContext(getContext());
                stateHandler.registerEventListener(this);
            }
        } catch (StateHandler.StateHandlerNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @OnEvent(Events.ProgressState_EXPORT_PROGRESS)
    protected void onExportProgressChanged(ProgressState progressState) {
        if (progressState.isExporting()) {
            // Cuts the value to one decimal: progress 0.4567 gives 456 / 10 = 45.6, shown as
            // "45.6%".
            final String percent = ((int) (progressState.getProgress() * 1000f)) / 10f + "%";

            // The text is built on the calling thread; only setText runs on the main thread.
            final String text = resources.getString(R.string.imgly_photo_editor_export_progress, percent);
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    progressText.setText(text);
                }
            });
        }
    }

    @OnEvent({
            Events.ProgressState_EXPORT_START,
            Events.ProgressState_EXPORT_FINISH
    })
    protected void onExportStateChanged(final ProgressState progressState) {
        // Read now, so the main-thread task uses the state as it was when the event came in.
        final boolean isExporting = progressState.isExporting();

        ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
                if (isExporting) {
                    progressText.setText(R.string.imgly_photo_editor_export_progress_unknown);
                    setVisibility(VISIBLE);
                } else {
                    setVisibility(GONE);
                }
            }
        });

    }

}
