package ly.img.android.sdk.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.TypedValue;

import java.io.IOException;
import java.io.InputStream;

import ly.img.android.PESDK;

/**
 * Decoding helpers around {@link BitmapFactory}: bounds-only size reads, decodes sampled down to a
 * wanted size, and the EXIF rotation of a file.
 */
public class BitmapFactoryUtils {

    /**
     * A 1x1 transparent, mutable bitmap that stands in where a decode gave nothing.
     */
    public static Bitmap EMPTY_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    /**
     * Decodes a resource at its own size (density scaling of the resource folder applies).
     *
     * @return the bitmap, or null if it can't be decoded
     */
    public static Bitmap decodeResource(Resources resources, int resId) {
        return BitmapFactory.decodeResource(resources, resId);
    }

    /**
     * Decodes a resource so that its shorter side is {@code minSize} pixels. Images that are
     * already smaller are not scaled up.
     *
     * @return the bitmap, or null if it can't be decoded
     */
    public static Bitmap decodeResource(Resources resources, int resId, int minSize) {
        // Raw pixel size. The inScaled false below keeps the decode on the same scale as the
        // sample size.
        int[] size = decodeSize(resources, resId);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        // Example: 4000x3000 with minSize 700 samples by 4 to 1000x750, then is scaled to 933x700.
        options.inSampleSize = calculateSampleSize(size, minSize);
        return scaleToMinSize(BitmapFactory.decodeResource(resources, resId, options), minSize);
    }

    /**
     * Decodes a resource scaled to exactly {@code width} x {@code height} pixels.
     *
     * @return the bitmap, or null if it can't be decoded
     */
    public static Bitmap decodeResource(Resources resources, int resId, int width, int height) {
        int[] size = decodeSize(resources, resId);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        // Sampling against the larger target keeps both sides at least that large when the source
        // allows, so the last step only scales down. The aspect ratio is not kept.
        options.inSampleSize = calculateSampleSize(size, Math.max(width, height));
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId, options);
        if (bitmap == null || (bitmap.getWidth() == width && bitmap.getHeight() == height)) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // createScaledBitmap may return the same bitmap; the source is recycled only if a
        // different one comes back.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * Decodes an image file so that its shorter side is {@code minSize} pixels. Images that are
     * already smaller are not scaled up.
     *
     * @param path          the image file
     * @param minSize       the wanted length of the shorter side in pixels
     * @param applyRotation true to turn the result upright by the file's EXIF orientation
     * @return the bitmap, or null if the file can't be decoded
     */
    public static Bitmap decodeFile(String path, int minSize, boolean applyRotation) {
        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, boundsOptions);
        // A missing file or one that is not an image leaves the bounds at -1.
        if (boundsOptions.outWidth <= 0 || boundsOptions.outHeight <= 0) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = calculateSampleSize(new int[]{boundsOptions.outWidth, boundsOptions.outHeight}, minSize);
        Bitmap bitmap = scaleToMinSize(BitmapFactory.decodeFile(path, options), minSize);

        // Turned after scaling, so the rotation works on the smaller bitmap.
        int rotation = applyRotation ? getImageRotation(path) : 0;
        if (bitmap != null && rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotation);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            bitmap = rotated;
        }
        return bitmap;
    }

    /**
     * Reads the EXIF orientation of a JPEG file.
     *
     * @param path the image file
     * @return the clockwise rotation in degrees (0, 90, 180 or 270) that turns the image upright;
     * 0 if the file has no orientation or can't be read
     */
    public static int getImageRotation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                // Mirrored orientations count by their turn alone; no mirror is applied.
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Tells whether a drawable resource is an XML drawable (vector, shape, selector, ...) rather
     * than a raster image file.
     *
     * @param resId the resource id, resolved with the SDK's app resources
     * @return true if the resource file is an .xml file; false for raster files and unknown ids
     */
    public static boolean isXmlResource(int resId) {
        try {
            TypedValue value = new TypedValue();
            // resolve true follows references to the file entry, whose path ends up in
            // value.string.
            PESDK.getAppResource().getValue(resId, value, true);
            // Inline values such as colors carry no path, so they give false.
            return value.string != null && value.string.toString().endsWith(".xml");
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    /**
     * Reads the size of a raster resource without decoding its pixels (no density scaling).
     *
     * @return {width, height}; {-1, -1} if the resource is no decodable image
     */
    public static int[] decodeSize(Resources resources, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Without density scaling the size is that of the file itself.
        options.inScaled = false;
        BitmapFactory.decodeResource(resources, resId, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * Reads the size of an image from a stream without decoding its pixels. The stream is
     * closed.
     *
     * @return {width, height}; {-1, -1} if the stream holds no decodable image
     */
    public static int[] decodeSize(InputStream inputStream) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        try {
            // The stream is closed whether or not a size was read. A close error is only logged,
            // and the size is still returned.
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * The largest power of two that keeps the shorter side at or above {@code minSize}.
     */
    private static int calculateSampleSize(int[] size, int minSize) {
        int shorterSide = Math.min(size[0], size[1]);
        int sampleSize = 1;
        // minSize 0 or less gives 1, and so does an unread size of {-1, -1}. Example: shorter side
        // 3000 with minSize 700 passes at 1500 and 750, fails at 375, so the result is 4.
        while (minSize > 0 && shorterSide / (sampleSize * 2) >= minSize) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Scales the bitmap down so that its shorter side is {@code minSize}; smaller bitmaps are
     * returned as they are.
     */
    private static Bitmap scaleToMinSize(Bitmap bitmap, int minSize) {
        if (bitmap == null || minSize <= 0) {
            return bitmap;
        }
        int shorterSide = Math.min(bitmap.getWidth(), bitmap.getHeight());
        if (shorterSide <= minSize) {
            return bitmap;
        }
        float scale = minSize / (float) shorterSide;
        // Example: 1000x750 with minSize 700 gives scale 0.933 and 933x700. Math.max keeps a side
        // from rounding to 0.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // createScaledBitmap may return the same bitmap, which must then not be recycled.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
