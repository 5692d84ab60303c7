/*
 * Stand-in for the device's RenderScript runtime: a compiled script. Its kernels are device
 * bitcode and no RenderScript compiler or driver exists here, so no script reads its globals and
 * a launch runs no kernel: the output allocation keeps the pixels it holds.
 */
package android.support.v8.renderscript;

public class ScriptC extends Script {

    protected ScriptC(RenderScript rs, String resName, byte[] bitCode32, byte[] bitCode64) {
        super(rs);
    }

    public void setVar(int index, float v) {
    }

    public void setVar(int index, int v) {
    }

    public void setVar(int index, Allocation v) {
    }

    public void setVar(int index, FieldPacker v) {
    }

    protected void forEach(int slot, Allocation ain, Allocation aout, FieldPacker v, Script.LaunchOptions sc) {
        if (ain == null && aout == null) {
            throw new RSRuntimeException("At least one of ain or aout is required to be non-null.");
        }
    }
}
