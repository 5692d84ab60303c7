/*
 * Stand-in for the support library's AppCompatDrawableManager: hands on to the Android framework's
 * Context.getDrawable (called members only).
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class AppCompatDrawableManager {

    private static AppCompatDrawableManager instance;

    private AppCompatDrawableManager() {
    }

    /**
     * @return the shared instance
     */
    public static synchronized AppCompatDrawableManager get() {
        if (instance == null) {
            instance = new AppCompatDrawableManager();
        }
        return instance;
    }

    /**
     * Loads a drawable resource (raster or XML, vectors included) through the framework.
     */
    public Drawable getDrawable(Context context, int resId) {
        // Applies no tint, unlike the library's manager.
        return context.getDrawable(resId);
    }
}
