/*
 * Tracks the image being edited: its source path, size, EXIF rotation, file format and whether it
 * could be decoded. Setting a source path dispatches SOURCE_IMAGE, which starts two background
 * jobs: loadImageInfo reads bounds and rotation once EditorShowState reports ready and then
 * dispatches SOURCE_IMAGE_INFO on the UI thread, and preloadPreviewImage decodes a small preview
 * into a static bitmap and dispatches PREVIEW_IMAGE_READY. A file that fails to decode sets
 * imageBroken once and dispatches IMAGE_IS_BROKEN. Only sourcePath and keepSource are parceled;
 * the rest is recomputed by the loaders.
 */
package ly.img.android.sdk.models.state;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;

import ly.img.android.PESDK;
import ly.img.android.R;
import ly.img.android.sdk.decoder.ImageFileFormat;
import ly.img.android.sdk.decoder.ImageSource;
import ly.img.android.sdk.models.state.manager.OnEvent;
import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.sdk.utils.BitmapFactoryUtils;
import ly.img.android.sdk.utils.ThreadUtils;
import ly.img.android.sdk.utils.UnusedBitmapPool;
import ly.img.sdk.android.events.Events;

/**
 * This Settings hold all loaded information about the image
 */
public class EditorLoadSettings extends Settings<EditorLoadSettings.Event> {
    /**
     * Static, so one preview is shared by every instance and replaced on each source change; read
     * it after PREVIEW_IMAGE_READY.
     */
    private static Bitmap previewBitmap;

    public static final Parcelable.Creator<EditorLoadSettings> CREATOR = new Parcelable.Creator<EditorLoadSettings>() {
        public EditorLoadSettings createFromParcel(Parcel in) {
            return new EditorLoadSettings(in);
        }

        public EditorLoadSettings[] newArray(int size) {
            return new EditorLoadSettings[size];
        }
    };

    @RevertibleField
    private String sourcePath = null;
    private int rotation = 0;
    /**
     * -1 marks the size as not yet known; hasValidSize() stays false until loadImageInfo fills
     * these in.
     */
    private int imageWidth = -1;
    private int imageHeight = -1;
    /**
     * Unrotated decoder dimensions, used by isCropInvalid; imageWidth and imageHeight hold the
     * same values swapped for 90 or 270 degree rotations.
     */
    private int originalWidth = -1;
    private int originalHeight = -1;
    /**
     * Guards loadImageInfo so a second trigger while a load is running does not start another
     * worker.
     */
    private boolean isLoading = false;
    private boolean keepSource = true;
    private boolean imageBroken = false;


    private ImageFileFormat imageFileFormat = null;

    public EditorLoadSettings() {
        super(Event.class);
    }

    /**
     * Reads only sourcePath and keepSource, matching writeToParcel; size, rotation and format stay
     * at their defaults until loadImageInfo runs again.
     */
    protected EditorLoadSettings(Parcel in) {
        super(in);
        sourcePath = in.readString();
        keepSource = in.readByte() != 0;
    }

    public static Bitmap getPreviewBitmap() {
        return previewBitmap;
    }

    /**
     * Rounds the width up to the next multiple of 16 and scales the height by the same factor:
     * width 100 becomes 112 (scale 1.12), so height 75 becomes 84. A width already divisible by 16
     * returns the input untouched; otherwise the input is handed to UnusedBitmapPool and must not
     * be used afterwards.
     */
    private Bitmap scaleToMultipleOf16(Bitmap inputBitmap) {
        int originBitmapWidth = inputBitmap.getWidth();
        if (originBitmapWidth % 16 > 0) {
            int newWidth = originBitmapWidth / 16 * 16 + 16;
            float scale = newWidth / (float) originBitmapWidth;

            int newHeight = Math.round(scale * inputBitmap.getHeight());

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(inputBitmap, newWidth, newHeight, true);

            UnusedBitmapPool.getInstance().put(inputBitmap);

            inputBitmap = scaledBitmap;
        }
        return inputBitmap;
    }

    public EditorLoadSettings setSourcePath(String sourcePath, boolean keepSource) {
        this.keepSource = keepSource;
        this.sourcePath = sourcePath;
        dispatchEvent(Event.SOURCE_IMAGE);
        return this;
    }

    /**
     * A broken image yields false. Otherwise a crop narrower or shorter than 2 pixels, lying
     * wholly right of or below the original image, or ending at or before its left or top edge is
     * invalid; e.g. with originalWidth 4000, left 4000 is invalid.
     */
    public boolean isCropInvalid(Rect cropRect) {
        return !isImageBroken() &&
                (cropRect.width() < 2
                        || cropRect.height() < 2
                        || cropRect.right <= 0
                        || cropRect.bottom <= 0
                        || cropRect.left >= originalWidth
                        || cropRect.top >= originalHeight);
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public ImageFileFormat getImageFileFormat() {
        return imageFileFormat;
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * Same as {@link #getRotation()}.
     */
    public int getImageRotation() {
        return getRotation();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    /**
     * Same as {@link #getImageWidth()}.
     */
    public int getWidth() {
        return getImageWidth();
    }

    /**
     * imageWidth/imageHeight
     *
     * @return the aspect
     */
    public BigDecimal getAspectRatio() {
        // Divides with seven significant digits (DECIMAL32), so 4000 by 3000 gives 1.333333; a
        // zero height throws ArithmeticException, and before loading both sizes are -1, giving 1.
        return new BigDecimal(imageWidth).divide(new BigDecimal(imageHeight), MathContext.DECIMAL32);
    }

    public boolean hasValidSize() {
        return imageWidth > 0 && imageHeight > 0;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    /**
     * Same as {@link #getImageHeight()}.
     */
    public int getHeight() {
        return getImageHeight();
    }

    public boolean isImageBroken() {
        return imageBroken;
    }

    public boolean isKeepSource() {
        return keepSource;
    }

    @OnEvent({Events.EditorLoadSettings_SOURCE_IMAGE,
            Events.EditorShowState_IS_READY})
    protected synchronized void loadImageInfo(EditorShowState editorShowState) {
        // Either event can trigger this, so it proceeds only when a path is set and
        // EditorShowState is ready, whichever arrives last.
        if (sourcePath != null && editorShowState.isReady() && !isLoading) {
            isLoading = true;
            ThreadUtils.runOnWorkerThread(
                    "imageSourcePathLoad",
                    ThreadUtils.PRIORITY.MAX_PRIORITY,
                    new ThreadUtils.WorkerThreadRunnable() {
                        @Override
                        public void run() {

                            BitmapFactory.Options boundsOps = new BitmapFactory.Options();
                            boundsOps.inJustDecodeBounds = true;

                            BitmapFactory.decodeFile(sourcePath, boundsOps);

                            // A file that can't be decoded reports -1 by -1.
                            if (boundsOps.outWidth <= 0 && boundsOps.outHeight <= 0) {
                                if (!imageBroken) {
                                    imageBroken = true;
                                    dispatchEvent(Event.IMAGE_IS_BROKEN);
                                }
                                // Undecodable files get a 1200 by 1200 placeholder size and no
                                // rotation, so the editor still has usable dimensions.
                                boundsOps.outWidth = 1200;
                                boundsOps.outHeight = 1200;
                                rotation = 0;
                            } else {
                                rotation = BitmapFactoryUtils.getImageRotation(sourcePath);
                                File file = new File(sourcePath);
                                try {
                                    FileInputStream inputStream = new FileInputStream(file);
                                    // If the file cannot be opened or read, the error is printed
                                    // and imageFileFormat keeps its previous value.
                                    imageFileFormat = ImageSource.readFormat(inputStream);
                                    inputStream.close();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                            }


                            // For rotation 90, bounds 4000 by 3000 become imageWidth 3000 and
                            // imageHeight 4000, while originalWidth stays 4000.
                            boolean rotated = (rotation % 180 != 0);

                            originalWidth = boundsOps.outWidth;
                            originalHeight = boundsOps.outHeight;
                            imageWidth = rotated ? boundsOps.outHeight : boundsOps.outWidth;
                            imageHeight = rotated ? boundsOps.outWidth : boundsOps.outHeight;

                            // Cleared before the UI dispatch, so a SOURCE_IMAGE_INFO listener that
                            // sets a new source can start a fresh load.
                            isLoading = false;
                            runOnUi(new ThreadUtils.MainThreadRunnable() {
                                @Override
                                public void run() {
                                    dispatchEvent(Event.SOURCE_IMAGE_INFO);
                                }
                            });
                        }
                    });
        }
    }

    @OnEvent(Events.EditorLoadSettings_SOURCE_IMAGE)
    protected synchronized void preloadPreviewImage() {
        ThreadUtils.runOnWorkerThread(
                "PreviewImageLoader",
                ThreadUtils.PRIORITY.MIN_PRIORITY,
                new ThreadUtils.WorkerThreadRunnable() {
                    @Override
                    public void run() {
                        // The preview target is 64 density-independent pixels, e.g. 128 pixels at
                        // density 2.0.
                        int size = (int) (64.0F * PESDK.getAppResource().getDisplayMetrics().density);
                        previewBitmap = BitmapFactoryUtils.decodeFile(sourcePath, size, true);
                        if (previewBitmap == null) {
                            if (!imageBroken) {
                                imageBroken = true;
                                dispatchEvent(Event.IMAGE_IS_BROKEN);
                            }

                            // A failed decode falls back to the bundled broken-file drawable at
                            // the same size, so a preview is still offered.
                            previewBitmap = BitmapFactoryUtils.decodeResource(
                                    PESDK.getAppResource(),
                                    R.drawable.imgly_broken_or_missing_file,
                                    size);
                        }

                        // Checked again because the fallback decode may also return null;
                        // PREVIEW_IMAGE_READY is dispatched either way.
                        if (previewBitmap != null) {
                            previewBitmap = scaleToMultipleOf16(previewBitmap);
                        }

                        dispatchEvent(Event.PREVIEW_IMAGE_READY);

                    }
                });

    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(sourcePath);
        out.writeByte((byte) (keepSource ? 1 : 0));
    }

    public enum Event {
        STATE_REVERTED,
        SOURCE_IMAGE, SOURCE_IMAGE_INFO, PREVIEW_IMAGE_READY,
        IMAGE_IS_BROKEN
    }
}
