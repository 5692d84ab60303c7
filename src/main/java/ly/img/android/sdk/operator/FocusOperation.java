/*
 * Renders a focus effect: it blurs the image coming from earlier stages and cuts a sharp radial or
 * linear area back out of the blur. computeResult picks one of three paths. With no focus mode or
 * zero intensity it passes the upstream bitmap through. For a chunked region it blurs each chunk
 * through ChunkIntermediary.renderClippedChunk. Otherwise it fetches a sharp bitmap and a smaller,
 * expanded copy of the region, blurs the copy in blurBitmap and draws it over the sharp bitmap
 * through drawFocus. The RenderScript scripts and the RenderAllocations scratch objects persist
 * across calls, and the methods that use them are synchronized.
 */
package ly.img.android.sdk.operator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Xfermode;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.support.v8.renderscript.ScriptIntrinsicResize;

import java.math.BigDecimal;

import ly.img.android.PESDK;
import ly.img.android.sdk.models.chunk.RequestI;
import ly.img.android.sdk.models.chunk.RequestResultI;
import ly.img.android.sdk.models.chunk.ResultRegionI;
import ly.img.android.sdk.models.chunk.SourceRequestAnswerI;
import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.state.FocusSettings;
import ly.img.android.sdk.tools.FocusEditorTool;

public class FocusOperation extends Operation<FocusSettings> {

    /**
     * Created on first use by getBlurScript and reused for every later blur; resizeScript below
     * works the same way.
     */
    private ScriptIntrinsicBlur blurScript;
    private ScriptIntrinsicResize resizeScript;

    public FocusOperation() {
        super(FocusSettings.class);
    }

    /**
     * Each call builds a new set of scratch objects; this operation keeps one set in allocations
     * and hands it to drawFocus.
     */
    public static RenderAllocations createAllocations() {
        return new RenderAllocations();
    }

    protected Priority getPriority() {
        return Priority.FOCUS;
    }

    @Override
    protected String getId() {
        return getClass().getName();
    }

    @Override
    protected BigDecimal getCost(Operator operator, FocusSettings focusSettings) {
        return new BigDecimal("2");
    }

    private RenderAllocations allocations = createAllocations();

    @Override
    public boolean isActive(FocusSettings focusSettings) {
        return true;
    }

    @Override
    public Rect computeRect(Operator operator, float scale) {
        return getRect(operator, scale);
    }

    @Override
    protected BigDecimal sumDecimal(Operator operator) {
        // Reports twice the amount the base class computes for this operator.
        return super.sumDecimal(operator).add(super.sumDecimal(operator));
    }

    @Override
    protected synchronized RequestResultI computeResult(final Operator operator, final FocusSettings focusSettings, final ResultRegionI region) {
        final Rect chunkRect = getRect(operator, region.getSampleSize());
        RequestResultI result = region.createResult();

        // A focus mode of NO_FOCUS or an intensity of exactly 0 returns the upstream bitmap for
        // the region's own request unchanged.
        if (focusSettings.getFocusMode() == FocusEditorTool.MODE.NO_FOCUS || focusSettings.getIntensity() == 0f) {
            result.setBitmap(requestAnswer(operator, region.createRequest()).getBitmap());
        } else {
            // Blur unit: one fiftieth of the shorter chunk side
            final float blurUnit = Math.min(chunkRect.width(), chunkRect.height()) / 50f;

            if (region.isChunked()) {
                // Margin in pixels around each chunk, twice the blur unit rounded up; a 1000x600
                // chunk gives a unit of 12 and a margin of 24.
                final int blurExpand = (int) Math.ceil(blurUnit * 2f);

                Bitmap blurred = ChunkIntermediary.renderClippedChunk(region.getRect(), chunkRect, blurExpand, new ChunkIntermediary.BitmapOperation() {
                    @Override
                    public Bitmap renderChunk(Rect rect, int splitCount, int splitIndex) {
                        /* **************** CHUNK REQUEST ********************/

                        RequestI request = region.createRequest();
                        request.setRect(rect);

                        SourceRequestAnswerI answer = requestAnswer(operator, request);

                        // The chunk is blurred with cutBorder set, so its scaled width is padded
                        // to a multiple of 16.
                        Bitmap bmpOut = answer.getBitmap();

                        /* **************** BLURRING ********************/

                        return blurBitmap(bmpOut, focusSettings.getIntensity() * blurUnit, true);
                    }
                });
                result.setBitmap(blurred);
            } else {
                // For intensity 0.5 and a unit of 12, blur is 6, upScale is 1.3 and the margin is
                // 12 px; for a blur of 40, upScale is 3.
                final float blur = focusSettings.getIntensity() * blurUnit;
                final float upScale = Math.max(blur / 20f + 1, 1);
                final int blurExpand = (int) Math.ceil(blur * 2);

                Rect regionRect = region.getRect();
                // The region is in output coordinates; the transformation the transform stage
                // hands down maps them onto the image, where the focus and the blur are placed.
                Transformation toImage = region.getTransformation() != null ? region.getTransformation() : new Transformation();

                // Rect around the chunk, expanded by the blur range, and its downscaled counterpart
                RectF renderRect = new RectF(ChunkIntermediary.clipRect(toImage.getTransformedRect(regionRect).getRounded(), chunkRect, blurExpand));
                // Dividing by upScale makes the blurred source smaller, so the later blur can stay
                // at a radius of 20 or less.
                Rect scaledRenderRect = ChunkIntermediary.scaleRectRounded(renderRect, upScale);

                RequestI request = region.createRequest();
                // renderRect is already in image coordinates, so this request carries no
                // transformation and renders at the reduced sample size.
                request.setTransformation(null);
                request.setRect(scaledRenderRect);
                request.setInSampleSize(upScale);

                // The sharp base comes from an unchanged request for the region; the blurred layer
                // is drawn onto this bitmap in place, so it has to be mutable.
                Bitmap bmpFull = requestAnswer(operator, region.createRequest()).getBitmap();
                Bitmap blurredFull = requestAnswer(operator, request).getBitmap();

                // Radius is capped at 20 and cutBorder is off, so blurBitmap keeps the size; a
                // blur of 40 becomes radius 20 on a source already shrunk by 3.
                Bitmap bitmap = blurBitmap(blurredFull, Math.min(blur, 20), false);

                Canvas canvas = new Canvas(bmpFull);

                canvas.save();
                // Canvas operations apply to drawn points in reverse order. The inverse
                // transformation maps image coordinates back to output, the clip limits drawing to
                // the region, and the translation moves the region's corner to the bitmap origin.
                canvas.translate(-regionRect.left, -regionRect.top);
                canvas.clipRect(regionRect);
                canvas.concat(toImage.inverted());
                // drawFocus stretches the small blurred bitmap across renderRect, which undoes the
                // upScale reduction.
                drawFocus(focusSettings, bitmap, canvas, renderRect, chunkRect, allocations.paint, allocations);
                canvas.restore();

                result.setBitmap(bmpFull);
            }
        }
        return result;
    }

    /**
     * Returns a new, smaller bitmap and leaves the input intact; the caller stretches the result
     * when drawing it. Shrinking first keeps the RenderScript blur radius at 20 or less, inside
     * the range ScriptIntrinsicBlur accepts.
     */
    private Bitmap blurBitmap(Bitmap bitmap, float blur, boolean cutBorder) {
        if (blur <= 0) {
            // A blur of zero or less returns the input bitmap itself, not a copy.
            return bitmap;
        }

        ScriptIntrinsicBlur theIntrinsic = getBlurScript();
        ScriptIntrinsicResize intrinsicResize = getResizeScript();

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float radius = Math.min(20, blur);

        // Downscale the image so that the blur radius does not need to exceed 20
        float div = Math.max(blur / 20f, 1f);
        // For a blur of 50, div is 2.5, so 1000x600 shrinks to 400x240 and is blurred with radius
        // 20.
        int smallWidth = Math.round(width / div);
        int smallHeight = Math.round(height / div);

        if (cutBorder) {
            // Pad the width up to the next multiple of 16
            smallWidth += 16 - smallWidth % 16;
        }


        // bmpFrom receives the blur output and is returned; bmpScaledDown only holds the resized
        // image and is recycled at the end.
        Bitmap bmpFrom = Bitmap.createBitmap(smallWidth, smallHeight, bitmap.getConfig());
        Bitmap bmpScaledDown = Bitmap.createBitmap(smallWidth, smallHeight, bitmap.getConfig());

        Allocation tmpIn = Allocation.createFromBitmap(renderScript, bitmap);
        Allocation tmpFrom = Allocation.createFromBitmap(renderScript, bmpFrom);
        Allocation tmpScaledDown = Allocation.createFromBitmap(renderScript, bmpScaledDown);

        /* **************** SCALING ********************/

        intrinsicResize.setInput(tmpIn);
        // Bicubic resize fills the output allocation, so its size (smallWidth by smallHeight) sets
        // the scale.
        intrinsicResize.forEach_bicubic(tmpScaledDown);

        /* **************** BLURRING ********************/

        theIntrinsic.setRadius(radius);
        theIntrinsic.setInput(tmpScaledDown);
        theIntrinsic.forEach(tmpFrom);

        /* **************** RESULT ********************/

        tmpFrom.copyTo(bmpFrom);
        // Drops the blur script's reference to the input before that allocation is destroyed,
        // because the script instance is reused.
        theIntrinsic.setInput(null);

        // The allocations are released here; the blurred pixels survive because they were already
        // copied into bmpFrom.
        tmpIn.destroy();
        tmpFrom.destroy();
        tmpScaledDown.destroy();

        bmpScaledDown.recycle();
        return bmpFrom;
    }

    /**
     * Taken from PESDK when the operation is constructed; both scripts are created on this
     * context.
     */
    private RenderScript renderScript = PESDK.getAppRsContext();

    private ScriptIntrinsicBlur getBlurScript() {
        if (blurScript == null) {
            // U8_4 is four 8-bit channels per pixel, matching ARGB_8888 bitmaps.
            Element element = Element.U8_4(renderScript);
            blurScript = ScriptIntrinsicBlur.create(renderScript, element);
        }
        return blurScript;
    }

    private ScriptIntrinsicResize getResizeScript() {
        if (resizeScript == null) {
            resizeScript = ScriptIntrinsicResize.create(renderScript);
        }
        return resizeScript;
    }

    public synchronized static void drawFocus(final FocusSettings focusSettings, final Bitmap bitmap, Canvas canvas, Rect rect, Rect chunkRect, Paint paint, RenderAllocations allocations) {
        drawFocus(focusSettings, bitmap, canvas, new RectF(rect), chunkRect, paint, allocations);
    }

    /**
     * Draws the blurred bitmap into a layer bounded by rect, then erases a gradient-shaped area
     * from it with DST_OUT. When the layer is restored, the sharp canvas content shows through the
     * erased part. The paint, matrix and rects all come from allocations and are changed on every
     * call.
     */
    public synchronized static void drawFocus(final FocusSettings focusSettings, final Bitmap bitmap, Canvas canvas, RectF rect, Rect chunkRect, Paint paint, RenderAllocations allocations) {
        Paint maskPaint = allocations.paint;
        // computeResult passes allocations.paint as both paint and maskPaint, so the transfer mode
        // is cleared before drawBitmap uses it and set only afterwards.
        maskPaint.setXfermode(null);

        Matrix rotationMatrix = allocations.matrix;
        Xfermode dstOut = RenderAllocations.dstOutXfermode;

        FocusEditorTool.MODE mode = focusSettings.getFocusMode();
        int w = canvas.getWidth();
        int h = canvas.getHeight();

        if (w > -1 && h > -1) {
            // The context gives the focus centre, radius and rotation in pixels for this chunk;
            // the rotation is used in degrees by Matrix.preRotate.
            FocusSettings.ScaleContext ctx = focusSettings.createScaleContext(chunkRect);
            float radius = ctx.getPixelScale();

            maskPaint.setStyle(Paint.Style.FILL);

            float x = ctx.getPixelX();
            float y = ctx.getPixelY();
            float angle = ctx.getRotation();

            RectF srcRect = allocations.tempRect;
            srcRect.set(rect);
            RectF dstRect = allocations.bounds;

            // DST_OUT acts only on this layer, so it removes blur without touching the sharp
            // pixels beneath.
            canvas.saveLayer(srcRect, null, Canvas.ALL_SAVE_FLAG);

            canvas.drawBitmap(bitmap, null, rect, paint);

            // Cut the sharp area out of the blurred layer
            maskPaint.setXfermode(dstOut);

            if (mode == FocusEditorTool.MODE.RADIAL) {
                // Radial mask: opaque up to two thirds of the radius, fading out at the edge. For
                // radius 300 the centre is sharp within 200 px, blends from 200 to 300 px, and is
                // fully blurred beyond.
                dstRect.set(x - radius, y - radius, x + radius, y + radius);

                maskPaint.setShader(new RadialGradient(dstRect.centerX(), dstRect.centerY(), radius, new int[]{0xFFFFFFFF, 0x00FFFFFF}, new float[]{0.666666667f, 1.0f}, Shader.TileMode.CLAMP));
                canvas.drawOval(dstRect, maskPaint);
            } else {
                // The line runs to twice the larger canvas side on both sides of the centre, so it
                // stays longer than the canvas at any angle.
                float veryFar = Math.max(w,h) * 2;
                float[] rotatedPoints = rotatePoints(rotationMatrix, x, y, angle, new float[]{
                        x, y - radius, x, y + radius,
                        x - veryFar, y, x + veryFar, y
                });

                // The gradient spans 2 * radius across the band and is opaque in its middle third.
                // For radius 300 this gives a 200 px sharp band with a 200 px fade on each side.
                maskPaint.setShader(new LinearGradient(
                        rotatedPoints[0], rotatedPoints[1], rotatedPoints[2], rotatedPoints[3],
                        new int[]{0x00FFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0x00FFFFFF},
                        new float[]{0f, 0.3333333f, 0.666666667f, 1f},
                        Shader.TileMode.CLAMP
                ));

                maskPaint.setStrokeWidth(radius * 2f);
                canvas.drawLine(rotatedPoints[4], rotatedPoints[5], rotatedPoints[6], rotatedPoints[7], maskPaint);
                // The stroke width is reset because the same Paint is reused by later calls.
                maskPaint.setStrokeWidth(1f);
            }

            canvas.restore();
        }
    }

    /**
     * Resets the shared matrix, rotates by angle degrees around (px, py) and maps the array in
     * place, returning the same array.
     */
    public static float[] rotatePoints(Matrix rotationMatrix, float px, float py, float angle, float[] points) {
        rotationMatrix.reset();
        rotationMatrix.preRotate(angle, px, py);
        rotationMatrix.mapPoints(points);
        return points;
    }

    /**
     * Holds scratch objects so drawFocus creates none per call apart from its shaders.
     * Anti-aliasing and bitmap filtering smooth the stretched blur, and the DST_OUT mode is one
     * static instance.
     */
    public static class RenderAllocations {
        private final RectF bounds;
        private final RectF tempRect;
        private final Paint paint;
        private final Matrix matrix;
        private static final Xfermode dstOutXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);

        private RenderAllocations() {
            bounds = new RectF();
            tempRect = new RectF();
            paint = new Paint();
            matrix = new Matrix();

            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
        }
    }
}
