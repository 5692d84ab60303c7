package ly.img.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v8.renderscript.RenderScript;

public class PESDK {

    /**
     * Call in Application onCreate if you need to use the SDK
     *
     * @param context Application Context
     */
    public static void init(Context context) {
        // Passes a fixed license value into the same path as the two-argument overload.
        SdkContext.initSdk(context, "LICENSE");
    }

    /**
     * Call in Application onCreate if you need to use the SDK
     *
     * @param context Application Context
     * @param license the license
     */
    public static void init(Context context, String license) {
        SdkContext.initSdk(context, license);
    }

    /**
     * Each call counts one edit through the authorization manager.
     */
    public static void saveEdit() {
        SdkContext.saveEdit();
    }

    /**
     * Null save Resource Access for external classes
     */
    public static Resources getAppResource() {
        return SdkContext.getResources();
    }

    /**
     * Throws if init has not run, unlike getAppResource.
     */
    public static Object getAppSystemService(String systemService) {
        return SdkContext.getSystemService(systemService);
    }

    /**
     * RenderScript Access for external classes
     */
    public static RenderScript getAppRsContext() {
        return SdkContext.getRenderScript();
    }

    /**
     * Context Access for external classes
     */
    public static Context getAppContext() {
        return SdkContext.getAppContext();
    }

    /**
     * Returns the given bitmap unchanged.
     */
    public static Bitmap checkFitting(Bitmap bm) {
        return SdkContext.checkFitting(bm);
    }
}
