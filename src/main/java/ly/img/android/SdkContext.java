/*
 * Holds the process-wide application context and a lazily built RenderScript instance for the SDK.
 * initSdk must run first: it stores the context, reflectively calls PESDKInit.init, then verifies
 * the license. Until then getAppContext and every accessor built on it throw, except getResources,
 * which logs and falls back to system resources. RenderScript errors are logged and its messages
 * are dropped.
 */
package ly.img.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v8.renderscript.RenderScript;
import android.util.Log;

import java.lang.reflect.Method;

import ly.img.android.authorization.AuthorizationManager;

public class SdkContext {

    private static RenderScript renderScript = null;
    private static Context appContext;


    public static SharedPreferences getSharedPreferences(String name, int mode) {
        return getAppContext().getSharedPreferences(name, mode);
    }

    public static Resources getResources() {

        if (appContext != null) {
            return appContext.getResources();
        } else {
            Log.e("ImgLySdk", "Please Call PESDK.init() in Application onCreate");
            return Resources.getSystem();
        }
    }

    public static Bitmap checkFitting(Bitmap bm) {
        return BitmapPassthrough.passThrough(bm);
    }

    public static Object getSystemService(String service) {
        return getAppContext().getSystemService(service);
    }


    public static void initSdk(Context context, String license) {
        try {
            // Forces android.os.AsyncTask to be loaded and initialized on the calling thread; any
            // failure is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {/* ignore */}

        // Stored before the reflective call because PESDKInit.init reads the context through
        // getAppContext.
        SdkContext.appContext = context;
        try {
            Class<?> cl;
            Method m;
            cl = Class.forName("ly.img.android.PESDKInit");
            m = cl.getDeclaredMethod("init");
            m.setAccessible(true);
            m.invoke(null);
        } catch (Exception e) {
            // Any reflection failure, or an exception thrown inside init, aborts initialisation as
            // an unchecked exception.
            throw new RuntimeException(e);
        }

        // The license check runs last, once the context is available.
        AuthorizationManager.getInstance().verifyLicense(license);
    }

    public static RenderScript getRenderScript() {
        if (SdkContext.renderScript == null) {
            // Created on first use and reused for the rest of the process; initSdk must have run
            // first, since getAppContext throws otherwise.
            SdkContext.renderScript = RenderScript.create(SdkContext.getAppContext());

            SdkContext.renderScript.setPriority(RenderScript.Priority.LOW);

            SdkContext.renderScript.setErrorHandler(new RsErrorHandler());
            SdkContext.renderScript.setMessageHandler(new RsMessageHandler());
        }
        return SdkContext.renderScript;
    }

    public static String getPackageName() {
        return getAppContext().getPackageName();
    }


    public static Context getAppContext() {
        if (appContext == null) {
            throw new RuntimeException("Please Call PESDK.init() in Application onCreate");
        } else {
            return appContext;
        }
    }

    public static void saveEdit() {
        AuthorizationManager.getInstance().countEdit();
    }

    private static class RsErrorHandler extends RenderScript.RSErrorHandler {

        @Override
        public void run() {
            Log.e("PESDK_Rs", "RenderscriptError:" + mErrorNum + " - " + mErrorMessage);
        }
    }

    private static class RsMessageHandler extends RenderScript.RSMessageHandler {

        @Override
        public void run() {

        }
    }
}
