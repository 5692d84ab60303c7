package ly.img.android.sdk.encoder.jpeg;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;

/**
 * Writes a JPEG from horizontal slices given top to bottom. The slices are collected in one bitmap
 * of the full size, which is encoded at {@link #finish()}.
 */
public class ImglyJpeg {
    private final int width;
    private final int height;
    private final int chunkHeight;
    private final int quality;
    private final OutputStream outputStream;

    /**
     * Created on the first slice, so an encoder that never gets one holds no pixel memory.
     */
    private Bitmap image = null;
    private Canvas canvas = null;
    private int nextTop = 0;
    private boolean finished = false;

    /**
     * @param width        width of the image
     * @param height       height of the image
     * @param chunkHeight  height of every slice; the last one may reach past the image
     * @param quality      JPEG quality, 0 to 100
     * @param outputStream the stream to write to; it is not closed here
     */
    public ImglyJpeg(int width, int height, int chunkHeight, int quality, OutputStream outputStream) {
        this.width = width;
        this.height = height;
        this.chunkHeight = chunkHeight;
        this.quality = quality;
        this.outputStream = outputStream;
    }

    /**
     * The memory the encoder needs, in units of the image's ARGB_8888 size (width * height * 4
     * bytes): the collecting bitmap is one such image.
     */
    public static BigDecimal getMemoryUsageFactor() {
        // Example: a 4000 x 3000 image needs 48,000,000 bytes for the collecting bitmap.
        return BigDecimal.ONE;
    }

    /**
     * Adds the next slice below the ones written so far. Rows reaching past the image are cut off.
     *
     * @param chunk the slice, drawn at its own size
     * @throws IOException if the slice is missing, the image is already full or finished
     */
    public void writeChunk(Bitmap chunk) throws IOException {
        if (finished) {
            throw new IOException("The JPEG is already finished");
        }
        if (chunk == null || chunk.isRecycled()) {
            throw new IOException("The slice at row " + nextTop + " could not be rendered");
        }
        if (nextTop >= height) {
            throw new IOException("More slices than the image height of " + height);
        }
        if (image == null) {
            image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(image);
        }
        canvas.drawBitmap(chunk, 0, nextTop, null);
        // Example: height 1000 and chunkHeight 300 take slices at rows 0, 300, 600 and 900. Rows
        // of the last slice past 999 fall outside the bitmap, and a fifth call fails.
        nextTop += chunkHeight;
    }

    /**
     * Encodes the collected slices to the stream and frees the bitmap.
     *
     * @throws IOException if no slice was written or the encoding fails
     */
    public void finish() throws IOException {
        if (finished) {
            throw new IOException("The JPEG is already finished");
        }
        // Set before any check, so a finish that fails, even for lack of slices, cannot be
        // retried, and later writeChunk calls fail.
        finished = true;
        if (image == null) {
            throw new IOException("No slice was written");
        }
        try {
            if (!image.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)) {
                throw new IOException("JPEG encoding failed");
            }
        } finally {
            // In finally, so the bitmap is freed whether compress succeeds, returns false or
            // throws.
            image.recycle();
            image = null;
            canvas = null;
        }
    }
}
