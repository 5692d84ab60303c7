package ly.img.android.sdk.operator;

import android.content.res.Resources;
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

/**
 * Decodes regions of the source image file, rotated by the image rotation, as the first stage of
 * the pipeline.
 */
public class ImageLoadOperation extends Operation<EditorLoadSettings> {

    public ImageLoadOperation() {
        super(EditorLoadSettings.class);
    }

    @Override
    public boolean isActive(EditorLoadSettings operationInterface) {
        return operationInterface.getSourcePath() != null;
    }

    private BitmapRegionDecoder mRegionDecoder;
    private String sourcePath = null;

    /**
     * Reopens the decoder only when the path changed or the last open failed. The old decoder is
     * recycled first; on an IOException there is none, so the next call tries again.
     */
    private void loadSource(EditorLoadSettings event) {
        if(event.getSourcePath() != null) {
            if (!event.getSourcePath().equals(sourcePath) || mRegionDecoder == null) {
                try {
                    sourcePath = event.getSourcePath();
                    if (mRegionDecoder != null) {
                        mRegionDecoder.recycle();
                        mRegionDecoder = null;
                    }

                    mRegionDecoder = BitmapRegionDecoder.newInstance(event.getSourcePath(), false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public Rect computeRect(Operator operator, float aspectNumerator) {
        EditorLoadSettings loadOptions = (EditorLoadSettings) getState(operator);
        return ChunkIntermediary.scaleRectRounded(new RectF(0,0,loadOptions.getWidth(),loadOptions.getHeight()),aspectNumerator);
    }

    private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    @Override
    protected BigDecimal getCost(Operator operator, EditorLoadSettings operationInterface) {
        BigDecimal pixel_16 = new BigDecimal(4);
        return pixel_16;
    }

    @Override
    public synchronized RequestResultI computeResult(final Operator operator, final EditorLoadSettings event, final ResultRegionI region) {
        loadSource(event);

        RequestResultI local = region.createResult();

        decodeOptions.inMutable = true;
        // Truncates to an integer; BitmapFactory treats values below 1 as 1.
        decodeOptions.inSampleSize = (int) region.getSampleSize();


        // Rotation pivot
        int px = 0;
        int py = 0;
        switch (event.getImageRotation()) {
            case 90:
                // For 90 and 270 degrees the pivot is chosen so the rotated image lands back at
                // the origin. Example: 400x300 at 90 gives a pivot of (150,150).
                px = Math.min(event.getWidth() / 2, event.getHeight() / 2);
                py = px;
                break;
            case 180:
                px = event.getWidth() / 2;
                py = event.getHeight() / 2;
                break;
            case 270:
                px = Math.max(event.getWidth() / 2, event.getHeight() / 2);
                py = px;
                break;
        }

        Matrix cropMatrix = new Matrix();
        cropMatrix.postRotate(-event.getImageRotation(), px, py);
        // The transformation of the transform stage maps the requested output back onto the image.
        if (region.getTransformation() != null) {
            cropMatrix.preConcat(region.getTransformation());
        }
        // Pre-scaling maps sample-sized chunk coordinates back to full-image coordinates before
        // the rotation is applied.
        cropMatrix.preScale(region.getSampleSize(), region.getSampleSize(), 0, 0);

        RectF chunkRect = region.getRegionRect();

        ChunkIntermediary imglyRenderIntermediary;
        imglyRenderIntermediary = new ChunkIntermediary(chunkRect, 1, cropMatrix);

        Bitmap bmpOut = imglyRenderIntermediary.renderCached(new ChunkIntermediary.BitmapOperation() {
            @Override public Bitmap renderChunk(Rect source, int index, int length) {
                Bitmap render = null;

                if(event.isCropInvalid(source)) {
                    // An invalid crop yields a 1x1 placeholder instead of decoding.
                    render = Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888);
                } else {
                    decodeOptions.inMutable = true;
                    decodeOptions.inSampleSize = (int) region.getSampleSize();
                    decodeOptions.outWidth = event.getWidth();
                    decodeOptions.outHeight = event.getHeight();


                    if(!event.isImageBroken()) {
                        render = decodeRegion(source, decodeOptions);
                    } else {
                        // A broken source renders the bundled placeholder drawable in place of the
                        // image.
                        render = BitmapFactory.decodeResource(PESDK.getAppResource(), R.drawable.imgly_broken_or_missing_file);
                    }
                    if (render == null) {
                        render = BitmapFactoryUtils.EMPTY_BITMAP;
                    }
                }
                return render;
            }
        });
        local.setBitmap(bmpOut);

        return local;
    }

    private Bitmap decodeRegion(Rect bounds, BitmapFactory.Options options){
        Bitmap bmpOut = prepareBitmapToMutable(decodeRegionRaw(bounds,options));
        return bmpOut;
    }

    /**
     * Never returns null: falls back to the placeholder drawable, and then to the empty bitmap.
     */
    private Bitmap decodeRegionRaw(Rect bounds, BitmapFactory.Options options){
        Bitmap bmpOut = null;
        if (mRegionDecoder != null) {
            bmpOut = mRegionDecoder.decodeRegion(bounds, options);
        } else {
            Resources resources = PESDK.getAppResource();
            int drawableID = R.drawable.imgly_broken_or_missing_file;
            bmpOut = BitmapFactory.decodeResource(resources, drawableID);
        }

        if(bmpOut == null) {
            bmpOut = BitmapFactoryUtils.EMPTY_BITMAP;
        }
        return bmpOut;
    }

    /**
     * A non-mutable bitmap is copied as mutable ARGB_8888 and the original is recycled, so callers
     * must not keep the old reference.
     */
    private Bitmap prepareBitmapToMutable(Bitmap bitmap) {
        if(bitmap != null && !bitmap.isMutable()){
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
