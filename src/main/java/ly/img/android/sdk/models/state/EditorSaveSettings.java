/*
 * Holds the export options: JPEG quality and whether it is fixed, a save policy, an EXIF mode
 * (copy-nothing by default) and the output location. getOutputPath builds and caches a
 * time-stamped JPEG path from the directory and prefix, and changing either clears it and
 * dispatches OUTPUT_PATH. getSavePolicy reads EditorLoadSettings and, when the source is to be
 * kept, switches the stored policy to its keep-source form. All fields round-trip through a Parcel
 * in one shared order.
 */
package ly.img.android.sdk.models.state;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

import ly.img.android.sdk.exif.modes.ExifMode;
import ly.img.android.sdk.exif.modes.ExifModeCopyNothing;
import ly.img.android.sdk.models.constant.Directory;
import ly.img.android.sdk.models.state.manager.Settings;

/**
 * This state store all informations for saving
 */
public class EditorSaveSettings extends Settings<EditorSaveSettings.Event> {
    public static final Parcelable.Creator<EditorSaveSettings> CREATOR = new Parcelable.Creator<EditorSaveSettings>() {
        public EditorSaveSettings createFromParcel(Parcel in) {
            return new EditorSaveSettings(in);
        }

        public EditorSaveSettings[] newArray(int size) {
            return new EditorSaveSettings[size];
        }
    };
    private int jpegQuality = 80;
    private SavePolicy savePolicy = SavePolicy.RETURN_ALWAYS_ONLY_OUTPUT;
    private String outputDirectory = null;
    private String outputFilePrefix = null;
    private String outputPath = null;
    private boolean fixedQuality = false;
    private ExifMode exifMode = null;

    public EditorSaveSettings() {
        super(Event.class);
        this.exifMode = new ExifModeCopyNothing();
    }

    protected EditorSaveSettings(Parcel in) {
        super(in);
        jpegQuality = in.readInt();
        int index = in.readInt();
        // -1 stands for a null policy; any other value is taken as an ordinal, so reordering the
        // SavePolicy constants changes what earlier parcels decode to.
        savePolicy = index == -1 ? null : SavePolicy.values()[index];
        outputDirectory = in.readString();
        outputFilePrefix = in.readString();
        outputPath = in.readString();
        // The class loader of ExifMode is passed so the concrete mode written by writeParcelable
        // can be rebuilt.
        exifMode = in.readParcelable(ExifMode.class.getClassLoader());
        fixedQuality = in.readByte() != 0;
    }

    public String getOutputPath() {

        if (outputPath == null) {

            // When isFrozen() reports true and no path is cached, this throws instead of building
            // one, so the path must be resolved beforehand.
            if (isFrozen()) {
                throw new RuntimeException("Frozen settings has no output file path. Please contact the PhotoEditorSDK Support.");
            }

            String outputDirectory = this.outputDirectory == null ?
                    Environment.getExternalStoragePublicDirectory(Directory.DEFAULT_DIR.type).getAbsolutePath()
                    : this.outputDirectory;
            String outputFilePrefix = this.outputFilePrefix == null ? "img_" : this.outputFilePrefix;


            File outputDir = new File(outputDirectory);
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }

            // E.g. prefix "img_" at millisecond 1000 gives <dir>/img_1000.jpg; the value is kept,
            // so later calls return the same name until a setter clears it.
            outputPath = outputDir.getAbsolutePath() + "/"
                    + outputFilePrefix + System.currentTimeMillis() + ".jpg";
        } else {
            // From /a/b/img_1.jpg this takes img_1.jpg and derives /a/b, recreating that directory
            // if it was removed.
            String file = outputPath.substring(outputPath.lastIndexOf("/") + 1);
            File dir = new File(outputPath.substring(0, outputPath.length() - file.length() - 1));
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }

        return outputPath;
    }

    public EditorSaveSettings setJpegQuality(int jpegQuality, boolean fixed) {
        this.jpegQuality = jpegQuality;
        this.fixedQuality = fixed;
        dispatchEvent(Event.JPEG_QUALITY);
        return this;
    }

    public EditorSaveSettings setFilePrefix(String filePrefix) {
        this.outputFilePrefix = filePrefix;

        outputPath = null;
        dispatchEvent(Event.OUTPUT_PATH);

        return this;
    }

    /**
     * @param outputDirectory The public environment directory.
     * @param appDirectory    The sub directory inside the output directory.
     */
    public EditorSaveSettings setOutputPath(Directory.EnvironmentDir outputDirectory, String appDirectory) {
        File f = new File(Environment.getExternalStoragePublicDirectory(outputDirectory.type), appDirectory);

        outputPath = null;
        this.outputDirectory = f.getAbsolutePath();
        dispatchEvent(Event.OUTPUT_PATH);

        return this;
    }

    /**
     * @param savePolicy The {@link SavePolicy}
     * @return this settings
     */
    public EditorSaveSettings setSavePolicy(SavePolicy savePolicy) {
        // Unlike the other setters, this dispatches no event.
        this.savePolicy = savePolicy;
        return this;
    }

    public ExifMode getExifMode() {
        return exifMode;
    }

    public int getJpegQuality() {
        return jpegQuality;
    }

    public boolean isFixedQuality() {
        return fixedQuality;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public SavePolicy getSavePolicy() {

        // The change is written back into the field, so it persists after this call; the two
        // KEEP_SOURCE policies pass through unchanged.
        if (getStateModel(EditorLoadSettings.class).isKeepSource()) {
            switch (savePolicy) {
                case RETURN_ALWAYS_ONLY_OUTPUT:
                    savePolicy = SavePolicy.KEEP_SOURCE_AND_CREATE_ALWAYS_OUTPUT;
                    break;
                case RETURN_SOURCE_OR_CREATE_OUTPUT_IF_NECESSARY:
                    savePolicy = SavePolicy.KEEP_SOURCE_AND_CREATE_OUTPUT_IF_NECESSARY;
                    break;
            }
        }
        return savePolicy;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order here must match the parcel constructor; fixedQuality goes last as a byte, 1
        // for true.
        super.writeToParcel(out, flags);
        out.writeInt(jpegQuality);
        out.writeInt(savePolicy == null ? -1 : savePolicy.ordinal());
        out.writeString(outputDirectory);
        out.writeString(outputFilePrefix);
        out.writeString(outputPath);
        out.writeParcelable(exifMode, flags);
        out.writeByte((byte) (fixedQuality ? 1 : 0));
    }

    public enum Event {
        OUTPUT_PATH, JPEG_QUALITY, CHANGE_SIZE
    }

    public static enum SavePolicy {
        RETURN_ALWAYS_ONLY_OUTPUT,
        RETURN_SOURCE_OR_CREATE_OUTPUT_IF_NECESSARY,
        KEEP_SOURCE_AND_CREATE_ALWAYS_OUTPUT,
        KEEP_SOURCE_AND_CREATE_OUTPUT_IF_NECESSARY
    }
}
