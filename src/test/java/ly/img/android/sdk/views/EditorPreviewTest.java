/*
 * Checks how EditorPreview places itself as state models change. The test covers the source size
 * fitted into a 400 x 800 view, rotation and scale on screen orientation, and the edit mode
 * holding the orientation back while the transform tool is open. It also checks that the frame's
 * offset and scale come back after a crop change or applyChanges. Most steps assert view
 * properties right after a state call; the step after applyChanges idles the main looper first.
 */
package ly.img.android.sdk.views;

import android.app.Activity;
import android.widget.FrameLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ly.img.android.R;
import ly.img.android.sdk.models.config.FrameConfig;
import ly.img.android.sdk.models.constant.EditMode;
import ly.img.android.sdk.models.state.EditorLoadSettings;
import ly.img.android.sdk.models.state.EditorMenuState;
import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.models.state.FrameSettings;
import ly.img.android.sdk.models.state.OrientationSettings;
import ly.img.android.sdk.models.state.TransformSettings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.tools.TransformEditorTool;
import ly.img.android.test.Fixtures;
import ly.img.android.ui.utilities.OrientationSensor.ScreenOrientation;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EditorPreviewTest {
    /** Loaded before EditorPreview, this name makes HotSpot list invalidateCropInstant first. */
    static final String LISTED_FIRST = "invalidateCropInstant";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A host's frame that moves the image by a tenth and a twentieth of the view and halves it. */
    static class OffsetFrame extends FrameConfig {
        OffsetFrame() {
            super("Offset", 7, R.drawable.imgly_icon_default_color_bg, 0, 0, true);
        }

        @Override
        public float[] getOffsetAndScale() {
            // In a 400 x 800 view this is a shift of 0.1 × 400 = 40 and 0.05 × 800 = 40 pixels, at
            // a scale of 0.5.
            return new float[]{0.1f, 0.05f, 0.5f};
        }
    }

    @Test
    public void followsRotationEditModeFrameAndCrop() throws Exception {
        Activity activity = Fixtures.activity();
        StateHandler stateHandler = Fixtures.stateHandler(activity);
        final EditorLoadSettings load = stateHandler.getStateModel(EditorLoadSettings.class);
        String path = Fixtures.writeJpeg(folder.newFile("photo.jpg"), Fixtures.quarters(600, 400)).getAbsolutePath();
        load.setSourcePath(path, false);
        EditorPreview preview = new EditorPreview(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(preview, new FrameLayout.LayoutParams(400, 800));
        activity.setContentView(root);
        Fixtures.await("source size", () -> load.hasValidSize());
        // The first load reports the pinned placeholder size; loading again reads the file.
        load.setSourcePath(path, false);
        EditorShowState showState = stateHandler.getStateModel(EditorShowState.class);
        // The size is read on a worker; the views hear of it on the main thread (400 x 267 fitted).
        Fixtures.await("real source size", () -> load.getImageWidth() == 600
                && showState.getImageRect() != null && showState.getImageRect().height() < 300);
        // The show state takes the view's own size, 400 x 800, from its layout params.
        assertEquals(400, showState.getWidth());
        assertEquals(800, showState.getHeight());

        preview.onOrientationChanged(ScreenOrientation.LANDSCAPE);
        assertEquals(270f, preview.getRotation(), 0f);
        // 600x400 fits 400x800 at 2/3; turned, 400x600 fits at 1.
        assertEquals(1.5f, preview.getScaleX(), 1e-4f);
        preview.setRotation(0);
        // The rotation was undone by hand, and reverting the orientation state makes the preview
        // apply 270 again from state.
        stateHandler.getStateModel(OrientationSettings.class).revertState();
        assertEquals(270f, preview.getRotation(), 0f);

        EditorMenuState menu = stateHandler.getStateModel(EditorMenuState.class);
        menu.setToolByClass(TransformEditorTool.class);
        assertEquals(EditMode.TRANSFORM, showState.getEditMode());
        // While the transform tool is open the edit mode is TRANSFORM, and an orientation change
        // leaves the preview turned as it was.
        preview.onOrientationChanged(ScreenOrientation.PORTRAIT);
        assertEquals(270f, preview.getRotation(), 0f);
        // Leaving the tool applies the pending portrait orientation: no rotation and the fitted
        // scale of 1.
        menu.resetToMenu();
        assertEquals(EditMode.DEFAULT, showState.getEditMode());
        assertEquals(0f, preview.getRotation(), 0f);
        assertEquals(1f, preview.getScaleX(), 1e-4f);

        stateHandler.getStateModel(FrameSettings.class).setFrameConfig(new OffsetFrame());
        assertEquals(0.5f, preview.getScaleX(), 1e-4f);
        assertEquals(40f, preview.getTranslationX(), 0f);
        assertEquals(40f, preview.getTranslationY(), 0f);

        TransformSettings transform = stateHandler.getStateModel(TransformSettings.class);
        preview.setTranslationX(0);
        // Setting the crop to its own value still reapplies the frame's translation of 40.
        transform.setCropRect(transform.getCropRect());
        assertEquals(40f, preview.getTranslationX(), 0f);
        preview.setTranslationX(0);
        transform.applyChanges();
        // The looper is idled before the check, since the update after applyChanges may be posted
        // to the main thread.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(40f, preview.getTranslationX(), 0f);
    }
}
