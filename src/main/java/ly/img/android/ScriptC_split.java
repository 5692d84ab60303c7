/*
 * Java binding for the "split" RenderScript: the two setters place the input and output
 * allocations in script globals 0 and 1. The split and split_out kernels run over a U8_4
 * allocation, either directly through forEach or through the invoke helpers with no launch
 * options.
 */
package ly.img.android;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Script;
import android.support.v8.renderscript.ScriptC;

public class ScriptC_split extends ScriptC {
    private final static int mExportVarIdx_inputAllocation = 0;
    private Allocation mExportVar_inputAllocation;
    public synchronized void set_inputAllocation(Allocation v) {
        setVar(mExportVarIdx_inputAllocation, v);
        mExportVar_inputAllocation = v;
    }

    private final static int mExportForEachIdx_split = 1;
    public void forEach_split(Allocation ain, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(rgbaElement)) {
            // Throws RSRuntimeException unless ain holds four unsigned bytes per cell.
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }

        // There is no input allocation; ain is passed as the output, so its dimensions decide how
        // many cells the kernel runs over.
        forEach(mExportForEachIdx_split, (Allocation) null, ain, null, sc);
    }

    private final static int mExportVarIdx_outputAllocation = 1;
    private Allocation mExportVar_outputAllocation;
    public synchronized void set_outputAllocation(Allocation v) {
        setVar(mExportVarIdx_outputAllocation, v);
        mExportVar_outputAllocation = v;
    }

    private final static int mExportForEachIdx_split_out = 2;
    public void forEach_split_out(Allocation ain, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(rgbaElement)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }

        forEach(mExportForEachIdx_split_out, (Allocation) null, ain, null, sc);
    }

    public ScriptC_split(RenderScript rs) {
        super(rs, "split", splitBitCode.getBitCode32(), splitBitCode.getBitCode64());
        __ALLOCATION = Element.ALLOCATION(rs);
        rgbaElement = Element.U8_4(rs);
    }

    private Element rgbaElement;
    private Element __ALLOCATION;
    public void invoke_runSplit(Allocation input) {
        forEach_split(input, null);
    }

    public void invoke_runSplitOut(Allocation input) {
        // Same as forEach_split_out(input, null), covering the whole allocation.
        forEach_split_out(input, null);
    }

}
