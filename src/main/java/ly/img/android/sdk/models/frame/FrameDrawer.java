package ly.img.android.sdk.models.frame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import ly.img.android.sdk.brush.BitmapLayer;
import ly.img.android.sdk.decoder.ImageSource;
import ly.img.android.sdk.models.config.interfaces.FrameConfigInterface;

/**
 * Draws a frame's image over the border of an image area. The frame image is cut in nine parts:
 * its border is frameScale times its shorter side, and it is drawn frameScale times the shorter
 * side of the area wide. Corners keep their aspect ratio and the sides stretch along the area, so
 * a frame image of the area's aspect ratio is simply scaled onto it.
 */
public class FrameDrawer {

    /**
     * Clears the layer and draws the frame around the given area of it.
     */
    public static void drawOnLayer(FrameConfigInterface frameConfig, BitmapLayer layer, Rect area, float frameScale) {
        // Unlocked in finally, so an exception while drawing does not leave the layer locked.
        layer.lock();
        try {
            layer.clear();
            // The whole area is passed as the region being rendered, so every frame part is drawn.
            drawOnCanvas(frameConfig, layer, area, new RectF(area), frameScale);
        } finally {
            layer.unlock();
        }
    }

    /**
     * Draws the frame around imageBounds. Only the parts that meet dst, the region being rendered,
     * are drawn.
     */
    public static void drawOnCanvas(FrameConfigInterface frameConfig, Canvas canvas, Rect imageBounds, RectF dst, float frameScale) {
        ImageSource frameSource = frameConfig.getImageSource();
        // The "no frame" config has no image.
        if (frameSource == null || imageBounds.width() <= 0 || imageBounds.height() <= 0
                || !RectF.intersects(dst, new RectF(imageBounds))) {
            return;
        }

        // The frame is asked for at about the area's size; while nothing can be decoded it returns
        // null and nothing is drawn.
        Bitmap frame = frameSource.getBitmap(imageBounds.width(), imageBounds.height(), true);
        if (frame == null) {
            return;
        }

        // More than half the shorter side would make the borders overlap.
        float borderShare = Math.max(0f, Math.min(0.5f, frameScale));
        // For example, frameScale 0.1 on a 1000x800 frame gives srcBorder 80, and on a 500x400
        // area gives dstBorder 40. A frameScale of 0.7 is clamped to 0.5, so the middle row and
        // column of a square shrink to zero.
        float srcBorder = borderShare * Math.min(frame.getWidth(), frame.getHeight());
        float dstBorder = borderShare * Math.min(imageBounds.width(), imageBounds.height());

        // Four edges per axis make three cells: two borders and a middle that stretches.
        float[] srcX = {0, srcBorder, frame.getWidth() - srcBorder, frame.getWidth()};
        float[] srcY = {0, srcBorder, frame.getHeight() - srcBorder, frame.getHeight()};
        float[] dstX = {imageBounds.left, imageBounds.left + dstBorder, imageBounds.right - dstBorder, imageBounds.right};
        float[] dstY = {imageBounds.top, imageBounds.top + dstBorder, imageBounds.bottom - dstBorder, imageBounds.bottom};

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        Rect srcPart = new Rect();
        RectF dstPart = new RectF();
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                dstPart.set(dstX[column], dstY[row], dstX[column + 1], dstY[row + 1]);
                // Source edges are rounded because Rect holds whole pixels.
                srcPart.set(
                        Math.round(srcX[column]), Math.round(srcY[row]),
                        Math.round(srcX[column + 1]), Math.round(srcY[row + 1])
                );
                // Cells of zero size (a border share of 0 or 0.5) and cells outside the rendered
                // region are skipped.
                if (dstPart.width() > 0 && dstPart.height() > 0 && !srcPart.isEmpty() && RectF.intersects(dstPart, dst)) {
                    canvas.drawBitmap(frame, srcPart, dstPart, paint);
                }
            }
        }
    }
}
