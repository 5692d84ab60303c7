package ly.img.android.sdk.renderer;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import ly.img.android.acs.Camera;
import ly.img.android.opengl.GlTextureView;
import ly.img.android.opengl.textures.Texture;
import ly.img.android.sdk.filter.NoneImageFilter;
import ly.img.android.sdk.models.config.interfaces.ImageFilterInterface;

/**
 * Renders the camera preview: the camera streams into an external OES texture, which the current
 * filter draws over the whole view, kept in aspect and cropped to fill it. All calls except
 * getFilter run on the GL thread.
 */
public class PreviewRenderer implements GlTextureView.Renderer {

    /**
     * Told on the GL thread when the view's surface gets a size.
     */
    public interface RendererCallback {
        void onViewportChanged(int width, int height);
    }

    private final RendererCallback callback;
    private final float[] mvpMatrix = new float[16];
    private final float[] stMatrix = new float[16];
    /**
     * Volatile because getFilter may be read off the GL thread while the GL thread swaps the
     * filter.
     */
    private volatile ImageFilterInterface filter = new NoneImageFilter();
    private Camera camera;
    private Texture cameraTexture;
    private SurfaceTexture surfaceTexture;
    private int viewWidth = 0;
    private int viewHeight = 0;

    public PreviewRenderer(RendererCallback callback) {
        this.callback = callback;
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.setIdentityM(stMatrix, 0);
    }

    /**
     * Shows the preview of the camera on a new texture of this renderer. A preview of the same
     * camera already running here is kept unless restart is set. A camera that is not open yet
     * starts nothing; its onCameraReady sets it again.
     *
     * @param camera  the camera to show
     * @param restart true to start the preview again even if it runs here
     */
    public void setCamera(Camera camera, boolean restart) {
        // A preview of the same camera that is already running is kept. surfaceTexture is non-null
        // only while a preview started here.
        if (camera == this.camera && surfaceTexture != null && !restart) {
            return;
        }
        // The old preview stops and its textures are freed before the new ones are made.
        releaseCamera();
        this.camera = camera;
        cameraTexture = new Texture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        surfaceTexture = new SurfaceTexture(cameraTexture.getHandle());
        // If the preview does not start, the textures are freed but the camera stays. The next
        // setCamera with it is then not skipped, and frames only clear to black.
        if (!camera.startPreview(surfaceTexture)) {
            releaseTexture();
        }
    }

    /**
     * Stops the camera preview and frees its texture. The camera itself stays open.
     */
    public void releaseCamera() {
        if (camera != null && surfaceTexture != null) {
            camera.stopPreview();
        }
        camera = null;
        releaseTexture();
    }

    public ImageFilterInterface getFilter() {
        return filter;
    }

    /**
     * The filter draws the next frames; the one before frees its GL program. Null stands for
     * no filter.
     */
    public void setFilter(ImageFilterInterface filter) {
        if (filter == null) {
            filter = new NoneImageFilter();
        }
        // Setting the same filter again does not reset it.
        if (filter != this.filter) {
            this.filter.reset();
            this.filter = filter;
        }
    }

    /**
     * Nothing made in an earlier context is left: the filter builds its program again on its
     * next draw, and a camera preview moves to a new texture.
     */
    @Override
    public void onSurfaceCreated() {
        filter.reset();
        if (camera != null) {
            // restart is needed because the old texture belongs to the lost context and would
            // otherwise be kept.
            setCamera(camera, true);
        }
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        callback.onViewportChanged(width, height);
    }

    @Override
    public void onDrawFrame() {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        if (surfaceTexture != null) {
            surfaceTexture.getTransformMatrix(stMatrix);

            // The filter scales x by the ratio, which keeps the frame's aspect on the view. A
            // frame narrower than the view is then scaled up on both axes until it fills it.
            float ratio = getAspectRatio();
            // Example: a ratio of 0.5 gives fill 2, so x spans 0.5 * 2 = 1 view width and y spans
            // 2, cropped top and bottom. A ratio of 1 or more keeps fill at 1.
            float fill = ratio < 1f ? 1f / ratio : 1f;
            Matrix.setIdentityM(mvpMatrix, 0);
            Matrix.scaleM(mvpMatrix, 0, fill, fill, 1f);

            filter.draw(cameraTexture, mvpMatrix, stMatrix, ratio);
        }
    }

    /**
     * @return frame aspect divided by view aspect, 1 while a size is unknown
     */
    private float getAspectRatio() {
        int frameWidth = camera.getPreviewWidth();
        int frameHeight = camera.getPreviewHeight();
        // Sizes are 0 until the camera reports them and onSurfaceChanged has run. Returning 1 also
        // avoids dividing by zero.
        if (frameWidth <= 0 || frameHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return 1f;
        }
        return ((float) frameWidth / frameHeight) / ((float) viewWidth / viewHeight);
    }

    private void releaseTexture() {
        // The SurfaceTexture is released before the texture it streams into. Nulling both makes
        // repeated calls harmless.
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (cameraTexture != null) {
            cameraTexture.release();
            cameraTexture = null;
        }
    }
}
