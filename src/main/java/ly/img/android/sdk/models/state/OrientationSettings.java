/*
 * Holds the image orientation as a rotation value and two flip flags. All three are marked for
 * revert and are carried through a Parcel in a fixed order.
 */
package ly.img.android.sdk.models.state;

import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.sdk.models.state.manager.Settings;

/**
 * Stores the image orientation as flip or rotation
 * <p>
 * Fires Events from {@link OrientationSettings.Event}
 */
public class OrientationSettings extends Settings<OrientationSettings.Event> {
    /**
     * Events this class can fire.
     */
    public enum Event {
        STATE_REVERTED,
        ROTATION,
        ROTATION_CW,
        ROTATION_CCW,
        FLIP_VERTICAL,
        FLIP_HORIZONTAL,
        PREVIEW_DIRTY,
    }

    public static final Parcelable.Creator<OrientationSettings> CREATOR =
            new Parcelable.Creator<OrientationSettings>() {
                @Override
                public OrientationSettings createFromParcel(Parcel in) {
                    return new OrientationSettings(in);
                }

                @Override
                public OrientationSettings[] newArray(int size) {
                    return new OrientationSettings[size];
                }
            };


    /**
     * Stored as a plain int with no range check in this class; the Parcel constructor restores it
     * unchanged.
     */
    @Settings.RevertibleField
    private int rotation = 0;
    @Settings.RevertibleField
    private boolean flipVertical = false;
    @Settings.RevertibleField
    private boolean flipHorizontal = false;


    public OrientationSettings() {
        super(Event.class);
    }


    protected OrientationSettings(Parcel in) {
        super(in);
        rotation = in.readInt();
        // Booleans travel as single bytes, written as 1 or 0 and read back as true for any
        // non-zero byte. The read order must stay rotation, vertical flip, horizontal flip, as in
        // writeToParcel.
        flipVertical = in.readByte() != 0;
        flipHorizontal = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(rotation);
        dest.writeByte((byte) (flipVertical ? 1 : 0));
        dest.writeByte((byte) (flipHorizontal ? 1 : 0));
    }
}
