/*
 * Drives a GlCameraPreview inside a CameraView on Robolectric's shadow camera. The camera opens
 * and previews at the orientation its camera info gives. A filter set on the preview then draws
 * frames from the external camera texture off the main thread, and removing the view stops and
 * releases the camera. The test hands the GL surface over itself by calling
 * onSurfaceTextureAvailable.
 */
package ly.img.android.sdk.views;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;

import ly.img.android.acs.CameraView;
import ly.img.android.opengl.textures.Texture;
import ly.img.android.sdk.filter.ImageFilter;
import ly.img.android.test.Fixtures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {

    /** A host's filter; it notes the texture and thread of each draw. */
    static class NotingFilter extends ImageFilter {
        /**
         * These fields are volatile because the render thread writes them while the test thread
         * polls them.
         */
        volatile int target;
        volatile Thread thread;
        volatile int draws;

        NotingFilter() {
            super(0, 0);
        }

        @Override
        public synchronized void draw(Texture texture, float[] mvpMatrix, float[] stMatrix, float ratio) {
            // The target of the texture passed in shows whether camera frames arrive as an
            // external texture.
            target = texture.getTextureTarget();
            super.draw(texture, mvpMatrix, stMatrix, ratio);
        }

        @Override
        protected void onBeforeDraw() {
            thread = Thread.currentThread();
            draws++;
        }
    }

    @Test
    public void opensPreviewsFiltersAndReleasesTheCamera() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // The back camera is mounted at 90 degrees, and the display orientation must match that
        // below.
        ShadowCamera.addCameraInfo(0, info);
        Activity activity = Fixtures.activity();
        CameraView cameraView = new CameraView(activity);
        final GlCameraPreview preview = new GlCameraPreview(activity);
        cameraView.addView(preview, new FrameLayout.LayoutParams(400, 800));
        FrameLayout root = new FrameLayout(activity);
        root.addView(cameraView);
        activity.setContentView(root);

        final ShadowCamera camera = Shadows.shadowOf(cameraOpened());
        Fixtures.await("preview started", camera::isPreviewing);
        assertEquals(90, camera.getDisplayOrientation());

        final NotingFilter filter = new NotingFilter();
        preview.setFilter(filter);
        Fixtures.await("filter set", () -> preview.getFilter() == filter);
        // Handed over directly so the preview has a surface to render the filter into.
        preview.onSurfaceTextureAvailable(new SurfaceTexture(1), 400, 800);
        // More than two draws shows that frames keep coming, not only a single first frame.
        Fixtures.await("filtered frames", () -> filter.draws > 2);
        assertEquals(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, filter.target);
        assertNotSame(Looper.getMainLooper().getThread(), filter.thread);

        // Detaching the camera view alone must stop the preview and release the camera, and this
        // is checked right away without waiting.
        root.removeView(cameraView);
        assertTrue(camera.isReleased());
        assertFalse(camera.isPreviewing());
    }

    /** The android.hardware.Camera that acs.Camera opened. */
    private static Camera cameraOpened() throws Exception {
        // Reads the private field camera of the acs.Camera singleton; renaming that field makes
        // getDeclaredField throw NoSuchFieldException.
        Field field = ly.img.android.acs.Camera.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(ly.img.android.acs.Camera.getInstance());
    }
}
