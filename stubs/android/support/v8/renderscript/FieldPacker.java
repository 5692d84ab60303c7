/*
 * Stand-in for the device's RenderScript runtime: packs script values into bytes.
 */
package android.support.v8.renderscript;

public class FieldPacker {

    private final byte[] data;
    private int pos;

    public FieldPacker(int length) {
        data = new byte[length];
    }

    public void reset() {
        pos = 0;
    }

    public void addI16(short v) {
        data[pos++] = (byte) (v & 0xff);
        data[pos++] = (byte) (v >> 8);
    }

    public byte[] getData() {
        return data;
    }
}
