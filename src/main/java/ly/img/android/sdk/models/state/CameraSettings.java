/*
 * Holds where camera photos are written: an optional directory and file-name prefix, from which
 * getOutputPath() builds and caches a full JPEG path on its first call. Setting a new prefix or
 * directory clears the cached path and dispatches OUTPUT_PATH, so the next getOutputPath() builds
 * a fresh, newly time-stamped name. All four string fields travel through a Parcel in one fixed
 * order, shared by the parcel constructor and writeToParcel.
 */
package ly.img.android.sdk.models.state;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

import ly.img.android.sdk.models.constant.Directory;
import ly.img.android.sdk.models.state.manager.Settings;

public class CameraSettings extends Settings<CameraSettings.Event> {

    public static final Parcelable.Creator<CameraSettings> CREATOR = new Parcelable.Creator<CameraSettings>() {
        public CameraSettings createFromParcel(Parcel in) {
            return new CameraSettings(in);
        }

        public CameraSettings[] newArray(int size) {
            return new CameraSettings[size];
        }
    };
    private String directory = null;
    private String filePrefix = null;
    private String outputPath = null;
    private String cameraRollIntent = null;

    public CameraSettings() {
        super(Event.class);
    }

    /**
     * Reads the strings in exactly the order writeToParcel writes them; any mismatch would shift
     * values into the wrong fields.
     */
    protected CameraSettings(Parcel in) {
        super(in);
        directory = in.readString();
        filePrefix = in.readString();
        outputPath = in.readString();
        cameraRollIntent = in.readString();
    }

    public String getOutputPath() {

        // A null path is built from the directory (or the default public directory) and the prefix
        // (or "img_"); e.g. prefix "img_" at millisecond 1000 gives .../img_1000.jpg. The result
        // is kept, so later calls return the same name.
        if (outputPath == null) {
            // undefined outputPath so create one
            String dir = directory == null ? Environment
                    .getExternalStoragePublicDirectory(Directory.DEFAULT_DIR.type)
                    .getAbsolutePath() : directory;
            String prefix = filePrefix == null ? "img_" : filePrefix;

            File file = new File(dir);
            if (!file.exists()) {
                file.mkdirs();
            }

            outputPath = file.getAbsolutePath() + "/" + prefix + System.currentTimeMillis() + ".jpg";

        } else {
            // For a stored path such as /a/b/img_1.jpg this takes img_1.jpg, and the next line
            // strips it plus the slash to get /a/b, which is created if absent.
            String file = outputPath.substring(outputPath.lastIndexOf("/") + 1);
            File dir = new File(outputPath.substring(0, outputPath.length() - file.length() - 1));
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }

        return outputPath;
    }

    public CameraSettings setFilePrefix(String filePrefix) {
        this.filePrefix = filePrefix;

        outputPath = null;
        dispatchEvent(Event.OUTPUT_PATH);

        return this;
    }

    /**
     * @param outputDirectory The public environment directory.
     * @param appDirectory    The sub directory inside the output directory.
     */
    public CameraSettings setOutputPath(Directory.EnvironmentDir outputDirectory, String appDirectory) {
        File f = new File(Environment.getExternalStoragePublicDirectory(outputDirectory.type), appDirectory);

        outputPath = null;
        directory = f.getAbsolutePath();
        dispatchEvent(Event.OUTPUT_PATH);

        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(directory);
        out.writeString(filePrefix);
        out.writeString(outputPath);
        out.writeString(cameraRollIntent);
    }

    public enum Event {
        OUTPUT_PATH, CAMERA_ROLL_INTENT
    }
}
