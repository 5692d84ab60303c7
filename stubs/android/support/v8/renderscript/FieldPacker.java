/*
 * Stand-in for the device's RenderScript runtime: packs script values. No script reads them here
 * (see ScriptC), so nothing is kept.
 */
package android.support.v8.renderscript;

public class FieldPacker {

    public FieldPacker(int length) {
    }

    public void reset() {
    }

    public void addI16(short v) {
    }
}
