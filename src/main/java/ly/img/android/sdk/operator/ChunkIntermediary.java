/*
 * Renders a region under an optional transform by splitting it into strips. Each strip is rendered
 * through a BitmapOperation callback and drawn onto one intermediate bitmap. The constructor
 * stores float bounds, their outward-rounded integer copy, the transform and its inverse. render
 * either asks the callback for the whole rounded bounds in one call, or draws each rect from
 * createSplitRects onto a buffer whose canvas uses createTransformMatrix. createSplitRects maps
 * the bounds through the transform, slices the mapped box along its longer side, and trims each
 * slice with computeEdgeRange. renderClippedChunk and clipRect are static helpers that pad a chunk
 * while clamping it to a container.
 */
package ly.img.android.sdk.operator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.lang.ref.SoftReference;

import ly.img.android.sdk.utils.Trace;

public class ChunkIntermediary {
    /**
     * Requested strip count. createSplitRects lowers it to the mapped width or height when it is
     * larger, and the lowered value stays for later calls.
     */
    private int splitCount;
    /**
     * A soft reference lets the garbage collector drop the bitmap. renderCached passes null to
     * render when it is unset or cleared.
     */
    private SoftReference<Bitmap> cachedBitmap;

    /**
     * The unrounded bounding box of the intermediary bitmap
     */
    private RectF bounds;

    /**
     * The bounds rounded outwards
     *
     * @see BitmapOperation#renderChunk(Rect, int, int)
     */
    private Rect roundedBounds;

    /**
     * The transform to draw the bitmap on its "final" position
     */
    private Matrix transform;

    /**
     * The inverse of the transform
     */
    private Matrix inverseTransform;


    /**
     * roundOut yields the smallest integer rect containing bounds, e.g. (0.2,0.5,10.3,4.0) becomes
     * (0,0,11,4). If transform cannot be inverted, Matrix.invert leaves inverseTransform as the
     * identity it was created as.
     */
    public ChunkIntermediary(RectF bounds, int splitCount, Matrix transform) {
        this.bounds = bounds;
        this.roundedBounds = new Rect();
        this.bounds.roundOut(roundedBounds);
        this.splitCount = splitCount;
        this.transform = transform;
        inverseTransform = new Matrix();
        transform.invert(inverseTransform);
    }

    /**
     * line holds {x0,y0,x1,y1}; returns the y on the line through both points at xPos. Line
     * (0,0,10,20) at x=5 gives 10. A vertical line divides by zero, and the resulting infinity or
     * NaN fails the range test in computeEdgeRange.
     */
    private static float mapCoordinate(float[] line, float xPos) {
        float yA = line[1];
        return (xPos - line[0]) / (line[2] - line[0]) * (line[3] - yA) + yA;
    }

    /**
     * Inverse of mapCoordinate: returns the x at yPos. Line (0,0,10,20) at y=5 gives 2.5.
     */
    private static float mapCoordinateInverse(float[] line, float yPos) {
        float xA = line[0];
        return xA + (yPos - line[1]) / (line[3] - line[1]) * (line[2] - xA);
    }

    /**
     * Pads chunkRect on every side, clamped to containerRect, renders that region, then crops back
     * to chunkRect. The crop is scaled by the ratio of buffer size to padded size, so a callback
     * returning a different resolution is still cropped correctly. Chunk (10,10,20,20), padding 5,
     * container (0,0,100,100) gives (5,5,25,25); with a 40x40 buffer the ratio is 2 and the crop
     * is x=10, y=10, w=20, h=20.
     */
    public static Bitmap renderClippedChunk(Rect chunkRect, Rect containerRect, int padding, BitmapOperation callback) {
        Rect paddingChunk = new Rect(
                chunkRect.left - padding < containerRect.left ? containerRect.left : chunkRect.left - padding,
                chunkRect.top - padding < containerRect.top ? containerRect.top : chunkRect.top - padding,
                chunkRect.right + padding > containerRect.right ? containerRect.right : chunkRect.right + padding,
                chunkRect.bottom + padding > containerRect.bottom ? containerRect.bottom : chunkRect.bottom + padding
        );

        Bitmap buffer = callback.renderChunk(paddingChunk, 1, 1);
        // When clamping removed all padding, the rendered buffer already matches chunkRect and is
        // returned as is.
        if (!paddingChunk.equals(chunkRect)) {
            float relX = (float) buffer.getWidth() / paddingChunk.width();
            float relY = (float) buffer.getHeight() / paddingChunk.height();
            int x = Math.round((chunkRect.left - paddingChunk.left) * relX);
            int y = Math.round((chunkRect.top - paddingChunk.top) * relY);
            int w = Math.round(chunkRect.width() * relX);
            int h = Math.round(chunkRect.height() * relY);
            // Rounding can push the crop past the buffer edge. The mismatch is then traced and the
            // padded buffer is returned uncropped.
            if (x + w > buffer.getWidth() || y + h > buffer.getHeight()) {
                Trace.log("chunk", "error",
                        paddingChunk,
                        chunkRect,
                        relX, relY,
                        Math.round((chunkRect.left - paddingChunk.left) * relX),
                        Math.round((chunkRect.top - paddingChunk.top) * relY),
                        Math.round(chunkRect.width() * relX),
                        Math.round(chunkRect.height() * relY),
                        buffer.getWidth(), buffer.getHeight()
                );
            } else {
                buffer = Bitmap.createBitmap(
                        buffer,
                        x, y, w, h
                );
            }

        }
        return buffer;
    }

    /**
     * Same pad-and-clamp as renderClippedChunk without rendering. Chunk (0,0,50,50), padding 10,
     * container (0,0,60,60) gives (0,0,60,60).
     */
    public static Rect clipRect(Rect chunkRect, Rect containerRect, int padding) {
        return new Rect(
                chunkRect.left - padding < containerRect.left ? containerRect.left : chunkRect.left - padding,
                chunkRect.top - padding < containerRect.top ? containerRect.top : chunkRect.top - padding,
                chunkRect.right + padding > containerRect.right ? containerRect.right : chunkRect.right + padding,
                chunkRect.bottom + padding > containerRect.bottom ? containerRect.bottom : chunkRect.bottom + padding
        );
    }

    /**
     * Divides each edge by scale and rounds to the nearest integer. Scale 2 maps (10,10,31,31) to
     * (5,5,16,16), since 15.5 rounds up.
     */
    public static Rect scaleRectRounded(RectF chunkRect, float scale) {
        Rect rect = new Rect();
        new RectF(
                chunkRect.left / scale,
                chunkRect.top / scale,
                chunkRect.right / scale,
                chunkRect.bottom / scale
        ).round(rect);
        return rect;
    }

    /**
     * Corners as x,y pairs in the order top-left, top-right, bottom-right, bottom-left.
     * Consecutive pairs form the quad edges used by computeEdgeRange.
     */
    public static float[] toCorners(RectF rect) {
        return new float[]{
                rect.left, rect.top,
                rect.right, rect.top,
                rect.right, rect.bottom,
                rect.left, rect.bottom
        };
    }

    /**
     * Simple algo to calc the intersection points on the edge
     */
    public static float[] computeEdgeRange(RectF rect, float[] corners, boolean horizontal) {
        // The h axis is the one the strip spans, and the v axis is the one measured. With
        // horizontal true the strip is bounded by left and right, and the result is a
        // top-to-bottom y range.
        float hPosStart = horizontal ? rect.left : rect.top;
        float hPosEnd = horizontal ? rect.right : rect.bottom;
        float vPosStart = horizontal ? rect.top : rect.left;
        float vPosEnd = horizontal ? rect.bottom : rect.right;
        float[] ticks = {hPosStart, hPosEnd};
        float endMin = Float.MAX_VALUE;
        float endMax = Float.MIN_VALUE;

        // Quad corners lying inside the strip contribute their v coordinate directly.
        for (int i = 0; i < 8; i += 2) {
            float x = corners[i];
            float y = corners[i + 1];
            if (rect.contains(x, y)) {
                float pos = horizontal ? y : x;
                if (endMin > pos) {
                    endMin = pos;
                }
                if (endMax < pos) {
                    endMax = pos;
                }
            }

        }

        // Edges 0 to 2 join consecutive corners. Edge 3 is built from the first and last corners,
        // which closes the quad.
        for (int i = 0; i < 4; i++) {
            float[] line = new float[4];
            if (i == 3) {
                System.arraycopy(corners, 0, line, 0, 2);
                System.arraycopy(corners, i << 1, line, 2, 2);
            } else {
                System.arraycopy(corners, i << 1, line, 0, 4);
            }

            for (float hPos : ticks) {
                // Finds where each edge crosses each strip boundary. Only crossings strictly
                // inside the strip's v extent widen the range.
                float vPos = horizontal ? mapCoordinate(line, hPos) : mapCoordinateInverse(line, hPos);
                if (vPos > vPosStart && vPos < vPosEnd) {
                    if (endMin > vPos) {
                        endMin = vPos;
                    }
                    if (endMax < vPos) {
                        endMax = vPos;
                    }
                }
            }
        }

        // Clamps the range to the strip's own v extent.
        endMin = Math.max(vPosStart, endMin);
        endMax = Math.min(vPosEnd, endMax);

        return new float[]{endMin, endMax};
    }


    /**
     * Renders using the cached bitmap as buffer, if one is still held.
     */
    public Bitmap renderCached(BitmapOperation operation) {
        return render(cachedBitmap == null ? null : cachedBitmap.get(), operation);
    }

    /**
     * Renders the chunks into the given buffer, creating a fitting one if needed.
     */
    public Bitmap render(Bitmap buffer, BitmapOperation operation) {
        // && binds tighter than ||. One direct render happens when there is no split and the
        // transform is identity, or when either bounds side is below one unit; it passes split
        // count 1 and index 0.
        if (splitCount == 1 && transform.isIdentity() || bounds.width() < 1 || bounds.height() < 1) {
            /**
             * If the transform is identity and there is no need to split the rendering, why using an
             * intermediate bitmap to draw on.
             */
            buffer = operation.renderChunk(roundedBounds, 1, 0);
        } else {

            /**
             * If the buffer dos not exists, crate a fitting one
             */
            if (buffer == null || !(buffer.getWidth() == bounds.width() && buffer.getHeight() == bounds.height())) {
                // A buffer is reused only when its size equals the bounds exactly. A new one is
                // rounded up, so bounds of 10.4 by 5 give an 11x5 bitmap.
                buffer = Bitmap.createBitmap(
                        (int) Math.ceil(bounds.width()),
                        (int) Math.ceil(bounds.height()),
                        Bitmap.Config.ARGB_8888
                );
            }

            Canvas canvas = new Canvas(buffer);
            // Canvas drawing goes through the inverse transform, shifted so the bounds origin
            // lands at (0,0) in the buffer.
            canvas.setMatrix(this.createTransformMatrix());
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setFilterBitmap(true);

            Rect clipOut = new Rect();
            // May lower splitCount, as createSplitRects caps it.
            Rect[] splitRects = this.createSplitRects();

            int count = 0;
            for (Rect chunkRect : splitRects) {
                int len = splitRects.length;
                Bitmap chunk = operation.renderChunk(chunkRect, len, count++);
                // A null chunk aborts the whole render and returns null, and the partly drawn
                // buffer is discarded.
                if (chunk == null) { // abort at failure.
                    return null;
                }
                // The source is the whole chunk bitmap and the destination is chunkRect, so a
                // chunk of another resolution is scaled into place with bitmap filtering.
                clipOut.set(0, 0, chunk.getWidth(), chunk.getHeight());
                canvas.drawBitmap(chunk, clipOut, chunkRect, paint);
            }
        }
        return buffer;
    }

    public Matrix createTransformMatrix() {
        // Copies the inverse so that postTranslate does not alter the stored inverseTransform.
        Matrix transform = new Matrix(inverseTransform);
        transform.postTranslate(-bounds.left, -bounds.top);
        return transform;
    }

    public Rect[] createSplitRects() {
        // The transformed corners form the quad that strips are trimmed to; computedBounds is the
        // quad's axis-aligned box.
        float[] line = toCorners(bounds);
        RectF computedBounds = new RectF(bounds);
        transform.mapRect(computedBounds);
        transform.mapPoints(line);

        Rect[] rects;
        // Slices along the longer side. A mapped box of 300x100 with splitCount 3 yields three
        // vertical strips, each 100 wide.
        if (computedBounds.width() > computedBounds.height()) {
            // Split count is capped by the width the strips share, so a strip is at least one
            // unit thick.
            if (splitCount > computedBounds.width()) {
                splitCount = (int) computedBounds.width();
            }

            rects = new Rect[splitCount];

            float step = computedBounds.width() / splitCount;

            for (int i = 0; i < splitCount; i++) {
                float hPos = computedBounds.left + (i * step);
                float[] vRange;
                // The strip is widened by one unit on each side, so corners or crossings lying
                // exactly on its edges pass the strict tests in computeEdgeRange.
                vRange = computeEdgeRange(
                        new RectF(hPos - 1, computedBounds.top - 1, hPos + step + 1, computedBounds.bottom + 1),
                        line,
                        true
                );

                rects[i] = new Rect();
                // Rounding outward can make neighbouring strips overlap by a pixel, so no gap is
                // left between them.
                new RectF(hPos, vRange[0], hPos + step, vRange[1]).roundOut(rects[i]);

            }
        } else {
            if (splitCount > computedBounds.height()) {
                // The cast truncates, so a mapped height of 2.7 allows at most 2 strips.
                splitCount = (int) computedBounds.height();
            }

            rects = new Rect[splitCount];

            float step = computedBounds.height() / splitCount;

            for (int i = 0; i < splitCount; i++) {
                float vPos = computedBounds.top + (i * step);
                float[] hRange;
                hRange = computeEdgeRange(
                        new RectF(computedBounds.left - 1, vPos - 1, computedBounds.right + 1, vPos + step + 1),
                        line,
                        false
                );

                rects[i] = new Rect();
                new RectF(hRange[0], vPos, hRange[1], vPos + step).roundOut(rects[i]);

            }
        }

        return rects;
    }

    /**
     * Renders one rect for render or renderClippedChunk and gets the total chunk count and this
     * chunk's index. Returning null makes render abort.
     */
    public static abstract class BitmapOperation {
        public abstract Bitmap renderChunk(Rect rect, int splitCount, int splitIndex);
    }
}
