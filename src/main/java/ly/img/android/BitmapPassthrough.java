/*
 * Returns the given bitmap itself, unchanged; SdkContext.checkFitting routes every call through
 * it.
 */
package ly.img.android;

import android.graphics.Bitmap;

public class BitmapPassthrough {

    public static Bitmap passThrough(Bitmap bm) {
        return bm;
    }

}
