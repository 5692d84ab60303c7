package ly.img.android.acs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Frame around a camera preview. Its child that implements {@link Preview} (for example a
 * GlCameraPreview in the same layout) is the preview: while the frame is attached the camera is
 * open, the preview is told when it is ready and when each new frame has arrived, and the camera
 * is released on detach.
 */
public class CameraView extends FrameLayout {

    /**
     * Shows the camera preview.
     */
    public interface Preview {
        /**
         * The camera is open and its preview can start.
         */
        void onCameraReady();

        /**
         * A new preview frame has arrived (on the main thread).
         */
        void onCameraUpdate();
    }

    /**
     * The one shared camera; every CameraView opens and releases the same instance.
     */
    private final Camera camera = Camera.getInstance();
    private Preview preview;
    private boolean opened = false;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof Preview) {
            // If several children implement Preview, the last one added is used.
            preview = (Preview) child;
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (child == preview) {
            preview = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The layout editor has no camera.
        if (!isInEditMode() && preview != null) {
            // The Preview child must already be added (for example by layout inflation) when the
            // view is attached, or the camera is not opened.
            opened = camera.open(preview, getDisplayRotation());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only a view whose open succeeded releases. The release closes the shared camera for
        // every view that uses it.
        if (opened) {
            camera.release();
            opened = false;
        }
    }

    private int getDisplayRotation() {
        Display display = getDisplay();
        // getDisplay is null while the view is not attached to a display; rotation 0 is used then.
        switch (display != null ? display.getRotation() : Surface.ROTATION_0) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}
