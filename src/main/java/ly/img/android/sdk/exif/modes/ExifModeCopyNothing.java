package ly.img.android.sdk.exif.modes;

import android.media.ExifInterface;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

/**
 * Copies no tag of the source: the output gets only the tags set on this mode.
 */
public class ExifModeCopyNothing extends ExifMode {

    /**
     * Each subclass needs its own CREATOR, so unparceling yields this type rather than the base.
     */
    public static final Parcelable.Creator<ExifModeCopyNothing> CREATOR = new Parcelable.Creator<ExifModeCopyNothing>() {
        @Override
        public ExifModeCopyNothing createFromParcel(Parcel in) {
            return new ExifModeCopyNothing(in);
        }

        @Override
        public ExifModeCopyNothing[] newArray(int size) {
            return new ExifModeCopyNothing[size];
        }
    };

    public ExifModeCopyNothing() {
        super();
    }

    protected ExifModeCopyNothing(Parcel in) {
        super(in);
    }

    /**
     * The source is not read.
     */
    @Override
    public void save(String sourcePath, String outputPath) throws IOException {
        // Opens the output, not the source. Tags already in the output stay unless set on this
        // mode.
        ExifInterface exif = new ExifInterface(outputPath);
        writeTags(exif);
        // saveAttributes rewrites the output file with the changed tags.
        exif.saveAttributes();
    }
}
