/*
 * Writes the finished image to the output path as JPEG. It either encodes in one piece with
 * Bitmap.compress or streams horizontal slices through ImglyJpeg, sized so that one slice fits
 * into a quarter of the available memory. Each slice request is retried up to five times with a
 * one-second pause. Afterwards it writes EXIF from the source file with normal orientation and
 * calls PESDK.saveEdit. The result is empty on success, null on an IOException, and the stream is
 * closed in every case.
 */
package ly.img.android.sdk.operator;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.ExifInterface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.MalformedURLException;

import ly.img.android.PESDK;
import ly.img.android.sdk.encoder.jpeg.ImglyJpeg;
import ly.img.android.sdk.exif.Exify;
import ly.img.android.sdk.exif.modes.ExifMode;
import ly.img.android.sdk.models.chunk.RequestI;
import ly.img.android.sdk.models.chunk.RequestResultI;
import ly.img.android.sdk.models.chunk.ResultRegionI;
import ly.img.android.sdk.models.chunk.SourceRequestAnswerI;
import ly.img.android.sdk.models.state.EditorLoadSettings;
import ly.img.android.sdk.models.state.EditorSaveSettings;
import ly.img.android.ui.utilities.MemoryUtility;

public class ImageSaveOperation extends Operation<EditorSaveSettings> {

    public ImageSaveOperation() {
        super(EditorSaveSettings.class);
    }

    @Override
    protected BigDecimal getCost(Operator operator, EditorSaveSettings saveSettings) {
        // Encoding cost: a base of 1.5 plus the factor ImglyJpeg reports.
        return new BigDecimal("1.5").add(ImglyJpeg.getMemoryUsageFactor());
    }

    @Override
    public boolean isActive(EditorSaveSettings saveSettings) {
        return true;
    }

    protected Priority getPriority() {
        return Priority.SHOW;
    }

    @Override
    protected String getId() {
        return getClass().getName();
    }

    static private int saveCount = 0;

    @Override
    public Rect computeRect(Operator operator, float scale) {
        return getRect(operator, scale);
    }

    @Override
    public synchronized RequestResultI computeResult(Operator operator, EditorSaveSettings saveSettings, ResultRegionI totalRegion) {
        OutputStream stream = null;

        RequestResultI totalResult = totalRegion.createResult();

        RequestI request = totalRegion.createRequest();
        Rect totalBounds = getRect(operator, 1);

        // Images under 32 px on either side return the empty result without writing a file.
        if (totalBounds.height() < 32 || totalBounds.width() < 32) {
            return totalResult;
        }

        request.setInSampleSize(1);

        // Split the image into slices so that a slice fits into a quarter of the available memory
        long memorySize = MemoryUtility.getAvailableMemory() / 4;
        // Estimated bytes: four per pixel, times the pipeline's summed cost factor.
        BigDecimal ramNeeded = new BigDecimal(totalBounds.width()).multiply(new BigDecimal(totalBounds.height())).multiply(sumDecimal(operator)).multiply(new BigDecimal(4));

        // For 4000x3000 with a factor of 5, ramNeeded is 240,000,000; against 100,000,000 bytes
        // that gives 2.4, which truncates to 2 slices. The result is never below 1.
        int chunkSlice = ramNeeded.divide(new BigDecimal(memorySize), mathContext).max(new BigDecimal("1")).intValue();

        try {
            File file = new File(saveSettings.getOutputPath());

            int chunkHeight = totalBounds.height() / chunkSlice;
            // Force chunk width and height to be divisible by 8
            int chunkWidth = totalBounds.width() / 8 * 8;
            chunkHeight = (chunkHeight + 7) / 8 * 8;

            stream = new BufferedOutputStream(new FileOutputStream(file));

            // Slicing is used when a fixed quality is asked for or the image needs more than one
            // slice.
            if (saveSettings.isFixedQuality() || chunkSlice > 1) {

                ImglyJpeg imglyJpeg = new ImglyJpeg(chunkWidth, totalBounds.height(), chunkHeight, saveSettings.getJpegQuality(), stream);

                int slice = 0;
                // For a height of 3000 and slices of 1504, y takes 0 and 1504, and the second rect
                // ends at 3008.
                for (int y = totalBounds.top; y < totalBounds.bottom; y += chunkHeight) {
                    reportProgress(operator, 0, chunkSlice, slice++);

                    request.setRect(new Rect(totalBounds.left, y, totalBounds.left + chunkWidth, y + chunkHeight));
                    SourceRequestAnswerI result;

                    // Up to five extra attempts, each after a garbage collection and a one-second
                    // sleep.
                    int retry = 5;

                    System.gc();
                    result = requestAnswer(operator, request);

                    // Retry while the chunk could not be rendered, e.g. because of low memory
                    while((result == null || result.getBitmap() == null) && retry > 0){
                        System.gc();
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                        result = requestAnswer(operator, request);
                        retry -= 1;
                    }
                    System.gc();

                    // A slice still missing after the retries fails the save with an IOException.
                    imglyJpeg.writeChunk(result == null ? null : result.getBitmap());
                    System.gc();
                }
                imglyJpeg.finish();
                reportProgress(operator, 0, 1, 1);
            } else {

                reportProgress(operator, 0, 1, 0);
                // One request covers the whole image and is compressed directly into the stream.
                request.setRect(totalBounds);
                requestAnswer(operator, request).getBitmap().compress(Bitmap.CompressFormat.JPEG, saveSettings.getJpegQuality(), stream);
                reportProgress(operator, 0, 1, 1);
            }

            // Flushes the buffer so the file holds all image bytes before EXIF is written into it.
            stream.flush();

            ExifMode exifMode = saveSettings.getExifMode();
            // Orientation is set to normal because the load stage already rotates the pixels.
            exifMode.setTag(Exify.TAG.ORIENTATION, Short.valueOf((short) ExifInterface.ORIENTATION_NORMAL));
            exifMode.save(operator.getState(EditorLoadSettings.class).getSourcePath(), file.getAbsolutePath());
            PESDK.saveEdit();

        } catch (MalformedURLException e) {
            e.printStackTrace();
            // On failure the caller gets null instead of the empty result.
            totalResult = null;
        } catch (IOException e) {
            e.printStackTrace();
            totalResult = null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return totalResult;
    }
}
