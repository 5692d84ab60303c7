/*
 * Stand-in for the device's RenderScript runtime: an allocation holds the ARGB pixels of a
 * bitmap and copies them to and from bitmaps.
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {

    public static final int USAGE_SCRIPT = 0x0001;

    private final Type type;
    int[] pixels;

    private Allocation(RenderScript rs, int width, int height) {
        this.type = new Type(Element.U8_4(rs), width, height);
        this.pixels = new int[width * height];
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        Allocation allocation = new Allocation(rs, bitmap.getWidth(), bitmap.getHeight());
        bitmap.getPixels(allocation.pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return allocation;
    }

    public Type getType() {
        return type;
    }

    /**
     * The pixels live in one place only, so there is nothing to sync.
     */
    public void syncAll(int srcLocation) {
    }

    public void copyTo(Bitmap bitmap) {
        bitmap.setPixels(pixels, 0, type.getX(), 0, 0, type.getX(), type.getY());
    }

    public void copyFrom(Bitmap bitmap) {
        bitmap.getPixels(pixels, 0, type.getX(), 0, 0, type.getX(), type.getY());
    }

    public void destroy() {
        pixels = new int[0];
    }
}
