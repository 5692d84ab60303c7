/*
 * Stand-in for the device's RenderScript runtime: the data type of one allocation cell.
 */
package android.support.v8.renderscript;

public class Element {

    private final String kind;

    private Element(String kind) {
        this.kind = kind;
    }

    public static Element ALLOCATION(RenderScript rs) {
        return new Element("ALLOCATION");
    }

    public static Element I16(RenderScript rs) {
        return new Element("I16");
    }

    public static Element I32(RenderScript rs) {
        return new Element("I32");
    }

    public static Element F32(RenderScript rs) {
        return new Element("F32");
    }

    public static Element U8_4(RenderScript rs) {
        return new Element("U8_4");
    }

    public boolean isCompatible(Element other) {
        return other != null && kind.equals(other.kind);
    }
}
