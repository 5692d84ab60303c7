/*
 * Shows the live camera image in an OpenGL texture view that PreviewRenderer draws. GL and camera
 * calls go to the GL thread with queueEvent, and layout requests go to the UI thread with post.
 * onResume and onCameraReady attach the camera to the renderer, and onPause releases it.
 */
package ly.img.android.sdk.views;

import android.content.Context;
import android.opengl.GLES20;
import android.util.AttributeSet;

import ly.img.android.acs.Camera;
import ly.img.android.acs.CameraView;
import ly.img.android.opengl.ConfigChooser;
import ly.img.android.opengl.ContextFactory;
import ly.img.android.opengl.GlTextureView;
import ly.img.android.sdk.models.config.interfaces.ImageFilterInterface;
import ly.img.android.sdk.renderer.PreviewRenderer;
import ly.img.android.sdk.utils.Trace;

public class GlCameraPreview extends GlTextureView implements CameraView.Preview, PreviewRenderer.RendererCallback {

    /**
     * Shared camera instance; this view only hands it to the renderer and forwards update calls.
     */
    private final Camera camera = Camera.getInstance();
    protected final PreviewRenderer renderer;
    private boolean previewing = false;
    final boolean initialized;

    public GlCameraPreview(Context context) {
        this(context, null);
    }

    public GlCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialized = true;
        setEGLConfigChooser(new ConfigChooser(false, 2));
        setEGLContextFactory(new ContextFactory(2));
        renderer = new PreviewRenderer(this);
        setRenderer(renderer);
        // Continuous mode redraws every frame without any requestRender call, so new camera frames
        // appear on their own.
        setRenderMode(RENDERMODE_CONTINUOUSLY);
    }

    private synchronized void startPreview() {
        // Runs on the GL thread, where the renderer's GL context is current.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                Trace.log("GLT", "onStartPreview", camera);
                renderer.setCamera(camera, true);
            }

        }
        );
        // requestLayout has to come from the UI thread, so it is posted rather than queued.
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        }
        );
    }

    @Override
    public void onPause() {
        super.onPause();
        stopPreview();
        Trace.log("GLT", "pause");
    }

    @Override
    public void onViewportChanged(final int width, final int height) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // glViewport only affects the context current on the calling thread, so it is
                // queued to the GL thread.
                GLES20.glViewport(0, 0, width, height);
            }
        }
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        startPreview();
        Trace.log("GLT", "resume");
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public synchronized void onCameraReady() {
        // Set before the start is queued; stopPreview clears it later on the GL thread.
        this.previewing = true;
        startPreview();
    }

    @Override
    public synchronized void onCameraUpdate() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // camera.update runs on the GL thread alongside rendering.
                camera.update();
            }
        }
        );
    }

    public synchronized void stopPreview() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.releaseCamera();
                previewing = false;
                Trace.log("GLT", "stopPreview");
            }
        }
        );

    }

    public ImageFilterInterface getFilter() {
        // Reads the renderer on the calling thread, so a filter passed to setFilter just before
        // may still be waiting in the GL queue.
        return renderer.getFilter();
    }

    public synchronized void setFilter(final ImageFilterInterface filter) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setFilter(filter);
            }
        }
        );
    }

}
