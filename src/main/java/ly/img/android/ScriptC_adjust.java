/*
 * Java binding for the "adjust" RenderScript: each setter writes a script global by slot index and
 * keeps a Java mirror of the value, and the forEach_ methods launch script kernels. The clarity
 * and highlight/shadow passes run in Java and read only those mirrors, so their setters must run
 * first. Those passes copy an allocation out through an ARGB_8888 bitmap of (maxX + 1) by (maxY +
 * 1), work on an int array, then copy it back.
 */
package ly.img.android;

import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Script;
import android.support.v8.renderscript.ScriptC;

public class ScriptC_adjust extends ScriptC {
    /**
     * Slot of the brightness global; variable slots and kernel slots are numbered separately, so
     * variable slot 2 and kernel slot 2 do not clash.
     */
    private final static int mExportVarIdx_brightness = 5;
    private float mExportVar_brightness;
    /**
     * Synchronized so the script global and its Java mirror change together under the instance
     * lock; every setter below follows the same pattern.
     */
    public synchronized void set_brightness(float v) {
        setVar(mExportVarIdx_brightness, v);
        mExportVar_brightness = v;
    }

    private final static int mExportVarIdx_mode = 2;
    private int mExportVar_mode;
    public synchronized void set_mode(int v) {
        setVar(mExportVarIdx_mode, v);
        mExportVar_mode = v;
    }

    private final static int mExportVarIdx_inputAllocation = 0;
    private Allocation mExportVar_inputAllocation;
    public synchronized void set_inputAllocation(Allocation v) {
        setVar(mExportVarIdx_inputAllocation, v);
        mExportVar_inputAllocation = v;
    }

    private final static int mExportForEachIdx_adjust = 1;
    public void forEach_adjust(Allocation ain, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(rgbaElement)) {
            // Rejects any element other than four unsigned bytes per cell before anything is sent
            // to the script.
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }

        // Launches with no input and ain as the output, so ain's dimensions set the kernel's
        // range; a null sc covers the whole allocation.
        forEach(mExportForEachIdx_adjust, (Allocation) null, ain, null, sc);
    }

    private final static int mExportVarIdx_contrast = 6;
    private float mExportVar_contrast;
    public synchronized void set_contrast(float v) {
        setVar(mExportVarIdx_contrast, v);
        mExportVar_contrast = v;
    }

    private final static int mExportVarIdx_offset = 3;
    private int mExportVar_offset;
    public synchronized void set_offset(int v) {
        setVar(mExportVarIdx_offset, v);
        mExportVar_offset = v;
    }

    private final static int mExportVarIdx_outputAllocation = 1;
    private Allocation mExportVar_outputAllocation;
    public synchronized void set_outputAllocation(Allocation v) {
        setVar(mExportVarIdx_outputAllocation, v);
        mExportVar_outputAllocation = v;
    }

    private final static int mExportForEachIdx_adjust_out = 2;
    public void forEach_adjust_out(Allocation ain, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(rgbaElement)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }

        forEach(mExportForEachIdx_adjust_out, (Allocation) null, ain, null, sc);
    }

    private final static int mExportVarIdx_levels = 4;
    private int mExportVar_levels;
    public synchronized void set_levels(int v) {
        setVar(mExportVarIdx_levels, v);
        mExportVar_levels = v;
    }

    /**
     * The same script global as set_inputAllocation.
     */
    public void setInputAllocation(Allocation v) {
        set_inputAllocation(v);
    }

    private final static int mExportVarIdx_maxX = 7;
    private int mExportVar_maxX;
    /**
     * maxX is the largest x index, so the width is maxX + 1; the Java passes take their dimensions
     * only from these mirrors.
     */
    public synchronized void setMaxX(int v) {
        setVar(mExportVarIdx_maxX, v);
        mExportVar_maxX = v;
    }

    private final static int mExportVarIdx_maxY = 8;
    private int mExportVar_maxY;
    public synchronized void setMaxY(int v) {
        setVar(mExportVarIdx_maxY, v);
        mExportVar_maxY = v;
    }

    private final static int mExportVarIdx_clarity = 9;
    private int mExportVar_clarity;
    /**
     * Fixed point, scaled by 256: 256 means no clarity.
     */
    public synchronized void setClarity(int v) {
        setVar(mExportVarIdx_clarity, v);
        mExportVar_clarity = v;
    }

    private final static int mExportVarIdx_shadow = 10;
    private float mExportVar_shadow;
    public synchronized void setShadow(float v) {
        setVar(mExportVarIdx_shadow, v);
        mExportVar_shadow = v;
    }

    private final static int mExportVarIdx_highlight = 11;
    private float mExportVar_highlight;
    public synchronized void setHighlight(float v) {
        setVar(mExportVarIdx_highlight, v);
        mExportVar_highlight = v;
    }

    private final static int mExportVarIdx_highlightShadowAllocation = 12;
    private Allocation mExportVar_highlightShadowAllocation;
    public synchronized void setHighlightShadowAllocation(Allocation v) {
        setVar(mExportVarIdx_highlightShadowAllocation, v);
        mExportVar_highlightShadowAllocation = v;
    }

    /**
     * The clarity kernel, run in Java: each colour channel of the input allocation moves away from
     * the mean of the pixel's 5x5 neighbourhood (clamped to maxX, maxY) by (clarity - 256) / 256,
     * into aout, which sets the launch size. Alpha is kept. Same U8_4 check as forEach_adjust.
     */
    public void forEachClarity(Allocation aout) {
        // check aout
        if (!aout.getType().getElement().isCompatible(rgbaElement)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }

        // Row stride of the flat pixel array: maxX 99 gives width 100, so pixel (x, y) sits at
        // index y * 100 + x.
        int width = mExportVar_maxX + 1;
        // Reads the input global's pixels, so set_inputAllocation must have been called first; out
        // has the same length.
        int[] in = readPixels(mExportVar_inputAllocation);
        int[] out = new int[in.length];
        for (int y = 0; y <= mExportVar_maxY; y++) {
            for (int x = 0; x <= mExportVar_maxX; x++) {
                int red = 0, green = 0, blue = 0;
                for (int dy = -2; dy <= 2; dy++) {
                    for (int dx = -2; dx <= 2; dx++) {
                        // Clamping both coordinates repeats the edge pixels: at x = 0 the columns
                        // used are 0, 0, 0, 1, 2, so every sum still covers 25 samples.
                        int neighbour = in[Math.min(Math.max(y + dy, 0), mExportVar_maxY) * width + Math.min(Math.max(x + dx, 0), mExportVar_maxX)];
                        red += (neighbour >> 16) & 0xFF;
                        green += (neighbour >> 8) & 0xFF;
                        blue += neighbour & 0xFF;
                    }
                }
                int pixel = in[y * width + x];
                // clarity masks its own channel, so the raw shifted pixel can be passed in; alpha
                // is copied through by the 0xFF000000 mask.
                out[y * width + x] = (pixel & 0xFF000000) | clarity(pixel >> 16, red) << 16 | clarity(pixel >> 8, green) << 8 | clarity(pixel, blue);
            }
        }
        // Results go to aout rather than the input array, so the neighbourhood reads above never
        // see pixels already changed.
        writePixels(aout, out);
    }

    private int clarity(int channel, int neighbourhoodSum) {
        int value = channel & 0xFF;
        // value * 25 - sum is 25 times the distance from the mean. Example: value 100, mean 80
        // (sum 2000), clarity 512 gives 100 + 500 * 256 / 6400 = 120. Clarity 0, the Java default
        // before setClarity, gives about sum / 25, a plain 5x5 mean.
        return clamp(value + (value * 25 - neighbourhoodSum) * (mExportVar_clarity - 256) / (25 * 256));
    }

    /**
     * The highlight and shadow kernel, run in Java, in place on the highlight and shadow
     * allocation; ain sets the launch size. Shadow lifts (above 1) or deepens (below 1) the dark
     * tones, more the darker the pixel; highlight brightens or dims the light tones, more the
     * lighter the pixel; each by up to half the range at 1. Alpha is kept.
     */
    public void forEachHighlightShadow(Allocation ain) {
        // check ain
        if (!ain.getType().getElement().isCompatible(rgbaElement)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }

        // Reads and rewrites the highlight and shadow allocation itself; ain is only type-checked,
        // and the pixel count comes from maxX and maxY.
        int[] pixels = readPixels(mExportVar_highlightShadowAllocation);
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            // Luma from the 0.299, 0.587 and 0.114 weights, scaled to the range 0..1.
            float luminance = (0.299f * ((pixel >> 16) & 0xFF) + 0.587f * ((pixel >> 8) & 0xFF) + 0.114f * (pixel & 0xFF)) / 255f;
            // One offset is applied to all three channels. Shadow is weighted by (1 - luminance)
            // squared and counts from 1, while highlight is weighted by luminance squared and
            // counts from 0. Example: shadow 2, highlight 0, luminance 0.5 gives 127.5 * 0.25 =
            // 31.875, rounded to 32.
            int offset = Math.round(127.5f * ((mExportVar_shadow - 1f) * (1f - luminance) * (1f - luminance) + mExportVar_highlight * luminance * luminance));
            // Each channel is clamped on its own, so a black pixel with offset 32 becomes (32, 32,
            // 32).
            pixels[i] = (pixel & 0xFF000000) | clamp(((pixel >> 16) & 0xFF) + offset) << 16 | clamp(((pixel >> 8) & 0xFF) + offset) << 8 | clamp((pixel & 0xFF) + offset);
        }
        writePixels(mExportVar_highlightShadowAllocation, pixels);
    }

    private static int clamp(int value) {
        // Saturates to one byte: 300 becomes 255 and -5 becomes 0.
        return Math.min(Math.max(value, 0), 255);
    }

    /**
     * The allocation's pixels (maxX + 1 by maxY + 1) as ARGB, read through a bitmap.
     */
    private int[] readPixels(Allocation allocation) {
        int width = mExportVar_maxX + 1, height = mExportVar_maxY + 1;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The bitmap is sized from maxX and maxY, so the allocation must hold exactly (maxX + 1)
        // by (maxY + 1) cells for copyTo to accept it.
        allocation.copyTo(bitmap);
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    private void writePixels(Allocation allocation, int[] pixels) {
        // Wraps the ARGB ints in a new bitmap of the same size and copies that into the
        // allocation.
        allocation.copyFrom(Bitmap.createBitmap(pixels, mExportVar_maxX + 1, mExportVar_maxY + 1, Bitmap.Config.ARGB_8888));
    }

    public ScriptC_adjust(RenderScript rs) {
        super(rs, "adjust", adjustBitCode.getBitCode32(), adjustBitCode.getBitCode64());
        __ALLOCATION = Element.ALLOCATION(rs);
        // Only these mirrors get starting values; maxX, maxY, clarity, shadow, highlight and the
        // allocations stay at Java defaults (0 or null) until their setters run.
        mExportVar_mode = 0;
        __I32 = Element.I32(rs);
        mExportVar_offset = 0;
        mExportVar_levels = 256;
        mExportVar_brightness = 1f;
        __F32 = Element.F32(rs);
        mExportVar_contrast = 0f;
        rgbaElement = Element.U8_4(rs);
    }

    private Element rgbaElement;
    private Element __ALLOCATION;
    private Element __I32;
    private Element __F32;
    public void invoke_runAdjust(Allocation input) {
        // A null LaunchOptions runs the kernel over the whole of input.
        forEach_adjust(input, null);
    }

    public void invoke_runAdjustOut(Allocation input) {
        forEach_adjust_out(input, null);
    }

}
