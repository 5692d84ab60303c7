package ly.img.android.sdk.brush.drawer;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import ly.img.android.sdk.brush.models.Brush;
import ly.img.android.sdk.brush.models.PaintChunk;

/**
 * Draws one stroke with the paint made from its brush: round caps and joins, the brush size as
 * stroke width, and a blurred edge for hardness below 1.
 */
public class PaintChunkDrawer {
    private final PaintChunk chunk;
    private final Paint paint;

    public PaintChunkDrawer(PaintChunk chunk) {
        this.chunk = chunk;
        Brush brush = chunk.getBrush();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(brush.getColor());
        paint.setStrokeWidth(brush.getSize());

        // The soft edge grows from nothing at hardness 1 to half the brush size at hardness 0.
        float hardness = Math.max(0f, Math.min(1f, brush.getHardness()));
        // Example: size 20 at hardness 0.5 gives a blur radius of 5.
        float softEdge = brush.getSize() / 2f * (1f - hardness);
        // A radius of 0 means no blur, so hardness 1 gets no filter.
        if (softEdge > 0) {
            paint.setMaskFilter(new BlurMaskFilter(softEdge, BlurMaskFilter.Blur.NORMAL));
        }
    }

    public Paint getPaint() {
        return paint;
    }

    /**
     * Draws the stroke in the chunk's coordinates.
     *
     * @param canvas      the canvas to draw on
     * @param minDistance points closer than this to the last drawn point are skipped (the last
     *                    point is always drawn); 0 draws every point
     */
    public void draw(Canvas canvas, float minDistance) {
        // getPoints returns a copy, so points added meanwhile on another thread do not change this
        // pass.
        float[] points = chunk.getPoints();
        // Points come in x, y pairs, so fewer than 2 values means an empty stroke.
        if (points.length < 2) {
            return;
        }
        if (points.length == 2) {
            // A single point is a dot of the brush size.
            canvas.drawPoint(points[0], points[1], paint);
            return;
        }

        Path path = new Path();
        float lastX = points[0];
        float lastY = points[1];
        path.moveTo(lastX, lastY);
        for (int i = 2; i < points.length; i += 2) {
            float x = points[i];
            float y = points[i + 1];
            // The final point is kept even when it is close, so the stroke always ends on it.
            boolean isLast = i + 2 >= points.length;
            // Distance is measured from the last drawn point, so a run of tiny steps still adds a
            // segment once it reaches minDistance. With minDistance 0 every point passes.
            if (isLast || Math.hypot(x - lastX, y - lastY) >= minDistance) {
                path.lineTo(x, y);
                lastX = x;
                lastY = y;
            }
        }
        canvas.drawPath(path, paint);
    }
}
