/*
 * Captures a bitmap's dimensions, pixel config and byte size at creation through create(Bitmap);
 * the constructor keeps no reference to the bitmap itself.
 */
package ly.img.android.sdk.decoder;

import android.graphics.Bitmap;
import android.os.MemoryFile;

import ly.img.android.sdk.models.ImageSize;

/**
 * Holds the size and config of a bitmap.
 */
public class MemoryFileBitmap {
    private final ImageSize size;
    private final Bitmap.Config bitmapConfig;
    private final int bitmapBytes;
    private MemoryFile file = null;

    private MemoryFileBitmap(Bitmap bitmap) {
        size = new ImageSize(bitmap.getWidth(), bitmap.getHeight());
        // Total pixel bytes as rows × bytes per row, e.g. 100 rows of 400 bytes give 40000.
        bitmapBytes = bitmap.getHeight() * bitmap.getRowBytes();
        bitmapConfig = bitmap.getConfig();
    }

    public static MemoryFileBitmap create(Bitmap bitmap) {
        return new MemoryFileBitmap(bitmap);
    }

    public Bitmap getBitmap(Bitmap reuse) {
        return null;
    }

    public Bitmap.Config getBitmapConfig() {
        return bitmapConfig;
    }

    public ImageSize getSize() {
        return size;
    }
}
