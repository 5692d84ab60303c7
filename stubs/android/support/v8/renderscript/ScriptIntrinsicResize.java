/*
 * Stand-in for the device's RenderScript runtime: the bicubic resize intrinsic, computed in plain
 * Java. The output size is that of the output allocation.
 */
package android.support.v8.renderscript;

public class ScriptIntrinsicResize extends Script {

    private Allocation input;

    private ScriptIntrinsicResize(RenderScript rs) {
        super(rs);
    }

    public static ScriptIntrinsicResize create(RenderScript rs) {
        return new ScriptIntrinsicResize(rs);
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach_bicubic(Allocation aout) {
        int inW = input.getType().getX();
        int inH = input.getType().getY();
        int outW = aout.getType().getX();
        int outH = aout.getType().getY();
        float scaleX = (float) inW / outW;
        float scaleY = (float) inH / outH;
        for (int y = 0; y < outH; y++) {
            float srcY = (y + 0.5f) * scaleY - 0.5f;
            int y0 = (int) Math.floor(srcY);
            float fy = srcY - y0;
            for (int x = 0; x < outW; x++) {
                float srcX = (x + 0.5f) * scaleX - 0.5f;
                int x0 = (int) Math.floor(srcX);
                float fx = srcX - x0;
                int color = 0;
                for (int shift = 0; shift < 32; shift += 8) {
                    float value = 0;
                    for (int m = -1; m <= 2; m++) {
                        int row = Math.min(inH - 1, Math.max(0, y0 + m)) * inW;
                        float wy = cubic(m - fy);
                        for (int n = -1; n <= 2; n++) {
                            int px = input.pixels[row + Math.min(inW - 1, Math.max(0, x0 + n))];
                            value += wy * cubic(n - fx) * ((px >>> shift) & 0xff);
                        }
                    }
                    color |= Math.min(255, Math.max(0, Math.round(value))) << shift;
                }
                aout.pixels[y * outW + x] = color;
            }
        }
    }

    /**
     * Keys' cubic convolution weight (a = -0.5).
     */
    private static float cubic(float t) {
        t = Math.abs(t);
        if (t <= 1) {
            return (1.5f * t - 2.5f) * t * t + 1;
        } else if (t < 2) {
            return ((-0.5f * t + 2.5f) * t - 4) * t + 2;
        }
        return 0;
    }
}
