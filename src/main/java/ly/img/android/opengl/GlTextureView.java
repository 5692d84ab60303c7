package ly.img.android.opengl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLObjectHandle;
import android.opengl.EGLSurface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import java.util.ArrayList;

/**
 * TextureView that renders with GLES on its own thread, like a GLSurfaceView. The thread owns one
 * EGL context from setRenderer until release (or detach) and keeps it current all the time: on a
 * 1x1 pbuffer while there is nothing to show, on an EGL14 window surface over the view's
 * SurfaceTexture while the view is available and not paused. Queued events therefore always run
 * with the context current.
 */
public class GlTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Renders frame after frame, paced by eglSwapBuffers.
     */
    public static final int RENDERMODE_CONTINUOUSLY = 1;

    private static final String TAG = "GlTextureView";

    /**
     * Draws the frames of a GlTextureView. All calls come on its GL thread.
     */
    public interface Renderer {
        /**
         * The context is new (first start, after release or after the context was lost), so all
         * GL objects made in an earlier context are gone.
         */
        void onSurfaceCreated();

        /**
         * The window surface is new or has a new size.
         */
        void onSurfaceChanged(int width, int height);

        void onDrawFrame();
    }

    /**
     * Guards everything below that the GL thread shares with the other threads.
     */
    private final Object lock = new Object();
    private final ArrayList<Runnable> eventQueue = new ArrayList<>();
    private ConfigChooser configChooser;
    private ContextFactory contextFactory;
    private Renderer renderer;
    private GlThread glThread;
    private boolean paused = false;
    private SurfaceTexture surface;
    private int surfaceWidth;
    private int surfaceHeight;
    private boolean sizeChanged = false;

    public GlTextureView(Context context) {
        this(context, null);
    }

    public GlTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view listens to its own surface, so the GL thread learns when the surface comes,
        // changes size and goes.
        setSurfaceTextureListener(this);
    }

    /**
     * Must be called before setRenderer. Without it a GLES 2 config with depth is chosen.
     */
    public void setEGLConfigChooser(ConfigChooser configChooser) {
        checkRenderThreadState();
        this.configChooser = configChooser;
    }

    /**
     * Must be called before setRenderer. Without it a GLES 2 context is created.
     */
    public void setEGLContextFactory(ContextFactory contextFactory) {
        checkRenderThreadState();
        this.contextFactory = contextFactory;
    }

    /**
     * Sets the renderer and starts the GL thread. Can be called once.
     */
    public void setRenderer(Renderer renderer) {
        checkRenderThreadState();
        // Defaults: a GLES 2 config with a 16 bit depth buffer and a GLES 2 context.
        if (configChooser == null) {
            configChooser = new ConfigChooser(true, 2);
        }
        if (contextFactory == null) {
            contextFactory = new ContextFactory(2);
        }
        this.renderer = renderer;
        // The thread starts right away, even before attach. onAttachedToWindow starts one only
        // when an earlier detach released it.
        startThread();
    }

    /**
     * @param renderMode RENDERMODE_CONTINUOUSLY (1), the only mode
     */
    public void setRenderMode(int renderMode) {
        // Every frame is drawn continuously; there is no mode that renders only on request.
        if (renderMode != RENDERMODE_CONTINUOUSLY) {
            throw new IllegalArgumentException("renderMode " + renderMode);
        }
    }

    /**
     * Runs the runnable on the GL thread, in queue order and before the next frame. Events
     * queued while the thread is released wait for the next start.
     */
    public void queueEvent(Runnable runnable) {
        if (runnable == null) {
            throw new IllegalArgumentException("runnable must not be null");
        }
        synchronized (lock) {
            eventQueue.add(runnable);
            // Wakes the GL thread if it is waiting for work.
            lock.notifyAll();
        }
    }

    /**
     * Stops rendering and gives up the window surface; the context and queued events stay.
     */
    public void onPause() {
        synchronized (lock) {
            paused = true;
            lock.notifyAll();
        }
    }

    /**
     * Renders again after onPause.
     */
    public void onResume() {
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
        }
    }

    /**
     * Ends the GL thread after the events queued so far and destroys its EGL context. Waits for
     * the thread unless called on it. Attaching the view again starts a new thread.
     */
    public void release() {
        GlThread thread;
        synchronized (lock) {
            thread = glThread;
            // Cleared under the lock, so a second release returns at once and a later attach can
            // start a new thread.
            glThread = null;
            if (thread == null) {
                return;
            }
            thread.exitRequested = true;
            lock.notifyAll();
        }
        // A thread joining itself would block forever. When called from a queued event, the thread
        // ends once its queue is empty.
        if (thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // The interrupt flag is kept and release returns without waiting for the thread.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view released on detach gets a new thread and context when it comes back.
        boolean restart;
        synchronized (lock) {
            // Renderer set but no thread means an earlier detach released the thread.
            restart = renderer != null && glThread == null;
        }
        if (restart) {
            startThread();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The GL thread is stopped and its EGL surfaces destroyed before the view leaves the
        // window.
        release();
        super.onDetachedFromWindow();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        synchronized (lock) {
            surface = surfaceTexture;
            surfaceWidth = width;
            surfaceHeight = height;
            // A new surface always gets onSurfaceChanged, even when its size equals the old one.
            sizeChanged = true;
            lock.notifyAll();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        synchronized (lock) {
            surfaceWidth = width;
            surfaceHeight = height;
            sizeChanged = true;
            lock.notifyAll();
        }
    }

    /**
     * Waits until the GL thread no longer renders into the surface, because the TextureView
     * releases it when this returns true.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        synchronized (lock) {
            surface = null;
            lock.notifyAll();
            // releaseWindowSurface on the GL thread clears windowTarget and notifies. The wait is
            // skipped if there is no live thread, or if the thread renders into another surface.
            while (glThread != null && glThread.isAlive() && glThread.windowTarget == surfaceTexture) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // When interrupted, this returns without waiting, and the GL thread may still
                    // be rendering into the surface.
                    break;
                }
            }
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    private void checkRenderThreadState() {
        if (renderer != null) {
            throw new IllegalStateException("setRenderer has already been called for this instance.");
        }
    }

    private void startThread() {
        GlThread thread = new GlThread();
        synchronized (lock) {
            glThread = thread;
            // The new window surface gets its size.
            sizeChanged = true;
        }
        thread.start();
    }

    private static boolean isNone(EGLObjectHandle handle) {
        // The EGL14.EGL_NO_* objects wrap handle 0 (and are null where EGL14 is not initialised).
        return handle == null || handle.getNativeHandle() == 0;
    }

    /**
     * The render thread. It takes one queued event at a time, then draws when there is a window
     * surface and a frame is due, else it waits.
     */
    private class GlThread extends Thread {
        /**
         * Both guarded by lock.
         */
        private boolean exitRequested = false;
        private SurfaceTexture windowTarget = null;

        /**
         * A surface EGL refused; it is not tried again.
         */
        private SurfaceTexture failedTarget = null;

        private EGLDisplay display;
        private EGLConfig config;
        private EGLContext context;
        private EGLSurface pbufferSurface;
        private EGLSurface windowSurface;

        @Override
        public void run() {
            // The thread id keeps the names of several views' threads apart.
            setName(TAG + " " + getId());
            try {
                guardedRun();
            } catch (InterruptedException ignored) {
                // Ends the thread like a release.
            } finally {
                // This runs even when createEgl or the renderer throws. Both calls check for a
                // null or none handle, so they handle EGL that was set up only in part.
                releaseWindowSurface();
                destroyEgl();
            }
        }

        private void guardedRun() throws InterruptedException {
            createEgl();
            // Runs with the pbuffer current, before any window surface exists.
            renderer.onSurfaceCreated();

            while (true) {
                Runnable event = null;
                SurfaceTexture target = null;
                int width = 0;
                int height = 0;
                boolean resized = false;

                synchronized (lock) {
                    while (true) {
                        // Events come before the exit check, so release runs every event queued
                        // before it. While events keep coming, no frame is drawn.
                        if (!eventQueue.isEmpty()) {
                            event = eventQueue.remove(0);
                            break;
                        }
                        if (exitRequested) {
                            return;
                        }
                        // A paused view, or a surface EGL refused, has no target. A new
                        // SurfaceTexture from the view is tried again.
                        SurfaceTexture wanted = paused || surface == failedTarget ? null : surface;
                        // The current window surface belongs to a surface that was destroyed,
                        // replaced or paused, so it is released first. A later pass creates the
                        // new one.
                        if (windowTarget != null && windowTarget != wanted) {
                            // target stays null: the window surface is released below.
                            break;
                        }
                        if (wanted != null) {
                            target = wanted;
                            width = surfaceWidth;
                            height = surfaceHeight;
                            // The first frame on a new window surface always gets
                            // onSurfaceChanged.
                            resized = sizeChanged || windowTarget == null;
                            sizeChanged = false;
                            break;
                        }
                        // queueEvent, onPause, onResume, release and the surface callbacks all
                        // notify this lock. With a surface and no pause there is no wait, and
                        // eglSwapBuffers sets the pace.
                        lock.wait();
                    }
                }

                if (event != null) {
                    // Runs outside the lock, so other threads do not block on it while the event
                    // runs.
                    event.run();
                } else if (target == null) {
                    releaseWindowSurface();
                } else if (windowTarget == target || createWindowSurface(target)) {
                    if (resized) {
                        renderer.onSurfaceChanged(width, height);
                    }
                    renderer.onDrawFrame();
                    swapBuffers();
                }
            }
        }

        private void createEgl() {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            if (isNone(display)) {
                throw new IllegalStateException("eglGetDisplay failed");
            }
            int[] version = new int[2];
            // Major and minor version go into slots 0 and 1 of the same array.
            if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
                throw new IllegalStateException("eglInitialize failed: EGL error " + EGL14.eglGetError());
            }
            config = configChooser.chooseConfig(display);
            context = contextFactory.createContext(display, config);
            if (isNone(context)) {
                throw new IllegalStateException("eglCreateContext failed: EGL error " + EGL14.eglGetError());
            }
            // A 1x1 pbuffer keeps the context current when there is no window, so events can
            // always make GL calls.
            int[] pbufferAttributes = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
            pbufferSurface = EGL14.eglCreatePbufferSurface(display, config, pbufferAttributes, 0);
            if (isNone(pbufferSurface)) {
                throw new IllegalStateException("eglCreatePbufferSurface failed: EGL error " + EGL14.eglGetError());
            }
            if (!EGL14.eglMakeCurrent(display, pbufferSurface, pbufferSurface, context)) {
                throw new IllegalStateException("eglMakeCurrent failed: EGL error " + EGL14.eglGetError());
            }
        }

        private boolean createWindowSurface(SurfaceTexture target) {
            EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, config, target, new int[]{EGL14.EGL_NONE}, 0);
            if (isNone(eglSurface) || !EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) {
                Log.e(TAG, "Could not render into the view's surface: EGL error " + EGL14.eglGetError());
                if (!isNone(eglSurface)) {
                    // The pbuffer is made current again before the refused surface is destroyed,
                    // so the context stays current.
                    EGL14.eglMakeCurrent(display, pbufferSurface, pbufferSurface, context);
                    EGL14.eglDestroySurface(display, eglSurface);
                }
                synchronized (lock) {
                    // Remembered so the loop does not retry this surface every pass; it waits for
                    // another surface or a pause.
                    failedTarget = target;
                }
                return false;
            }
            windowSurface = eglSurface;
            synchronized (lock) {
                windowTarget = target;
            }
            return true;
        }

        private void swapBuffers() {
            if (EGL14.eglSwapBuffers(display, windowSurface)) {
                return;
            }
            int error = EGL14.eglGetError();
            // A lost context takes every GL object with it. EGL is built again and the renderer
            // rebuilds its objects in onSurfaceCreated.
            if (error == EGL14.EGL_CONTEXT_LOST) {
                // Every GL object went with the context: start over and let the renderer rebuild.
                releaseWindowSurface();
                destroyEgl();
                createEgl();
                renderer.onSurfaceCreated();
            } else {
                // Mostly EGL_BAD_NATIVE_WINDOW: the surface is going away, so it is not tried again.
                Log.w(TAG, "eglSwapBuffers failed: EGL error " + error);
                synchronized (lock) {
                    // If the surface stays, the loop does not retry it every pass.
                    failedTarget = windowTarget;
                }
                releaseWindowSurface();
            }
        }

        private void releaseWindowSurface() {
            if (windowSurface != null) {
                // The pbuffer is made current before the window surface is destroyed, so the
                // context stays current for later events. This is skipped when EGL is already
                // gone.
                if (!isNone(pbufferSurface) && !isNone(context)) {
                    EGL14.eglMakeCurrent(display, pbufferSurface, pbufferSurface, context);
                }
                EGL14.eglDestroySurface(display, windowSurface);
                windowSurface = null;
            }
            synchronized (lock) {
                windowTarget = null;
                // Wakes onSurfaceTextureDestroyed, which waits for windowTarget to change.
                lock.notifyAll();
            }
        }

        private void destroyEgl() {
            if (isNone(display)) {
                return;
            }
            // Nothing may be current while its surfaces and context are destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (!isNone(pbufferSurface)) {
                EGL14.eglDestroySurface(display, pbufferSurface);
            }
            if (!isNone(context)) {
                contextFactory.destroyContext(display, context);
            }
            EGL14.eglTerminate(display);
            // Frees the EGL state this thread holds.
            EGL14.eglReleaseThread();
            // Cleared so a second destroyEgl, from run's finally after a failed rebuild, does
            // nothing.
            pbufferSurface = null;
            context = null;
            display = null;
        }
    }
}
