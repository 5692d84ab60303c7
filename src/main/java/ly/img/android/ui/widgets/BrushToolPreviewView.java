/*
 * Draws a sample brush stroke, a fixed zigzag through four points, so the current brush size,
 * hardness and color can be previewed. Setters only store values; the stroke is rebuilt from them
 * on a size change and on refresh, which also schedules a redraw. rebuildPreview builds a
 * one-chunk Painting and a PaintChunkDrawer that onDraw uses; nothing is drawn before the first
 * rebuild.
 */
package ly.img.android.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import ly.img.android.sdk.brush.drawer.PaintChunkDrawer;
import ly.img.android.sdk.brush.models.Brush;
import ly.img.android.sdk.brush.models.PaintChunk;
import ly.img.android.sdk.brush.models.Painting;

public class BrushToolPreviewView extends RecyclerView {

    private float brushSize;
    private int brushColor;
    private float brushHardness;
    private int viewWidth;
    private int viewHeight;
    private Painting painting;
    private PaintChunkDrawer chunkDrawer;

    public BrushToolPreviewView(Context context) {
        this(context, null);
    }

    public BrushToolPreviewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BrushToolPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        brushSize = 10;
        brushColor = Color.TRANSPARENT;
        brushHardness = 1;
        viewWidth = 1;
        viewHeight = 1;
        painting = new Painting();

        // ViewGroups skip onDraw by default; clearing this flag lets onDraw paint the stroke.
        setWillNotDraw(false);
    }

    private void rebuildPreview(int width, int height) {
        // The margin is the brush size plus 10 dp, rounded up; size 10 at density 2 gives 30 px.
        // It keeps the stroke inside the view.
        int margin = (int) Math.ceil(brushSize + getResources().getDisplayMetrics().density * 10);

        int right = width - margin;
        int bottom = height - margin;
        int drawWidth = right - margin;
        Brush brush = new Brush(brushSize, brushHardness, brushColor);
        // Old chunks are cleared, so the painting holds only the new stroke.
        painting.getChunks().clear();

        PaintChunk chunk = painting.startChunk(brush);

        // Zigzag stroke across the view
        painting.addPoint(margin, margin);
        // With width 300 and margin 30, drawWidth is 240, so the points are (30, 30), (90,
        // bottom), (150, 30) and (270, bottom).
        painting.addPoint(drawWidth / 4 + margin, bottom);
        painting.addPoint(drawWidth / 2 + margin, margin);
        painting.addPoint(right, bottom);
        painting.finishChunk();

        chunkDrawer = new PaintChunkDrawer(chunk);

        setLayerType(LAYER_TYPE_SOFTWARE, chunkDrawer.getPaint());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (chunkDrawer != null) {
            // chunkDrawer stays null until the first onSizeChanged or refresh, so nothing is drawn
            // before then.
            chunkDrawer.draw(canvas, 0);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Stored so refresh can rebuild at the last known size; before the first layout both are
        // 1.
        viewWidth = w;
        viewHeight = h;
        rebuildPreview(viewWidth, viewHeight);
    }

    /**
     * Sets the brush color used for the preview.
     *
     * @param color Integer-encoded form of the color
     */
    public void setColor(int color) {
        this.brushColor = color;
    }

    /**
     * Like setColor and setSize, this takes effect only after refresh or a size change.
     */
    public void setHardness(float hardness) {
        this.brushHardness = hardness;
    }

    public void setSize(float size) {
        brushSize = size;
    }

    /**
     * Updates the on-screen view to reflect recent changes to the properties or state
     */
    public void refresh() {
        rebuildPreview(viewWidth, viewHeight);
        // postInvalidate schedules the redraw and may be called from a non-UI thread.
        postInvalidate();
    }

}
