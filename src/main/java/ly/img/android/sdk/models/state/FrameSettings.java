/*
 * Tracks which frame decoration is applied to the image, keeping both the frame config object and
 * its numeric id. When the handler attaches, the first frame from ImgLyConfig becomes the
 * selection, and setFrameConfig replaces it. An aspect change in TransformSettings can swap in a
 * frame that suits the new aspect. getFrameScale reads the scale from the chosen frame, or uses
 * the default when the frame supplies none.
 */
package ly.img.android.sdk.models.state;

import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.sdk.models.config.interfaces.AspectConfigInterface;
import ly.img.android.sdk.models.config.interfaces.FrameConfigInterface;
import ly.img.android.sdk.models.state.manager.OnEvent;
import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.sdk.android.events.Events;

/**
 * To save the chose frame
 */
public class FrameSettings extends Settings<FrameSettings.Event> {
    /**
     * Events this class can fire.
     */
    public enum Event {
        STATE_REVERTED,
        FRAME_CONFIG,
        FRAME_SCALE,
        PREVIEW_DIRTY,
    }

    public static final Parcelable.Creator<FrameSettings> CREATOR =
            new Parcelable.Creator<FrameSettings>() {
                @Override
                public FrameSettings createFromParcel(Parcel in) {
                    return new FrameSettings(in);
                }

                @Override
                public FrameSettings[] newArray(int size) {
                    return new FrameSettings[size];
                }
            };

    @RevertibleField
    private FrameConfigInterface frameConfig = null;
    @RevertibleField
    private int frameConfigId = -1;
    /**
     * Used by getFrameScale when no frame is set or the frame reports no scale of its own; 1/5
     * makes that scale 0.2.
     */
    @RevertibleField
    private float defaultScale = 1f / 5f;

    public FrameSettings() {
        super(Event.class);
    }


    /**
     * Reads in the same order that writeToParcel writes: super state, frame config, then id.
     */
    protected FrameSettings(Parcel in) {
        super(in);
        frameConfig = in.readParcelable(FrameConfigInterface.class.getClassLoader());
        frameConfigId = in.readInt();
    }

    /**
     * The config must be non-null, because its id is read right away and stored alongside it.
     */
    public FrameSettings setFrameConfig(FrameConfigInterface frameConfig) {
        this.frameConfig = frameConfig;
        this.frameConfigId = frameConfig.getId();
        notifyPropertyChanged(Event.FRAME_CONFIG);
        return this;
    }

    public void invalidatePreview() {
        invalidate();
        notifyPropertyChanged(Event.PREVIEW_DIRTY);
    }

    /**
     * Set default scale if the selected frame have no frame scale
     *
     * @param defaultScale The default scale
     */
    public void setDefaultScale(float defaultScale) {
        this.defaultScale = defaultScale;
        notifyPropertyChanged(Event.FRAME_SCALE);
    }

    /**
     * Replaces any earlier selection with the first configured frame. An empty frame list makes
     * get(0) throw IndexOutOfBoundsException.
     */
    @Override
    protected void attachHandler(StateHandler handler) {
        super.attachHandler(handler);
        ImgLyConfig config = getStateModel(ImgLyConfig.class);
        // init this with the first frame
        this.frameConfig = config.getFrameConfigs().get(0);
        this.frameConfigId = frameConfig.getId();
    }

    public FrameConfigInterface getFrameConfig() {
        return frameConfig;
    }

    public float getFrameScale() {
        if (frameConfig == null || !frameConfig.hasFrameScale()) {
            return defaultScale;
        }
        return frameConfig.getFrameScale();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Equal frame ids give equal hashes, whatever the rest of the state.
     */
    @Override
    public int hashCode() {
        return frameConfigId;
    }

    @OnEvent(Events.TransformSettings_ASPECT)
    @SuppressWarnings("unused")
    protected void onAspectInvalidate(TransformSettings transformSettings, ImgLyConfig config) {
        final AspectConfigInterface aspect = transformSettings.getAspectConfig();

        // && binds tighter than ||, so a new frame is picked when none is set, or when the current
        // one is neither aspect independent nor matching the new aspect. A matching or aspect
        // independent frame is kept.
        if (frameConfig == null || !frameConfig.isAspectIndependent() && !frameConfig.isMatchingAspect(transformSettings.getAspectConfig())) {
            // The first configured frame is used when no frame with the same id matches the
            // aspect or is a fallback.
            FrameConfigInterface choseFrame = null;

            // Search order: a frame with the remembered id that matches the aspect, then a frame
            // with that id marked as fallback, then the first configured frame. For example, id 3
            // with one 1:1 entry and one fallback entry picks the 1:1 entry under a square aspect
            // and the fallback otherwise.
            for (FrameConfigInterface frame : config.getFrameConfigs()) {
                if (frame.getId() == frameConfigId && frame.isMatchingAspect(aspect)) {
                    choseFrame = frame;
                    break;
                }
            }
            if (choseFrame == null) {
                for (FrameConfigInterface frame : config.getFrameConfigs()) {
                    if (frame.getId() == frameConfigId && frame.isFallback()) {
                        choseFrame = frame;
                        break;
                    }
                }
            }
            if (choseFrame == null) {
                choseFrame = config.getFrameConfigs().get(0);
            }

            // Only frameConfig changes here. frameConfigId keeps the id set by setFrameConfig or
            // attachHandler, so later aspect changes search for that same id again.
            frameConfig = choseFrame;
            notifyPropertyChanged(Event.FRAME_CONFIG);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(frameConfig, flags);
        dest.writeInt(frameConfigId);
    }

}
