/*
 * Describes an image by one of four source kinds (resource id, Uri, a list of per-state Uris, or
 * nothing) and hands all reading to a Decoder. The format comes from the file's first bytes and is
 * mapped through ImageFileFormat to a decoder class. The decoder, format, size, drawable and the
 * vector and static flags are each computed on first use and kept. Resource and Uri sources start
 * a background job at construction that warms the static flag and, for Uris, copies the file into
 * the decoder's memory cache. State sets build one decoder per state on demand and combine their
 * drawables into a StateListDrawable.
 */
package ly.img.android.sdk.decoder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.TypedValue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import ly.img.android.PESDK;
import ly.img.android.sdk.models.ImageSize;
import ly.img.android.sdk.models.constant.DrawableState;
import ly.img.android.sdk.models.constant.FileSignature;
import ly.img.android.sdk.utils.BitmapFactoryUtils;
import ly.img.android.sdk.utils.ThreadUtils;
import ly.img.android.sdk.utils.UnusedBitmapPool;

/**
 * Describes where an image comes from and lazily resolves its format, decoder, size and drawable;
 * Parcelable keeps only type, uri, resource id, size and the state sources.
 */
public class ImageSource implements Parcelable {
    /**
     * Fixed at construction; every switch below branches on it.
     */
    private final SOURCE_TYPE sourceType;
    /**
     * stateSourceList and stateList are parallel arrays: index i in both describes the same state.
     * They are null for resource, Uri and empty sources.
     */
    private StateSource[] stateSourceList;
    private DrawableState[] stateList;
    /**
     * Handed to the bitmap pool by recycle().
     */
    private Bitmap lastBitmap = null;
    private ImageFileFormat imageFormat;
    private ImageSize imageSize;
    private Decoder decoder;
    private StateSource[] stateSources = null;
    private int resourceId = 0;
    private Uri uri = null;
    /**
     * Boxed Booleans so that null means "not computed yet".
     */
    private Boolean isVector = null;
    private Boolean isStaticBitmap = null;
    private Drawable drawable;

    /**
     * A resource id of 0 makes an empty source that decodes to nothing.
     */
    private ImageSource(int resourceId) {
        sourceType = resourceId == 0 ? SOURCE_TYPE.NON : SOURCE_TYPE.RESOURCE;
        this.resourceId = resourceId;
        runInfoPreCache();
    }

    private ImageSource(Uri uri) {
        sourceType = SOURCE_TYPE.URI;
        this.uri = uri;
        runInfoPreCache();
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them. A state count of -1 leaves
     * both state arrays null. This constructor does not start the background pre-cache.
     */
    protected ImageSource(Parcel in) {
        int sourceTypeOrdinal = in.readInt();
        // -1 stands for a null source type.
        sourceType = sourceTypeOrdinal == -1 ? null : SOURCE_TYPE.values()[sourceTypeOrdinal];
        uri = in.readParcelable(Uri.class.getClassLoader());
        resourceId = in.readInt();
        imageSize = in.readParcelable(ImageSize.class.getClassLoader());
        int stateCount = in.readInt();
        if (stateCount >= 0) {
            stateSourceList = new StateSource[stateCount];
            stateList = new DrawableState[stateCount];
            for (int i = 0; i < stateCount; i++) {
                // Each state is stored as its int state set followed by its Uri.
                stateList[i] = DrawableState.fromStateSet(in.createIntArray());
                stateSourceList[i] = new StateSource(stateList[i], (Uri) in.readParcelable(Uri.class.getClassLoader()));
            }
        }
    }

    /**
     * The parallel stateList is filled from each source's drawableState. Unlike the resource and
     * Uri constructors, this one starts no pre-cache job.
     */
    private ImageSource(StateSource... src) {
        sourceType = SOURCE_TYPE.STATE_SET;

        stateSourceList = src;
        stateList = new DrawableState[src.length];
        for (int i = 0; i < src.length; i++) {
            stateList[i] = src[i].drawableState;
        }
    }

    /**
     * Get a ImageSource object using a Resourceid
     *
     * @param resourceId to created from
     * @return the ImageSource object
     */
    public static ImageSource create(int resourceId) {
        return new ImageSource(resourceId);
    }

    /**
     * Get a ImageSource object using a URI
     *
     * @param uri to created from
     * @return the ImageSource object
     */
    public static ImageSource create(Uri uri) {
        return new ImageSource(uri);
    }

    /**
     * Get a ImageSource object using a File
     *
     * @param file to create the ImageSource from
     * @return the ImageSource object
     */
    public static ImageSource create(File file) {
        // The File becomes a file Uri, so it follows the Uri path, including the memory-cache job.
        return new ImageSource(Uri.fromFile(file));
    }

    /**
     * Get a ImageSource object using state sources
     *
     * @return the ImageSource object
     */
    public static ImageSource create(StateSource... states) {
        return new ImageSource(states);
    }

    private static Resources getResources() {
        return PESDK.getAppResource();
    }

    /**
     * Get the format of an image input-file
     *
     * @param resourceId input-file as resourceId
     * @return The format of the file
     * @throws IOException if something went wrong while reading the file
     */
    public static ImageFileFormat readFormat(int resourceId) throws IOException {
        // The id is turned into an android.resource Uri and then read through the content resolver
        // like any Uri.
        return readFormat(Decoder.resourceToUri(getResources(), resourceId));
    }

    /**
     * Reads the format of the Uri's file and closes the stream again.
     */
    private static ImageFileFormat readFormat(Uri uri) throws IOException {
        // The stream is closed in every case, also when detection throws.
        InputStream inputStream = Decoder.getInputStream(uri);
        try {
            return readFormat(inputStream);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Get the format of an image input-file
     *
     * @param sourceStream an inputStream of the input-file
     * @return The format of the file
     * @throws IOException if something went wrong while reading the file
     */
    public static ImageFileFormat readFormat(InputStream sourceStream) throws IOException {
        // The wrapper supplies the mark/reset support needed to peek at the header.
        InputStream inputStream = sourceStream;
        if (!(inputStream instanceof BufferedInputStream)) {
            inputStream = new BufferedInputStream(sourceStream);
        }


        // Marks before reading so reset() can rewind the buffered stream to its first byte after
        // the 12 header bytes are taken.
        inputStream.mark(Integer.MAX_VALUE);
        byte[] bytes = new byte[12];

        inputStream.read(bytes, 0, bytes.length);
        inputStream.reset();

        ImageFileFormat result;
        FileSignature sig = FileSignature.detect(bytes);

        // Data with no known signature is treated as an XML drawable. UNSUPPORTED only results
        // from a detected signature outside the cases below.
        if (sig == null) {
            result = ImageFileFormat.XML_DRAWABLE;
        } else {

            switch (sig) {
                case JPEG_JFIF:
                case JPEG_RAW:
                case JPEG_EXIF:
                    result = ImageFileFormat.JPEG;
                    break;
                case PNG:
                    result = ImageFileFormat.PNG;
                    break;
                case XML:
                    result = ImageFileFormat.XML_DRAWABLE;
                    break;
                case WEBP:
                    result = ImageFileFormat.WEBP;
                    break;
                default:
                    result = ImageFileFormat.UNSUPPORTED;
                    break;
            }
        }

        return result;
    }

    /**
     * Two chained low-priority worker jobs: the file-cache job is queued only after the
     * static-image check has finished.
     */
    private void runInfoPreCache() {
        ThreadUtils.runOnWorkerThread("imageSourceInfoPreCache", ThreadUtils.PRIORITY.MIN_PRIORITY, new ThreadUtils.WorkerThreadRunnable() {
            @Override
            public void run() {
                isStaticImage();
                ThreadUtils.runOnWorkerThread("imageSourceFileCache", ThreadUtils.PRIORITY.MIN_PRIORITY, new ThreadUtils.WorkerThreadRunnable() {
                    @Override
                    public void run() {
                        // Only Uri sources are copied into memory. Resource sources are read
                        // directly each time.
                        if (sourceType == SOURCE_TYPE.URI) {
                            getDecoder().createCache();
                        }
                    }
                });
            }
        });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Decodes at the decoder's own full size rather than at the cached imageSize field.
     */
    public Bitmap getBitmap() {
        Decoder decoder = getDecoder();
        ImageSize size = decoder.getSize();
        // Requests the natural size, fitted inside it, with no drawable state.
        return decoder.getBitmap(size.width, size.height, true, null);
    }

    public Bitmap getBitmap(int desireWidth, int desireHeight, boolean fitInside) {
        return getBitmap(desireWidth, desireHeight, fitInside, (DrawableState) null);

    }

    /**
     * For state sets, the decoder is chosen per state. For every other source, the shared decoder
     * is used.
     */
    public Bitmap getBitmap(int desireWidth, int desireHeight, boolean fitInside, DrawableState drawableState) {
        return getStateDecoder(drawableState).getBitmap(desireWidth, desireHeight, fitInside, drawableState);
    }

    /**
     * Converts the raw int state set into a DrawableState before matching.
     */
    public Bitmap getBitmap(int desireWidth, int desireHeight, boolean fitInside, int[] imageStates) {
        return getBitmap(desireWidth, desireHeight, fitInside, DrawableState.fromStateSet(imageStates));
    }

    /**
     * The Rect overloads only widen to RectF. All slice requests go to the main decoder, so a
     * state set is sliced from its first state's source.
     */
    public Bitmap getBitmap(Rect imageSlice, Rect outSize) {
        return getDecoder().getBitmap(new RectF(imageSlice), new RectF(outSize));
    }

    public Bitmap getBitmap(Rect imageSlice, RectF outSize) {
        return getDecoder().getBitmap(new RectF(imageSlice), outSize);
    }

    public Bitmap getBitmap(RectF imageSlice, Rect outSize) {
        return getDecoder().getBitmap(imageSlice, new RectF(outSize));
    }

    public Bitmap getBitmap(RectF imageSlice, RectF outSize) {
        return getDecoder().getBitmap(imageSlice, outSize);
    }

    /**
     * Synchronized so that the pre-cache worker and caller threads do not build two decoders. The
     * result stays in the field; recycle() frees its cache but keeps it.
     */
    protected synchronized Decoder getDecoder() {
        if (decoder != null) {
            return decoder;
        }

        Decoder decoder = null;
        switch (sourceType) {

            case RESOURCE:
                decoder = getImageFormat().getDecoder(resourceId);
                break;
            case URI:
                decoder = getImageFormat().getDecoder(uri);
                break;
            case STATE_SET:
                assert stateSourceList != null;
                // A state set's main decoder reads the first state's Uri.
                decoder = getImageFormat().getDecoder(stateSourceList[0].uri);
                break;
            case NON:
                // Id 0 gives a NullDecoder whose own source type is NON.
                decoder = new NullDecoder(getResources(), 0);
                break;
        }
        this.decoder = decoder;
        return decoder;
    }

    public Drawable getDrawable() {
        if (drawable == null) {
            switch (sourceType) {
                case RESOURCE:
                case URI:
                    drawable = getDecoder().getDrawable();
                    break;
                case STATE_SET: {
                    assert stateSourceList != null;
                    StateListDrawable sld = new StateListDrawable();
                    drawable = sld;
                    // Each state gets a fresh decoder from getStateDecoder, all of the format
                    // detected for the first state.
                    for (StateSource src : stateSourceList) {
                        sld.addState(src.drawableState.stateSet, getStateDecoder(src).getDrawable());
                    }
                }
                break;
                case NON:

                    // An empty source gets a drawable that draws nothing and reports itself as
                    // transparent.
                    drawable = new Drawable() {

                        @Override
                        public void draw(Canvas canvas) {

                        }

                        @Override
                        public void setAlpha(int alpha) {

                        }

                        @Override
                        public void setColorFilter(ColorFilter cf) {

                        }

                        @Override
                        public int getOpacity() {
                            return PixelFormat.TRANSPARENT;
                        }
                    };

            }
        }
        return drawable;
    }

    /**
     * The format is detected once; IO errors fall back to UNSUPPORTED. A state set takes the
     * format of its first state's source.
     */
    public ImageFileFormat getImageFormat() {
        if (imageFormat == null) {
            try {
                switch (sourceType) {
                    case RESOURCE:
                        imageFormat = readFormat(resourceId);
                        break;
                    case URI:
                        imageFormat = readFormat(uri);
                        break;
                    case STATE_SET:
                        imageFormat = readFormat(stateSourceList[0].uri);
                        break;
                    case NON:
                        imageFormat = ImageFileFormat.UNSUPPORTED;
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
                imageFormat = ImageFileFormat.UNSUPPORTED;
            }
        }

        return imageFormat;
    }

    /**
     * Only resource sources have an id; others throw NonStaticResourceException, so callers check
     * hasResourceId() first.
     */
    public int getResourceId() {
        if (hasResourceId()) {
            return resourceId;
        }
        throw new NonStaticResourceException();
    }

    public ImageSize getSize() {
        // After unparceling, the size may already come from the parcel, in which case no decoder
        // is built here.
        if (imageSize == null) {
            imageSize = getDecoder().getSize();
        }
        return imageSize;
    }

    /**
     * For state sets this builds a new, uncached decoder on every call.
     */
    protected Decoder getStateDecoder(StateSource stateSource) {
        switch (sourceType) {
            case STATE_SET:
                return getImageFormat().getDecoder(stateSource.uri);
            default:
                return getDecoder();
        }
    }

    protected Decoder getStateDecoder(DrawableState drawableState) {
        switch (sourceType) {
            case STATE_SET:
                assert stateSourceList != null;
                // The matching state's decoder; the first state's when none matches.
                DrawableState match = DrawableState.findMatch(drawableState, stateList);
                if (match != null && stateSourceList.length > 0) {
                    // indexOf gives the matched state's position in stateList, and the same index
                    // selects its Uri. For example, a match at index 1 decodes
                    // stateSourceList[1].uri.
                    return getImageFormat().getDecoder(stateSourceList[Arrays.asList(stateList).indexOf(match)].uri);
                }

                return getImageFormat().getDecoder(stateSourceList[0].uri);

            default:
                return getDecoder();
        }
    }

    /**
     * True only for RESOURCE sources; an empty source created with id 0 returns false.
     */
    public boolean hasResourceId() {
        return sourceType == SOURCE_TYPE.RESOURCE;
    }

    /**
     * Static images are never stateful. State sets always are. Other sources ask their decoder,
     * whose base version answers false.
     */
    public boolean isStateful() {
        if (isStaticImage()) {
            return false;
        }

        switch (sourceType) {
            case STATE_SET:
                return true;
            default:
                return getDecoder().isStateful();
        }
    }

    public boolean isStaticImage() {
        // Cached after the first call; only resource sources can be static, decided by
        // BitmapFactoryUtils.isXmlResource on the id.
        return isStaticBitmap == null ? (isStaticBitmap = sourceType == SOURCE_TYPE.RESOURCE && !BitmapFactoryUtils.isXmlResource(resourceId)) : isStaticBitmap;
    }

    /**
     * The first call builds the decoder to ask it.
     */
    public boolean isVector() {
        return isVector == null ? isVector = getDecoder().isVector() : isVector;
    }

    /**
     * Logs an error for a resource whose path contains "/drawable" but not "/drawable-nodpi" or
     * "/raw" and does not end in ".xml". For example, "res/drawable-hdpi/photo.png" logs, while
     * "res/drawable-nodpi/photo.png" does not. Any exception is swallowed, so a failed lookup logs
     * nothing.
     */
    @SuppressWarnings("unused")
    public void logErrorIfScaledResource() {
        if (sourceType == SOURCE_TYPE.RESOURCE) {
            try {
                TypedValue res = new TypedValue();
                getResources().getValue(resourceId, res, true);
                String resPath = res.string.toString();

                if (!resPath.contains("/drawable-nodpi")
                        && !resPath.contains("/raw")
                        && resPath.contains("/drawable")
                        && !resPath.endsWith(".xml")) {

                    Log.e("ImageSource", "Critical Warning: Please put your image resource \"" + resPath + "\" into the \"res/drawable-nodpi/\" folder! https://developer.android.com/guide/practices/screens_support.html#DensityConsiderations");
                }

            } catch (Exception ignore) {
            }
        }
    }


    /**
     * Gives lastBitmap to the pool and frees the decoder's memory cache. The decoder stays cached,
     * and later reads reopen the source Uri.
     */
    public void recycle() {
        UnusedBitmapPool.getInstance().put(lastBitmap);
        if (decoder != null) {
            decoder.recycle();
        }
        lastBitmap = null;

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only these fields are written; decoder, format and drawable are rebuilt lazily after
        // unparceling. -1 marks a source without state sources.
        dest.writeInt(sourceType == null ? -1 : sourceType.ordinal());
        dest.writeParcelable(uri, flags);
        dest.writeInt(resourceId);
        dest.writeParcelable(imageSize, flags);
        dest.writeInt(stateSourceList == null ? -1 : stateSourceList.length);
        if (stateSourceList != null) {
            for (StateSource stateSource : stateSourceList) {
                dest.writeIntArray(stateSource.drawableState.stateSet);
                dest.writeParcelable(stateSource.uri, flags);
            }
        }
    }

    private enum SOURCE_TYPE {STATE_SET, RESOURCE, URI, NON}


    /**
     * Thrown by getResourceId() for sources that are not resources.
     */
    public static final class NonStaticResourceException extends RuntimeException {

        public NonStaticResourceException() {

            super("Can't get resource id from a Non-Resource-ImageFile please check hasResourceId()");
        }
    }

    public static final class UnsupportedFormatException extends RuntimeException {

        public UnsupportedFormatException() {

            super("Unsupported Format");
        }
    }

    public static final class UnsupportedSourceException extends RuntimeException {

        public UnsupportedSourceException() {

            super("Unsupported Input-Source Type");
        }
    }

    /**
     * Creators callback for ImageSource
     */
    public static final Parcelable.Creator<ImageSource> CREATOR = new Parcelable.Creator<ImageSource>() {
        @Override
        public ImageSource createFromParcel(Parcel in) {
            // Objects rebuilt from a parcel start no pre-cache job; their decoder is created on
            // first use.
            return new ImageSource(in);
        }

        @Override
        public ImageSource[] newArray(int size) {
            return new ImageSource[size];
        }
    };
}
