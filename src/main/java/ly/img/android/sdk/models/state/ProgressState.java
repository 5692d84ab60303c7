package ly.img.android.sdk.models.state;

import java.util.concurrent.atomic.AtomicBoolean;

import ly.img.android.sdk.models.state.manager.StateObservable;
import ly.img.android.sdk.utils.LevelProgress;

/**
 * State class to keep the export progress state.
 * <p>
 * This fires event from {@link Event}
 */
public class ProgressState extends StateObservable<ProgressState.Event> {
    /**
     * Events this class can fire.
     */
    public enum Event {
        PREVIEW_BUSY,
        PREVIEW_IDLE,
        EXPORT_START,
        EXPORT_FINISH,
        EXPORT_PROGRESS,
    }

    private AtomicBoolean exporting = new AtomicBoolean(false);
    private AtomicBoolean previewBusy = new AtomicBoolean(false);
    private LevelProgress progress = new LevelProgress();

    public ProgressState() {
        super(Event.class);
    }

    /**
     * Notify that a export job is in progress
     */
    public void startExport() {
        // compareAndSet makes only the first of several concurrent calls fire EXPORT_START. Calls
        // made while an export is running are ignored.
        if (exporting.compareAndSet(false, true)) {
            notifyPropertyChanged(Event.EXPORT_START);
        }
    }

    /**
     * Notify the current status of the progress
     * This fires {@link Event#EXPORT_PROGRESS}
     *
     * @param operation state set
     * @param max       levels
     * @param level     step
     */
    public void updateProgress(int operation, int max, int level) {
        // Fires even when no export is running.
        progress.setProgress(operation, max, level);
        notifyPropertyChanged(Event.EXPORT_PROGRESS);
    }

    /**
     * Notify that a export job has finished
     */
    public synchronized void finishExport() {
        // Only the call that ends a running export fires EXPORT_FINISH. The event fires before the
        // reset, so listeners still read the final progress.
        if (exporting.compareAndSet(true, false)) {
            notifyPropertyChanged(Event.EXPORT_FINISH);
            progress.reset();
        }
    }

    /**
     * @return Indicate that the export is currently in progress
     */
    public boolean isExporting() {
        return exporting.get();
    }

    public float getProgress() {
        return progress.getProgress();
    }
}
