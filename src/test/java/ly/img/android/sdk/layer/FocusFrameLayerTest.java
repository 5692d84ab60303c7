/*
 * Checks the focus and frame layers of the editor preview through colours and pixel counts read
 * from snapshots. openEditor sets the shared fields on a 200 x 100 quarters photo. radialFocus
 * records in sharpRows how many mixed pixels column 5 already shows across the colour edge at y
 * 207, and later blur checks compare against that count. Frame checks read one point of the
 * frame's left border. One test uses only the state models.
 */
package ly.img.android.sdk.layer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import ly.img.android.R;
import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.config.CropAspectConfig;
import ly.img.android.sdk.models.config.FrameConfig;
import ly.img.android.sdk.models.config.interfaces.FrameConfigInterface;
import ly.img.android.sdk.models.state.EditorMenuState;
import ly.img.android.sdk.models.state.FocusSettings;
import ly.img.android.sdk.models.state.FrameSettings;
import ly.img.android.sdk.models.state.ImgLyConfig;
import ly.img.android.sdk.models.state.TransformSettings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.tools.FocusEditorTool;
import ly.img.android.sdk.tools.FrameEditorTool;
import ly.img.android.sdk.tools.TransformEditorTool;
import ly.img.android.sdk.views.EditorPreview;
import ly.img.android.test.Fixtures;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The photo (200 x 100) fills the preview's width, 320 x 160 at y 127; its colours meet at
 * x 160 and y 207, the focus center.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FocusFrameLayerTest {
    private static final int GREY = 0xFF808080;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StateHandler stateHandler;
    private EditorMenuState menu;
    private EditorPreview preview;
    private View layerView;
    /**
     * Blur is judged as an increase over this baseline, since the photo's colour edge can show
     * mixed pixels without any blur.
     */
    private int sharpRows;

    private void openEditor() throws Exception {
        Activity activity = Fixtures.activity();
        stateHandler = Fixtures.stateHandler(activity);
        preview = Fixtures.editor(activity, stateHandler, Fixtures.writeJpeg(folder.newFile("p.jpg"), Fixtures.quarters(200, 100)));
        layerView = preview.getChildAt(0);
        menu = stateHandler.getStateModel(EditorMenuState.class);
    }

    /**
     * Radial focus at full intensity, set as a focus panel would; returns once the blur shows at
     * the left edge.
     */
    private FocusSettings radialFocus() throws Exception {
        // The focus tool opens before the baseline is taken, so the count includes whatever that
        // tool draws in the column.
        menu.setToolByClass(FocusEditorTool.class);
        sharpRows = blurredRows(5);
        FocusSettings focus = stateHandler.getStateModel(FocusSettings.class);
        focus.setMode(FocusEditorTool.MODE.RADIAL).setIntensity(1);
        focus.invalidatePreview();
        // Three or more extra mixed pixels count as blurred.
        Fixtures.await("the blur", () -> blurredRows(5) >= sharpRows + 3);
        return focus;
    }

    /**
     * How many pixels of column x between y 190 and 225 are neither the colour above nor below.
     */
    private int blurredRows(int x) {
        Bitmap shown = Fixtures.snapshot(preview);
        int count = 0;
        for (int y = 190; y <= 225; y++) {
            // A pixel counts only if it is more than 20 away from both end colours, at y 190 and y
            // 225 on either side of the edge. The ends never count, so the result is at most 34.
            if (!Fixtures.near(shown.getPixel(x, 190), shown.getPixel(x, y), 20) && !Fixtures.near(shown.getPixel(x, 225), shown.getPixel(x, y), 20)) {
                count++;
            }
        }
        return count;
    }

    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        layerView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The frame's left border, over the photo's red quarter.
     */
    private void assertFrame(boolean drawn) throws Exception {
        // Waits until the reading at 5,180 matches drawn, so a false argument waits for the frame
        // to go away.
        Fixtures.await("the frame " + drawn, () -> Fixtures.near(GREY, Fixtures.snapshot(preview).getPixel(5, 180), 10) == drawn);
    }

    @Test
    public void focusBlursAndShowsItsUiFrameIsDrawnAroundTheImage() throws Exception {
        openEditor();
        radialFocus();
        // The ring shows while a finger is down.
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        // The ring at two thirds of the radius (80) about the center.
        Bitmap shown = Fixtures.snapshot(preview);
        // 207 - 80 * 2 / 3 is 153.3, so either neighbouring row may hold the line.
        assertTrue(Fixtures.near(Color.WHITE, shown.getPixel(160, 153), 60) || Fixtures.near(Color.WHITE, shown.getPixel(160, 154), 60));
        touch(MotionEvent.ACTION_UP, 100, 200);

        menu.setToolByClass(FrameEditorTool.class);
        // Config 1 draws a frame; config 0, used later, draws none.
        stateHandler.getStateModel(FrameSettings.class).setFrameConfig(stateHandler.getStateModel(ImgLyConfig.class).getFrameConfigs().get(1));
        assertFrame(true);
        // The frame is a border: the photo shows through its centre.
        assertTrue(Fixtures.near(Color.RED, Fixtures.snapshot(preview).getPixel(100, 160), 40));
    }

    @Test
    public void frameFollowsCropAndConfigAndHidesWhileTransforming() throws Exception {
        openEditor();
        menu.setToolByClass(FrameEditorTool.class);
        FrameSettings frame = stateHandler.getStateModel(FrameSettings.class);
        frame.setFrameConfig(stateHandler.getStateModel(ImgLyConfig.class).getFrameConfigs().get(1));
        // In preview coordinates this is the photo's left half, x 0..160 of y 127..287.
        stateHandler.getStateModel(TransformSettings.class).setCropRect(new MultiRect(new RectF(0, 127, 160, 287)));
        assertFrame(true);
        Bitmap shown = Fixtures.snapshot(preview);
        // The frame now follows the crop: its right border sits at 152, with red 12 px further in.
        assertTrue(Fixtures.near(GREY, shown.getPixel(152, 160), 10));
        assertTrue(Fixtures.near(Color.RED, shown.getPixel(140, 160), 40));

        menu.setToolByClass(TransformEditorTool.class);
        // The frame hides while the transform tool is open.
        assertFrame(false);
        menu.setToolByClass(FrameEditorTool.class);
        assertFrame(true);
        // The crop moved past the image stays inside it.
        Fixtures.drag(layerView, 80, 207, 300, 0);
        RectF crop = stateHandler.getStateModel(TransformSettings.class).getCropRect();
        // Allows a 0.5 px tolerance on the image edges at 0 and 320.
        assertTrue(crop.toString(), crop.left >= -0.5f && crop.right <= 320.5f);
        frame.setFrameConfig(stateHandler.getStateModel(ImgLyConfig.class).getFrameConfigs().get(0));
        assertFrame(false);
    }

    @Test
    public void aFrameForAnotherAspectFallsBackToItsFallbackVariant() {
        StateHandler stateHandler = Fixtures.stateHandler(Fixtures.activity());
        List<FrameConfigInterface> frames = stateHandler.getStateModel(ImgLyConfig.class).getFrameConfigs();
        FrameConfig square = new FrameConfig("Square", 7, R.drawable.imgly_frame_plain, 1, 0, false);
        FrameConfig wide = new FrameConfig("Wide", 7, R.drawable.imgly_frame_plain, 2, 0, true);
        frames.add(square);
        frames.add(wide);
        FrameSettings frame = stateHandler.getStateModel(FrameSettings.class);
        frame.setFrameConfig(square);

        // After a 4:3 crop, the settings no longer give square but wide, the config created with
        // true as its last argument.
        stateHandler.getStateModel(TransformSettings.class).setAspectConfig(new CropAspectConfig("4:3", 4 / 3f));

        assertSame(wide, frame.getFrameConfig());
    }

    @Test
    public void focusMovesWithTheFingerInsideTheImageOnlyInFocusMode() throws Exception {
        openEditor();
        FocusSettings focus = radialFocus();
        // A drag of 300 to the left from the focus center would put the center at x -140.
        Fixtures.drag(layerView, 160, 207, -300, 0);
        // The center stops at the image's left edge: sharp there, blurred at the right.
        Fixtures.await("the moved focus", () -> blurredRows(5) <= sharpRows + 1);
        // With the center held at the left edge, column 5 returns to about the baseline while
        // column 315, on the far side, blurs.
        assertTrue(blurredRows(315) >= sharpRows + 3);

        menu.resetToMenu();
        // Back at the menu, a drag from the new center leaves the focus where it is.
        Fixtures.drag(layerView, 5, 207, 300, 0);
        assertTrue(blurredRows(5) <= sharpRows + 1);
        focus.setMode(FocusEditorTool.MODE.NO_FOCUS);
        // NO_FOCUS removes the blur on the right as well.
        Fixtures.await("no blur", () -> blurredRows(315) <= sharpRows + 1);
    }
}
