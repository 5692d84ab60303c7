package ly.img.android.sdk.models.constant;

import android.os.Environment;

/**
 * Public storage directories output files can be written to.
 */
public class Directory {

    /**
     * The directory used when no output directory is set.
     */
    public static final EnvironmentDir DEFAULT_DIR = EnvironmentDir.DCIM;

    /**
     * A public directory of the external storage, see {@link Environment}.
     */
    public enum EnvironmentDir {
        /**
         * Each constant carries the platform's directory name; DEFAULT_DIR picks one of them for
         * callers that set no directory.
         */
        DCIM(Environment.DIRECTORY_DCIM),
        PICTURES(Environment.DIRECTORY_PICTURES);

        /**
         * The type passed to {@link Environment#getExternalStoragePublicDirectory(String)}.
         */
        public final String type;

        EnvironmentDir(String type) {
            this.type = type;
        }
    }
}
