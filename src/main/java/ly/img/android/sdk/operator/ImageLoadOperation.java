/*
 * Decodes the part of the source image file that each request needs. It uses a BitmapRegionDecoder
 * that stays open between calls, is keyed by source path, and is reopened when the path changes.
 * computeResult builds a matrix from the sample size, the region's transformation and the stored
 * image rotation. ChunkIntermediary uses it to render the region, and its callback decodes one
 * source rect at a time. A crop that isSettings rejects yields a 1x1 bitmap, a broken image or a
 * missing decoder yields the bundled placeholder drawable, and a failed decode yields
 * BitmapFactoryUtils.EMPTY_BITMAP.
 */
package ly.img.android.sdk.operator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.IOException;
import java.math.BigDecimal;

import ly.img.android.PESDK;
import ly.img.android.R;
import ly.img.android.sdk.models.chunk.RequestResultI;
import ly.img.android.sdk.models.chunk.ResultRegionI;
import ly.img.android.sdk.models.state.EditorLoadSettings;
import ly.img.android.sdk.utils.BitmapFactoryUtils;

public class ImageLoadOperation extends Operation<EditorLoadSettings> {

    public ImageLoadOperation() {
        super(EditorLoadSettings.class);
    }

    @Override
    public boolean isActive(EditorLoadSettings loadSettings) {
        return loadSettings.getSourcePath() != null;
    }

    /**
     * Cached decoder together with the path it was opened for; loadSource keeps the two in step.
     */
    private BitmapRegionDecoder mRegionDecoder;
    private String sourcePath = null;

    /**
     * Reopens the decoder only when the path changed or the last open failed. The old decoder is
     * recycled first; on an IOException there is none, so the next call tries again.
     */
    private void loadSource(EditorLoadSettings loadSettings) {
        if(loadSettings.getSourcePath() != null) {
            if (!loadSettings.getSourcePath().equals(sourcePath) || mRegionDecoder == null) {
                try {
                    sourcePath = loadSettings.getSourcePath();
                    if (mRegionDecoder != null) {
                        mRegionDecoder.recycle();
                        mRegionDecoder = null;
                    }

                    mRegionDecoder = BitmapRegionDecoder.newInstance(loadSettings.getSourcePath(), false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public Rect computeRect(Operator operator, float scale) {
        EditorLoadSettings loadOptions = getState(operator);
        // The full image size times scale, rounded; 4000x3000 at 0.5 gives 2000x1500.
        return ChunkIntermediary.scaleRectRounded(new RectF(0,0,loadOptions.getWidth(),loadOptions.getHeight()),scale);
    }

    /**
     * One options object shared by every decode; the synchronized computeResult sets its fields
     * again before each use.
     */
    private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    @Override
    protected BigDecimal getCost(Operator operator, EditorLoadSettings loadSettings) {
        return new BigDecimal(4);
    }

    @Override
    public synchronized RequestResultI computeResult(final Operator operator, final EditorLoadSettings loadSettings, final ResultRegionI region) {
        loadSource(loadSettings);

        RequestResultI result = region.createResult();

        decodeOptions.inMutable = true;
        // The cast truncates, so a sample size of 2.7 decodes at 2; BitmapFactory also rounds
        // non-power-of-two values down to a power of two.
        decodeOptions.inSampleSize = (int) region.getSampleSize();


        // Rotation pivot
        int px = 0;
        int py = 0;
        // Pivots chosen so that rotating by the negative angle lands the rotated frame on the
        // source. For 4000x3000 at 90 the pivot is (1500,1500), so (x,y) maps to (y, 3000-x). At
        // 180 the pivot is the centre, and at 270 it is (2000,2000), so (x,y) maps to (4000-y, x).
        switch (loadSettings.getImageRotation()) {
            case 90:
                px = Math.min(loadSettings.getWidth() / 2, loadSettings.getHeight() / 2);
                py = px;
                break;
            case 180:
                px = loadSettings.getWidth() / 2;
                py = loadSettings.getHeight() / 2;
                break;
            case 270:
                px = Math.max(loadSettings.getWidth() / 2, loadSettings.getHeight() / 2);
                py = px;
                break;
        }

        Matrix cropMatrix = new Matrix();
        cropMatrix.postRotate(-loadSettings.getImageRotation(), px, py);
        // The transformation of the transform stage maps the requested output back onto the image.
        if (region.getTransformation() != null) {
            cropMatrix.preConcat(region.getTransformation());
        }
        // With the pre-concatenations a point is first scaled from sampled to full-size
        // coordinates, then transformed, then rotated into the source.
        cropMatrix.preScale(region.getSampleSize(), region.getSampleSize(), 0, 0);

        RectF chunkRect = region.getRegionRect();

        ChunkIntermediary imglyRenderIntermediary = new ChunkIntermediary(chunkRect, 1, cropMatrix);

        Bitmap bmpOut = imglyRenderIntermediary.renderCached(new ChunkIntermediary.BitmapOperation() {
            @Override public Bitmap renderChunk(Rect source, int splitCount, int splitIndex) {
                Bitmap render = null;

                // An invalid crop still needs a bitmap, so a 1x1 one stands in.
                if(loadSettings.isCropInvalid(source)) {
                    render = Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888);
                } else {
                    decodeOptions.inMutable = true;
                    decodeOptions.inSampleSize = (int) region.getSampleSize();
                    decodeOptions.outWidth = loadSettings.getWidth();
                    decodeOptions.outHeight = loadSettings.getHeight();


                    if(!loadSettings.isImageBroken()) {
                        render = decodeRegion(source, decodeOptions);
                    } else {
                        // A broken image is replaced by the bundled placeholder drawable instead
                        // of being decoded.
                        render = BitmapFactory.decodeResource(PESDK.getAppResource(), R.drawable.imgly_broken_or_missing_file);
                    }
                    if (render == null) {
                        render = BitmapFactoryUtils.EMPTY_BITMAP;
                    }
                }
                return render;
            }
        });
        result.setBitmap(bmpOut);

        return result;
    }

    /**
     * Returns a mutable bitmap, because later stages may draw onto it with a Canvas, as
     * FocusOperation does.
     */
    private Bitmap decodeRegion(Rect bounds, BitmapFactory.Options options){
        return prepareBitmapToMutable(decodeRegionRaw(bounds,options));
    }

    private Bitmap decodeRegionRaw(Rect bounds, BitmapFactory.Options options){
        Bitmap bmpOut = null;
        if (mRegionDecoder != null) {
            bmpOut = mRegionDecoder.decodeRegion(bounds, options);
        } else {
            // If the decoder could not be opened, the placeholder drawable is shown instead.
            bmpOut = BitmapFactory.decodeResource(PESDK.getAppResource(), R.drawable.imgly_broken_or_missing_file);
        }

        if(bmpOut == null) {
            bmpOut = BitmapFactoryUtils.EMPTY_BITMAP;
        }
        return bmpOut;
    }

    private Bitmap prepareBitmapToMutable(Bitmap bitmap) {
        if(bitmap != null && !bitmap.isMutable()){
            // The immutable original is copied into a mutable ARGB_8888 bitmap and then recycled,
            // so only the copy is returned.
            Bitmap mutableBmp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            bitmap.recycle();
            bitmap = mutableBmp;
        }
        return bitmap;
    }

    protected Priority getPriority() {
        return Priority.LOAD;
    }

    @Override
    protected String getId() {
        return ImageLoadOperation.class.getName();
    }
}
