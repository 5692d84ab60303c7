package ly.img.android.opengl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;

/**
 * Picks the EGL config of a GlTextureView: RGBA 8888, a 16 bit depth buffer only when asked for,
 * renderable by the given GLES version and usable for window and pbuffer surfaces.
 */
public class ConfigChooser {

    private final boolean withDepth;
    private final int glesVersion;

    /**
     * @param withDepth   true if the config needs a depth buffer
     * @param glesVersion the major GLES version the config must render (2 or 3)
     */
    public ConfigChooser(boolean withDepth, int glesVersion) {
        this.withDepth = withDepth;
        this.glesVersion = glesVersion;
    }

    /**
     * Returns the first config EGL offers for the attributes.
     *
     * @throws IllegalStateException if the display has no such config
     */
    public EGLConfig chooseConfig(EGLDisplay display) {
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_DEPTH_SIZE, withDepth ? 16 : 0,
                EGL14.EGL_STENCIL_SIZE, 0,
                EGL14.EGL_RENDERABLE_TYPE, glesVersion >= 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        // Only one config is requested, so this is the first in EGL's own sort order.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Both the result and the count are checked, because eglChooseConfig can succeed and still
        // match no config.
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, configs.length, numConfigs, 0)
                || numConfigs[0] <= 0 || configs[0] == null) {
            throw new IllegalStateException("No EGL config for GLES " + glesVersion + (withDepth ? " with depth" : ""));
        }
        return configs[0];
    }
}
