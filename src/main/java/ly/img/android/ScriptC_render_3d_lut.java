/*
 * Java binding for the "render_3d_lut" RenderScript: setters push the input allocation, output
 * allocation and LUT size into script globals by slot and keep Java copies. Two kernels, render
 * and render_out, are launched over a U8_4 allocation. The lutSize global is a 16-bit value, so it
 * goes through a FieldPacker.
 */
package ly.img.android;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.FieldPacker;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Script;
import android.support.v8.renderscript.ScriptC;

public class ScriptC_render_3d_lut extends ScriptC {
    private final static int mExportVarIdx_inputAllocation = 0;
    private Allocation mExportVar_inputAllocation;
    public synchronized void set_inputAllocation(Allocation v) {
        setVar(mExportVarIdx_inputAllocation, v);
        mExportVar_inputAllocation = v;
    }

    private final static int mExportForEachIdx_render = 1;
    public void forEach_render(Allocation ain, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(rgbaElement)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }

        // Launches with no input and ain as the output, so ain's size sets the range; a null sc
        // covers all of it.
        forEach(mExportForEachIdx_render, (Allocation) null, ain, null, sc);
    }

    private final static int mExportVarIdx_lutSize = 2;
    private short mExportVar_lutSize;
    private FieldPacker lutSize_fp;
    public synchronized void set_lutSize(short v) {
        // The 2-byte packer is created once and rewound on later calls, so each call writes its
        // short at offset 0 instead of past the end.
        if (lutSize_fp!= null) {
            lutSize_fp.reset();
        } else {
            lutSize_fp = new FieldPacker(2);
        }

        lutSize_fp.addI16(v);
        setVar(mExportVarIdx_lutSize, lutSize_fp);
        mExportVar_lutSize = v;
    }

    private final static int mExportVarIdx_outputAllocation = 1;
    private Allocation mExportVar_outputAllocation;
    public synchronized void set_outputAllocation(Allocation v) {
        setVar(mExportVarIdx_outputAllocation, v);
        mExportVar_outputAllocation = v;
    }

    private final static int mExportForEachIdx_render_out = 2;
    public void forEach_render_out(Allocation ain, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(rgbaElement)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }

        // Same element check and launch shape as forEach_render, but through kernel slot 2.
        forEach(mExportForEachIdx_render_out, (Allocation) null, ain, null, sc);
    }

    public ScriptC_render_3d_lut(RenderScript rs) {
        super(rs, "render_3d_lut", render_3d_lutBitCode.getBitCode32(), render_3d_lutBitCode.getBitCode64());
        __ALLOCATION = Element.ALLOCATION(rs);
        __I16 = Element.I16(rs);
        rgbaElement = Element.U8_4(rs);
    }

    private Element rgbaElement;
    private Element __ALLOCATION;
    private Element __I16;
    public void invoke_runRender(Allocation input) {
        // Runs render over the whole of input with no launch options.
        forEach_render(input, null);
    }

    public void invoke_runRenderOut(Allocation input) {
        forEach_render_out(input, null);
    }

}
