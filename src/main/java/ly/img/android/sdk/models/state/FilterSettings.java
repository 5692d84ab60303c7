package ly.img.android.sdk.models.state;

import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.sdk.filter.NoneImageFilter;
import ly.img.android.sdk.models.config.interfaces.ImageFilterInterface;
import ly.img.android.sdk.models.state.manager.Settings;

/**
 * State class to keep the needed data for a image filter
 */
public class FilterSettings extends Settings<FilterSettings.Event> {
    /**
     * Events this class can fire.
     */
    public enum Event {
        STATE_REVERTED,
        FILTER,
        INTENSITY,
        PREVIEW_DIRTY,
    }

    /**
     * Rebuilds instances through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<FilterSettings> CREATOR =
            new Parcelable.Creator<FilterSettings>() {
                @Override
                public FilterSettings createFromParcel(Parcel in) {
                    return new FilterSettings(in);
                }

                @Override
                public FilterSettings[] newArray(int size) {
                    return new FilterSettings[size];
                }
            };

    @RevertibleField
    private ImageFilterInterface filter = new NoneImageFilter();
    @RevertibleField
    private float intensity = 1f;

    public FilterSettings() {
        super(Event.class);
    }


    protected FilterSettings(Parcel in) {
        super(in);
        // The read order must match writeToParcel: the super state, then the filter, then the
        // intensity.
        filter = in.readParcelable(ImageFilterInterface.class.getClassLoader());
        intensity = in.readFloat();
    }

    /**
     * Notifies that the preview has changed and has to be redrawn.
     */
    public void invalidatePreview() {
        invalidate();
        notifyPropertyChanged(Event.PREVIEW_DIRTY);
    }

    /**
     * Change image intensity 0 = 0% and 1 = 100 %.
     *
     * @param intensity value from 0-1
     */
    public void setIntensity(float intensity) {
        // Clamps the value to 0..1. For example, 1.4 becomes 1 and -0.2 becomes 0. NaN fails the >
        // 0 test, so it becomes 0.
        if (intensity > 0) {
            intensity = intensity < 1 ? intensity : 1;
        } else {
            intensity = 0;
        }
        this.intensity = intensity;
        notifyPropertyChanged(Event.INTENSITY);
    }

    /**
     * Changes the Filter {@link ImageFilterInterface}
     * for the Image
     *
     * @param filter ImageFilterInterface
     */
    public void setFilter(ImageFilterInterface filter) {
        this.filter = filter;
        notifyPropertyChanged(Event.FILTER);
    }


    /**
     * Returns the current Filter
     * set with {@link #setFilter(ImageFilterInterface)}
     *
     * @return ImageFilterInterface
     */
    public ImageFilterInterface getFilter() {
        return filter;
    }

    public float getIntensity() {
        return intensity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(filter, flags);
        dest.writeFloat(intensity);
    }

}
