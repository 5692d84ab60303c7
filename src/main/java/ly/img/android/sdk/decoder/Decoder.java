package ly.img.android.sdk.decoder;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.MemoryFile;
import android.support.v4.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import ly.img.android.PESDK;
import ly.img.android.sdk.models.ImageSize;
import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.constant.DrawableState;

/**
 * In case of big ImageFiles return a downscaled bitmap
 */
public abstract class Decoder {


    protected int resourceId = 0;
    protected final SOURCE sourceType;
    private Uri uri = null;
    private ImageSize imageSize = null;
    private Resources resources;
    private MemoryFile memoryFile = null;

    /**
     * Volatile so a reader thread in getInputStream sees the flag cleared by the caching thread.
     */
    private volatile boolean isWhileCaching = false;

    /**
     * The constructor for the DecodeHelper.
     *
     * @param res        is the DALVIK-Java runtime resource object
     * @param resourceId is the R.java static resource ID
     */
    public Decoder(Resources res, int resourceId) {
        // A resource id of 0 is treated as "no source", so later lookups must not resolve it to a
        // Uri.
        this.sourceType = resourceId == 0 ? SOURCE.NON : SOURCE.RESOURCE;
        this.resourceId = resourceId;
        this.resources = res;
    }

    /**
     * The constructor for the DecodeHelper.
     *
     * @param res is the DALVIK-Java runtime resource object
     * @param uri is the according URI for the image
     */
    public Decoder(Resources res, Uri uri) {
        this.uri = uri;
        this.resources = res;
        this.sourceType = SOURCE.URI;
    }

    /**
     * Do a fallback crop on a given bitmap.
     *
     * @param bitmap    to be cropped
     * @param imageSlice the region to crop
     * @param sampleSize the sample size the bitmap was decoded with
     * @return the cropped bitmap
     */
    protected static Bitmap fallbackCrop(Bitmap bitmap, RectF imageSlice, int sampleSize) {
        if (imageSlice != null && bitmap != null) {
            // The slice is scaled down by the sample size and turned into an integer Rect before
            // cropping.
            Rect applyRect = new MultiRect(imageSlice).scaleDown(sampleSize).getRounded();

            // Only copy when the slice differs from the whole bitmap; a full-size slice returns
            // the same instance, so callers must not assume a new bitmap.
            if (applyRect.left != 0 || applyRect.top != 0 || applyRect.width() != bitmap.getWidth() || applyRect.height() != bitmap.getHeight()) {
                return Bitmap.createBitmap(bitmap, applyRect.left, applyRect.top, applyRect.width(), applyRect.height());
            }
        }

        return bitmap;
    }

    private static ContentResolver getContentResolver() {
        // Creating a FileProvider has no visible effect on the returned resolver.
        new FileProvider();
        return PESDK.getAppContext().getContentResolver();
    }

    /**
     * Open the input stream to the input file.
     *
     * @return the InputStream
     * @throws FileNotFoundException the file is not found
     */
    protected static InputStream getInputStream(Uri uri) throws FileNotFoundException {
        // Remote schemes are opened directly as URL streams; if that throws, the error is printed
        // and the content resolver is tried with the same Uri instead.
        if (uri.getScheme().equals("http") || uri.getScheme().equals("https")) {
            try {
                return new URI(uri.toString()).toURL().openStream();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return getContentResolver().openInputStream(uri);
    }

    /**
     * Convert a given resource to a Uri
     *
     * @param resources  given to be converted to a Uri
     * @param resourceId which identified {@code resources}
     * @return the converted Uri.
     */
    public static Uri resourceToUri(Resources resources, int resourceId) {
        return Uri.parse("android.resource://" + resources.getResourcePackageName(resourceId) + "/"
                + resources.getResourceTypeName(resourceId) + "/" + resources.getResourceEntryName(resourceId));
    }

    /**
     * Cache the file in memory
     */
    public void createCache() {
        // Only Uri sources are cached; resource sources are read from resources each time.
        if (sourceType == SOURCE.URI) {
            isWhileCaching = true;
            try {
                // Reads from the Uri itself: getInputStream would wait on this cache's own flag
                // once a memoryFile exists.
                InputStream fileInputStream = getInputStream(getUri());
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                int nRead;
                // Copy buffer of 16 KiB per read.
                byte[] data = new byte[16384];

                while ((nRead = fileInputStream.read(data, 0, data.length)) != -1) {
                    outputStream.write(data, 0, nRead);
                }
                fileInputStream.close();

                outputStream.flush();

                byte[] fileAsBytes = outputStream.toByteArray();
                MemoryFile tempMemoryFile = new MemoryFile(getPath(), fileAsBytes.length);
                // Purging is disabled so the cached bytes are not dropped by the system while
                // still referenced.
                tempMemoryFile.allowPurging(false);
                tempMemoryFile.writeBytes(fileAsBytes, 0, 0, fileAsBytes.length);
                // Assigned only after all bytes are written, so readers never see a half-filled
                // file.
                this.memoryFile = tempMemoryFile;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reset on both success and IOException so waiting readers are released.
            isWhileCaching = false;
        }
    }

    /**
     * Decode the size of the image.
     *
     * @return the dimension of the image
     */
    protected abstract ImageSize decodeSize();

    /**
     * @param desireWidth  the desired width of the output surface
     * @param desireHeight the desired height of the output surface
     * @param fitInside    true to fit the image inside the desired size, false to fill it
     * @return the decoded bitmap
     */
    abstract public Bitmap getBitmap(int desireWidth, int desireHeight, boolean fitInside, DrawableState drawableState);

    /**
     * Crop and return a bitmap
     *
     * @param spriteMapRect This describe the crop value for the image
     * @param outputSize    There is the width the bitmap needs later.
     * @return bitmap The cropped bitmap
     */
    abstract public Bitmap getBitmap(RectF spriteMapRect, RectF outputSize);

    abstract public Drawable getDrawable();

    /**
     * Get the inputstream.
     *
     * @return InputStream given InputStream
     * @throws FileNotFoundException the file is not found
     */
    public InputStream getInputStream() throws FileNotFoundException {
        InputStream inputStream;

        if (memoryFile != null) {
            // Polls every 100 ms until an ongoing cache finishes; an interrupt is printed and the
            // wait continues.
            while (isWhileCaching) {
                // Wait to finish the cache.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            inputStream = memoryFile.getInputStream();
        } else {
            try {
                inputStream = getInputStream(getUri());
            } catch (FileNotFoundException e) {
                // Rethrows without the original message or cause.
                throw new FileNotFoundException();
            }
        }


        return inputStream;

    }

    /**
     * For resource sources this resolves the android.resource Uri first, so the path is
     * type/entry.
     */
    public String getPath() {
        return getUri().getPath();
    }

    /**
     * Returns the resources
     *
     * @return the resources
     */
    protected Resources getResources() {
        return resources;
    }

    /**
     * Give the image size that will be croped out of the image
     *
     * @return the dimension of the input-file
     */
    final public ImageSize getSize() {
        // The size is decoded once and kept for later calls.
        if (imageSize == null) {
            imageSize = decodeSize();
        }
        return imageSize;
    }

    /**
     * Get related uri to the file.
     *
     * @return the uri
     */
    public Uri getUri() {
        // Resource Uris are built lazily and stored; with resource id 0 this lookup fails in
        // Resources.
        if (uri == null) {
            uri = resourceToUri(getResources(), resourceId);
        }
        return uri;
    }

    /**
     * Return if the image has some drawable states
     *
     * @return true if there are some states
     */
    public boolean isStateful() {
        return false;
    }

    public abstract boolean isVector();

    /**
     * Recycles the decoder and frees its memory cache.
     */
    public void recycle() {
        if (memoryFile != null) {
            memoryFile.close();
            memoryFile = null;
        }
    }

    protected void finalize() throws Throwable {
        super.finalize();
    }

    public enum SOURCE {RESOURCE, URI, NON}
}
