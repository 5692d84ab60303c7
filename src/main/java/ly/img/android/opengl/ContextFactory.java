package ly.img.android.opengl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

/**
 * Creates and destroys the EGL context of a GlTextureView for one GLES client version.
 */
public class ContextFactory {

    private final int clientVersion;

    /**
     * @param clientVersion the GLES client version of the context (2 or 3)
     */
    public ContextFactory(int clientVersion) {
        this.clientVersion = clientVersion;
    }

    /**
     * @return the new context, or EGL_NO_CONTEXT (or null) if EGL refused it
     */
    public EGLContext createContext(EGLDisplay display, EGLConfig config) {
        int[] attributes = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion,
                EGL14.EGL_NONE
        };
        // EGL_NO_CONTEXT as the share context: no GL objects are shared with any other context.
        return EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, attributes, 0);
    }

    public void destroyContext(EGLDisplay display, EGLContext context) {
        EGL14.eglDestroyContext(display, context);
    }
}
