package ly.img.android.sdk.brush.drawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

import ly.img.android.sdk.brush.models.PaintChunk;
import ly.img.android.sdk.brush.models.Painting;

/**
 * Draws all strokes of a painting, oldest first.
 */
public class PaintingDrawer {
    /**
     * Points closer than half an output pixel add nothing visible to a stroke.
     */
    private static final float MIN_POINT_DISTANCE_PX = 0.5f;

    private final Painting painting;

    public PaintingDrawer(Painting painting) {
        this.painting = painting;
    }

    /**
     * @param canvas      the canvas, already transformed to the painting's coordinates
     * @param clearCanvas whether the canvas is cleared to transparent first
     * @param scale       output pixels per painting unit of that transformation
     */
    public void draw(Canvas canvas, boolean clearCanvas, float scale) {
        if (clearCanvas) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        // Example: at scale 2 the threshold is 0.25 painting units, which is half an output pixel.
        float minDistance = MIN_POINT_DISTANCE_PX / scale;
        // The list is copy-on-write, so a stroke started meanwhile does not disturb this loop. It
        // shows on the next draw.
        for (PaintChunk chunk : painting.getChunks()) {
            new PaintChunkDrawer(chunk).draw(canvas, minDistance);
        }
    }
}
