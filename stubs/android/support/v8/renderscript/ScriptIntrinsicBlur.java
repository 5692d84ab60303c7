/*
 * Stand-in for the device's RenderScript runtime: the Gaussian blur intrinsic, computed in plain
 * Java (two separable passes over the ARGB channels).
 */
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur extends Script {

    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur(RenderScript rs) {
        super(rs);
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        if (!e.isCompatible(Element.U8_4(rs))) {
            throw new RSRuntimeException("Unsupported element type.");
        }
        return new ScriptIntrinsicBlur(rs);
    }

    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new RSRuntimeException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation aout) {
        int width = aout.getType().getX();
        int height = aout.getType().getY();
        if (input.getType().getX() != width || input.getType().getY() != height) {
            throw new RSRuntimeException("Input and output sizes differ.");
        }
        float[] kernel = createKernel(radius);
        int[] tmp = new int[width * height];
        pass(input.pixels, tmp, width, height, kernel, 1, width);
        pass(tmp, aout.pixels, height, width, kernel, width, 1);
    }

    private static float[] createKernel(float radius) {
        int r = (int) Math.ceil(radius);
        float sigma = 0.4f * radius + 0.6f;
        float[] kernel = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            kernel[i + r] = (float) Math.exp(-(i * i) / (2f * sigma * sigma));
            sum += kernel[i + r];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        return kernel;
    }

    /**
     * Blurs each line of length `length` (pixel step `step`); lines are `lineStep` apart.
     */
    private static void pass(int[] src, int[] dst, int length, int lines, float[] kernel, int step, int lineStep) {
        int r = kernel.length / 2;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                float alpha = 0, red = 0, green = 0, blue = 0;
                for (int k = -r; k <= r; k++) {
                    int j = Math.min(length - 1, Math.max(0, i + k));
                    int c = src[base + j * step];
                    float w = kernel[k + r];
                    alpha += w * (c >>> 24);
                    red += w * ((c >> 16) & 0xff);
                    green += w * ((c >> 8) & 0xff);
                    blue += w * (c & 0xff);
                }
                dst[base + i * step] = Math.round(alpha) << 24 | Math.round(red) << 16 | Math.round(green) << 8 | Math.round(blue);
            }
        }
    }
}
