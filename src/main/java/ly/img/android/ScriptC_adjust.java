package ly.img.android;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Script;
import android.support.v8.renderscript.ScriptC;

/**
 * Binding for the adjust script. Each index must match the script's own slot order. Variable and
 * kernel indices are separate numberings, so mode and adjust_out can both use 2.
 */
public class ScriptC_adjust extends ScriptC {
    private final static int mExportVarIdx_brightness = 5;
    private float mExportVar_brightness;
    /**
     * setVar runs first, so the cached copy changes only if the script accepted the value.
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
    /**
     * Only U8_4 (RGBA bytes) is accepted; other element types throw before launch. ain goes in the
     * output position with no input, so it sets the launch size and receives the kernel's writes.
     */
    public void forEach_adjust(Allocation ain, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(rgbaElement)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }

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
    /**
     * Same U8_4 check and output-only launch as forEach_adjust.
     */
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

    private final static int mExportForEachIdx_clarity = 3;
    /**
     * Reads the input allocation and writes aout, which sets the launch size. Same U8_4 check as
     * forEach_adjust.
     */
    public void forEachClarity(Allocation aout) {
        // check aout
        if (!aout.getType().getElement().isCompatible(rgbaElement)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }

        forEach(mExportForEachIdx_clarity, (Allocation) null, aout, null, null);
    }

    private final static int mExportForEachIdx_highlightShadow = 4;
    /**
     * Works in place on the highlight and shadow allocation; ain sets the launch size.
     */
    public void forEachHighlightShadow(Allocation ain) {
        // check ain
        if (!ain.getType().getElement().isCompatible(rgbaElement)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }

        forEach(mExportForEachIdx_highlightShadow, (Allocation) null, ain, null, null);
    }

    public ScriptC_adjust(RenderScript rs) {
        super(rs, "adjust", adjustBitCode.getBitCode32(), adjustBitCode.getBitCode64());
        __ALLOCATION = Element.ALLOCATION(rs);
        mExportVar_mode = 0;
        __I32 = Element.I32(rs);
        mExportVar_offset = 0;
        // These are only the Java copies: levels 256, brightness 1, contrast 0, mode and offset 0.
        // Nothing is pushed to the script here.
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
    /**
     * Null launch options cover the whole allocation.
     */
    public void invoke_runAdjust(Allocation input) {
        forEach_adjust(input, null);
    }

    public void invoke_runAdjustOut(Allocation input) {
        forEach_adjust_out(input, null);
    }

}
