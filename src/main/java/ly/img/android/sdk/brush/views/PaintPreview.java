package ly.img.android.sdk.brush.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import ly.img.android.sdk.brush.BitmapLayer;
import ly.img.android.sdk.brush.drawer.PaintingDrawer;
import ly.img.android.sdk.brush.models.Painting;

/**
 * Shows a painting live. The view covers the image rect, so the painting's image-local points are
 * its own coordinates. The strokes are rendered into a bitmap of the view's size (soft edges need
 * a software canvas) and that bitmap is drawn; each change of the painting renders it again.
 */
public class PaintPreview extends View implements Painting.Callback {
    private final Painting painting;
    private final PaintingDrawer paintingDrawer;
    private BitmapLayer paintingLayer;
    /**
     * Volatile, since onPaintingChanged may set it on another thread than the one running onDraw.
     */
    private volatile boolean paintingChanged = true;

    public PaintPreview(Context context, Painting painting) {
        super(context);
        this.painting = painting;
        this.paintingDrawer = new PaintingDrawer(painting);
        setWillNotDraw(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // addCallback skips duplicates, so attaching again does not register twice.
        painting.addCallback(this);
        // Changes made while detached went unnoticed, so the first draw after attaching renders
        // again.
        paintingChanged = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        painting.removeCallback(this);
    }

    @Override
    public void onPaintingChanged(Painting painting) {
        paintingChanged = true;
        // Points may come from any thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Before layout the size is 0. A layer would be raised to 1 x 1 and replaced at once.
        if (width <= 0 || height <= 0) {
            return;
        }
        if (paintingLayer == null || !paintingLayer.hasSize(width, height)) {
            paintingLayer = new BitmapLayer(width, height, Bitmap.Config.ARGB_8888);
            // A new bitmap is empty, so it must be rendered even without a change.
            paintingChanged = true;
        }
        if (paintingChanged) {
            // Cleared before rendering, so a change arriving during the render sets it again and
            // brings another pass.
            paintingChanged = false;
            // One painting unit is one view pixel.
            paintingDrawer.draw(paintingLayer, true, 1f);
        }
        canvas.drawBitmap(paintingLayer.getBitmap(), 0, 0, null);
    }
}
