package ly.img.android.acs;

import android.graphics.SurfaceTexture;
import android.util.Log;

import java.io.IOException;
import java.util.List;

/**
 * The device camera (android.hardware.Camera) as one shared instance. It opens the back camera,
 * shows its preview on a SurfaceTexture and tells the CameraView.Preview that asked for it when
 * the camera is ready and when a new frame has arrived.
 */
public class Camera {

    private static final String TAG = "Camera";

    /**
     * The largest preview picked; bigger frames cost more than a screen shows.
     */
    private static final int MAX_PREVIEW_PIXELS = 1920 * 1080;

    private static Camera instance;

    private android.hardware.Camera camera;
    private int cameraId = 0;
    private CameraView.Preview preview;
    private SurfaceTexture surfaceTexture;
    private int displayOrientation = 0;
    private int previewWidth = 0;
    private int previewHeight = 0;

    private final SurfaceTexture.OnFrameAvailableListener frameListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // Read once into a local, because release can clear the field on another thread
            // between the null check and the call.
            CameraView.Preview preview = Camera.this.preview;
            if (preview != null) {
                preview.onCameraUpdate();
            }
        }
    };

    private Camera() {
    }

    public static synchronized Camera getInstance() {
        if (instance == null) {
            instance = new Camera();
        }
        return instance;
    }

    /**
     * Opens the back camera (the first camera if there is none) unless it is open already, turns
     * its preview to the display and calls preview.onCameraReady once it is open. Frames are
     * reported to the same preview from then on.
     *
     * @param preview         the preview to tell about the camera
     * @param displayRotation rotation of the display in degrees (0, 90, 180, 270)
     * @return false if the camera could not be opened
     */
    public boolean open(CameraView.Preview preview, int displayRotation) {
        synchronized (this) {
            // A later open, for example from a second CameraView, reuses the open camera and only
            // swaps the preview and turns it to the new display rotation.
            if (camera == null) {
                cameraId = findBackCamera();
                try {
                    // This throws if the camera is in use or missing; camera stays null, so the
                    // next open tries again.
                    camera = android.hardware.Camera.open(cameraId);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Could not open camera " + cameraId, e);
                    camera = null;
                }
                if (camera == null) {
                    return false;
                }
                choosePreviewSize();
            }
            this.preview = preview;
            setDisplayOrientation(displayRotation);
        }
        // Called after leaving the lock, so the callback never runs while it holds this camera's
        // monitor.
        preview.onCameraReady();
        return true;
    }

    /**
     * Starts the preview into the surface texture; its frames are then reported to the preview
     * given to open. A preview already running moves to the new texture.
     *
     * @return false if the camera is not open or refused the texture
     */
    public synchronized boolean startPreview(SurfaceTexture surfaceTexture) {
        if (camera == null) {
            return false;
        }
        // The old texture stops getting frame callbacks, and the camera stops its preview before
        // it moves to the new texture.
        stopPreview();
        try {
            camera.setPreviewTexture(surfaceTexture);
        } catch (IOException e) {
            Log.e(TAG, "Could not set the preview texture", e);
            return false;
        }
        // Set before startPreview so the first frame is reported too.
        surfaceTexture.setOnFrameAvailableListener(frameListener);
        this.surfaceTexture = surfaceTexture;
        camera.startPreview();
        return true;
    }

    /**
     * Stops the preview; the camera stays open.
     */
    public synchronized void stopPreview() {
        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture = null;
            if (camera != null) {
                camera.stopPreview();
            }
        }
    }

    /**
     * Latches the newest preview frame into the texture. Must run on the thread whose GL context
     * owns the texture given to startPreview.
     */
    public synchronized void update() {
        if (surfaceTexture != null) {
            surfaceTexture.updateTexImage();
        }
    }

    /**
     * @return preview frame width as shown on the display, 0 while closed
     */
    public synchronized int getPreviewWidth() {
        // Example: at displayOrientation 90, a 1920x1080 preview shows 1080 wide and 1920 high.
        return displayOrientation % 180 == 0 ? previewWidth : previewHeight;
    }

    /**
     * @return preview frame height as shown on the display, 0 while closed
     */
    public synchronized int getPreviewHeight() {
        return displayOrientation % 180 == 0 ? previewHeight : previewWidth;
    }

    /**
     * Stops the preview and closes the camera for other apps.
     */
    public synchronized void release() {
        // The preview is stopped before release, while camera is still set, so stopPreview can
        // still stop the camera.
        stopPreview();
        if (camera != null) {
            camera.release();
            camera = null;
        }
        // Cleared so the frame listener stops calling the old preview.
        preview = null;
        previewWidth = 0;
        previewHeight = 0;
    }

    private static int findBackCamera() {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        int count = android.hardware.Camera.getNumberOfCameras();
        for (int id = 0; id < count; id++) {
            android.hardware.Camera.getCameraInfo(id, info);
            if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK) {
                return id;
            }
        }
        // Id 0 when no camera faces back; if there is no camera at all, the open that follows
        // fails.
        return 0;
    }

    /**
     * Takes the largest supported preview size up to MAX_PREVIEW_PIXELS and continuous focus
     * where supported.
     */
    private void choosePreviewSize() {
        android.hardware.Camera.Parameters parameters = camera.getParameters();
        List<android.hardware.Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            android.hardware.Camera.Size best = null;
            for (android.hardware.Camera.Size size : sizes) {
                int pixels = size.width * size.height;
                // Example: 1920x1080 (2,073,600 pixels) fits and 2560x1440 is skipped. Because the
                // test is strict, the first of two equally large sizes is kept.
                if (pixels <= MAX_PREVIEW_PIXELS && (best == null || pixels > best.width * best.height)) {
                    best = size;
                }
            }
            // If no size fits, the camera keeps its default preview size.
            if (best != null) {
                parameters.setPreviewSize(best.width, best.height);
            }
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);

        // Read back after setParameters, because the size the camera took is the size its frames
        // have.
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size != null ? size.width : 0;
        previewHeight = size != null ? size.height : 0;
    }

    /**
     * Turns the preview so it is upright on a display turned by displayRotation degrees; the
     * front camera is mirrored, so its turn runs the other way.
     */
    private void setDisplayOrientation(int displayRotation) {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        int orientation;
        // Without info for cameraId, the else branch assumes a sensor in the display's natural
        // orientation.
        if (cameraId < android.hardware.Camera.getNumberOfCameras()) {
            android.hardware.Camera.getCameraInfo(cameraId, info);
            if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Example: a front sensor at 270 on a display turned 0 gives 90; the same sensor
                // with the display turned 90 gives (360 - 0) % 360 = 0.
                orientation = (360 - (info.orientation + displayRotation) % 360) % 360;
            } else {
                // Example: a back sensor at 90 gives 90 on a display turned 0, and (90 - 270 +
                // 360) % 360 = 180 on a display turned 270.
                orientation = (info.orientation - displayRotation + 360) % 360;
            }
        } else {
            // No camera info: a sensor in the display's natural orientation.
            orientation = (360 - displayRotation) % 360;
        }
        camera.setDisplayOrientation(orientation);
        // Kept so getPreviewWidth and getPreviewHeight can swap the sides for 90 and 270.
        displayOrientation = orientation;
    }
}
