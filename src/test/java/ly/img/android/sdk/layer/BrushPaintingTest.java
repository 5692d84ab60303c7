/*
 * Drives the brush tool with touch events on the editor's layer view and reads the result from
 * preview snapshots. Each test calls openBrush first, which sets the shared fields on a fresh 200
 * x 100 quarters photo. The tests then check pixels across and beside strokes, after a zoom, and
 * with a second finger or outside brush mode.
 */
package ly.img.android.sdk.layer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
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

import java.util.concurrent.TimeUnit;

import ly.img.android.sdk.brush.models.Brush;
import ly.img.android.sdk.models.state.EditorMenuState;
import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.models.state.layer.BrushLayerSettings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.tools.BrushEditorTool;
import ly.img.android.sdk.views.EditorPreview;
import ly.img.android.test.Fixtures;

import static org.junit.Assert.assertTrue;

/**
 * The photo (200 x 100) fills the preview's width, 320 x 160 at y 127; red is left of x 160.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrushPaintingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StateHandler stateHandler;
    private EditorPreview preview;
    private View layerView;

    private void openBrush(Brush brush) throws Exception {
        Activity activity = Fixtures.activity();
        stateHandler = Fixtures.stateHandler(activity);
        preview = Fixtures.editor(activity, stateHandler, Fixtures.writeJpeg(folder.newFile("p.jpg"), Fixtures.quarters(200, 100)));
        // The preview's first child is the view that receives the touch events.
        layerView = preview.getChildAt(0);
        stateHandler.getStateModel(BrushLayerSettings.class).setBrush(brush);
        stateHandler.getStateModel(EditorMenuState.class).setToolByClass(BrushEditorTool.class);
    }

    /**
     * What the preview shows once the pixel at x, y has the colour (strokes reach the screen
     * through posted layout and transformation updates).
     */
    private Bitmap shownWith(int color, int x, int y) throws Exception {
        // Idles the main looper 20 ms at a time between snapshots until the pixel is within 40 of
        // the colour, then takes one more snapshot for the caller.
        Fixtures.await("the stroke at " + x + "," + y, () -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return Fixtures.near(color, Fixtures.snapshot(preview).getPixel(x, y), 40);
        });
        return Fixtures.snapshot(preview);
    }

    private static void assertColor(Bitmap bitmap, int color, int x, int y) {
        assertTrue(x + "," + y + ": " + Integer.toHexString(bitmap.getPixel(x, y)), Fixtures.near(color, bitmap.getPixel(x, y), 40));
    }

    @Test
    public void dragPaintsStrokeInBrushColourAndSize() throws Exception {
        openBrush(new Brush(10, 1, Color.YELLOW));
        Fixtures.drag(layerView, 40, 150, 200, 0);

        // At y 147 and 153 the points lie inside the 10 px stroke along y 150. At 8 px out, y 142
        // and 158, red shows. Red also shows 8 px before the start (x 32), and the green quarter 8
        // px past the end (x 248).
        Bitmap shown = shownWith(Color.YELLOW, 40, 147);
        for (int x : new int[]{40, 140, 240}) {
            assertColor(shown, Color.YELLOW, x, 147);
            assertColor(shown, Color.YELLOW, x, 153);
        }
        assertColor(shown, Color.RED, 140, 142);
        assertColor(shown, Color.RED, 140, 158);
        assertColor(shown, Color.RED, 32, 150);
        assertColor(shown, Color.GREEN, 248, 150);
    }

    @Test
    public void strokeStaysUnderTheFingerWhenZoomedAndKeepsItsBrush() throws Exception {
        openBrush(new Brush(10, 1, Color.YELLOW));
        Fixtures.drag(layerView, 40, 150, 100, 0);
        stateHandler.getStateModel(BrushLayerSettings.class).setBrush(new Brush(4, 1, Color.BLUE));
        // Scale 2 about the preview's center: x maps to 160 + (x - 160) * 2 and y to 207 + (y -
        // 207) * 2.
        stateHandler.getStateModel(EditorShowState.class).setScaleCenter(2, new float[]{160, 207}, new float[]{160, 207});
        Fixtures.drag(layerView, 40, 180, 80, 0);

        // Trace: the first stroke's y 150 becomes 207 - 57 * 2 = 93, and its x 40..140 becomes
        // -80..120. Its 10 px width becomes 20, covering y 83..103.
        Bitmap shown = shownWith(Color.YELLOW, 60, 85);
        // The first stroke, zoomed about (160, 207): y 93, twice as wide.
        assertColor(shown, Color.YELLOW, 60, 85);
        assertColor(shown, Color.YELLOW, 60, 101);
        // The second one where the finger went, 4 wide at twice the zoom.
        assertColor(shown, Color.BLUE, 80, 178);
        // 4 px at scale 2 is 8 on screen, y 176..184. Screen point 80,187 maps back to image point
        // 120,197, still in the red quarter.
        assertColor(shown, Color.BLUE, 80, 182);
        assertColor(shown, Color.RED, 80, 187);
    }

    @Test
    public void paintsOnlyWithOneFingerInBrushMode() throws Exception {
        openBrush(new Brush(10, 1, Color.YELLOW));
        long t = SystemClock.uptimeMillis();
        touch(t, 0, MotionEvent.ACTION_DOWN, 40, 150);
        // Pointer index 1 in the action bits marks the second finger as the one going down.
        touch(t, 10, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 40, 150, 40, 250);
        touch(t, 20, MotionEvent.ACTION_MOVE, 240, 150, 240, 250);
        touch(t, 30, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 240, 150, 240, 250);
        touch(t, 40, MotionEvent.ACTION_UP, 240, 150);
        stateHandler.getStateModel(EditorMenuState.class).resetToMenu();
        Fixtures.drag(layerView, 40, 180, 200, 0);

        // Neither the two-finger move at y 150 nor the drag at y 180 after leaving the tool paints
        // anything: both points stay red.
        Bitmap shown = Fixtures.snapshot(preview);
        assertColor(shown, Color.RED, 140, 150);
        assertColor(shown, Color.RED, 140, 180);
    }

    /**
     * Takes x, y pairs, one per pointer, with ids counting from 0. Each event time is downTime
     * plus dt.
     */
    private void touch(long downTime, int dt, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        layerView.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + dt, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Runs whatever the event posted before the next event is sent.
        ShadowLooper.idleMainLooper();
    }
}
