package ly.img.android.sdk.brush.models;

/**
 * Settings of a brush stroke: size in image pixels, hardness from 0 (soft edge) to 1 (hard edge)
 * and the ARGB color.
 */
public class Brush {
    private final float size;
    private final float hardness;
    private final int color;

    /**
     * Values are kept as given. PaintChunkDrawer clamps hardness to 0 to 1 when drawing, and
     * nothing here changes after construction.
     */
    public Brush(float size, float hardness, int color) {
        this.size = size;
        this.hardness = hardness;
        this.color = color;
    }

    public float getSize() {
        return size;
    }

    public float getHardness() {
        return hardness;
    }

    public int getColor() {
        return color;
    }
}
