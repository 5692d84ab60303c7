package ly.img.android.sdk.exif.modes;

import android.media.ExifInterface;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import ly.img.android.sdk.exif.Exify;

/**
 * Decides which EXIF data of the source goes into the exported file. Tags set through
 * {@link #setTag(Exify.TAG, Short)} are written in any mode and win over copied ones.
 */
public abstract class ExifMode implements Parcelable {
    /**
     * EnumMap iterates in enum order, so tags are written and parceled in a fixed order.
     */
    private final EnumMap<Exify.TAG, Short> tags = new EnumMap<>(Exify.TAG.class);

    protected ExifMode() {
    }

    protected ExifMode(Parcel in) {
        // Must read in the order writeToParcel writes: the count, then a name and a value for each
        // tag.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            Exify.TAG tag = Exify.TAG.valueOf(in.readString());
            // Values travel as int. The cast back restores the short, so -1 stays -1.
            tags.put(tag, (short) in.readInt());
        }
    }

    /**
     * @param tag   the tag to write
     * @param value its value; null removes it again
     */
    public synchronized void setTag(Exify.TAG tag, Short value) {
        // Synchronized with writeTags and writeToParcel, so they never see the map mid-change.
        if (value != null) {
            tags.put(tag, value);
        } else {
            tags.remove(tag);
        }
    }

    /**
     * Writes the EXIF data of this mode into the output file.
     *
     * @param sourcePath the file the image was loaded from
     * @param outputPath the exported JPEG
     * @throws IOException if a file cannot be read or written
     */
    public abstract void save(String sourcePath, String outputPath) throws IOException;

    /**
     * Puts the tags set through {@link #setTag(Exify.TAG, Short)} into exif.
     */
    protected synchronized void writeTags(ExifInterface exif) {
        for (Map.Entry<Exify.TAG, Short> entry : tags.entrySet()) {
            // Written as decimal text, so orientation 6 becomes "6".
            exif.setAttribute(entry.getKey().exifName, entry.getValue().toString());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(tags.size());
        for (Map.Entry<Exify.TAG, Short> entry : tags.entrySet()) {
            dest.writeString(entry.getKey().name());
            dest.writeInt(entry.getValue());
        }
    }
}
