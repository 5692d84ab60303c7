package ly.img.android.sdk.exif;

import android.media.ExifInterface;

/**
 * The EXIF tags the export writes, over {@link ExifInterface}.
 */
public final class Exify {

    private Exify() {
    }

    /**
     * The constant names go into parcels through ExifMode and come back through valueOf, so
     * renaming one breaks reading such parcels.
     */
    public enum TAG {
        /**
         * Image orientation, a SHORT: 1 is normal.
         */
        ORIENTATION(ExifInterface.TAG_ORIENTATION);

        /**
         * The tag name in {@link ExifInterface}.
         */
        public final String exifName;

        TAG(String exifName) {
            this.exifName = exifName;
        }
    }
}
