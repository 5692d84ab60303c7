package ly.img.android.sdk.layer;

import android.app.Activity;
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

import android.graphics.RectF;
import ly.img.android.sdk.models.config.CropAspectConfig;
import ly.img.android.sdk.models.state.EditorMenuState;
import ly.img.android.sdk.models.state.TransformSettings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.tools.TransformEditorTool;
import ly.img.android.sdk.views.EditorPreview;
import ly.img.android.test.Fixtures;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

/**
 * The crop UI: the photo (200 x 200) shows as 320 x 320 at y 47, centered at 160, 207; in
 * transform mode it is zoomed to 0.8 (256 x 256 from 32, 79).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private EditorPreview preview;

    /**
     * This idles the looper for up to a second before sampling, so view and crop updates have been
     * drawn. The tolerance is 30 per channel.
     */
    private boolean shows(int color, int x, int y) throws Exception {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return Fixtures.near(color, Fixtures.snapshot(preview).getPixel(x, y), 30);
    }

    private static void assertRect(TransformSettings transform, float... ltrb) {
        RectF crop = transform.getCropRect();
        // The crop is compared in the preview's units (the photo spans 0..320 x 47..367), to
        // within half a pixel.
        assertArrayEquals(ltrb, new float[]{crop.left, crop.top, crop.right, crop.bottom}, 0.5f);
    }

    @Test
    public void dragCornerCrops() throws Exception {
        Activity activity = Fixtures.activity();
        StateHandler stateHandler = Fixtures.stateHandler(activity);
        EditorMenuState menu = stateHandler.getStateModel(EditorMenuState.class);
        preview = Fixtures.editor(activity, stateHandler, Fixtures.writeJpeg(folder.newFile("p.jpg"), Fixtures.quarters(200, 200)));
        View layerView = preview.getChildAt(0);
        TransformSettings transform = stateHandler.getStateModel(TransformSettings.class);

        // Outside transform mode a drag changes neither the view nor the crop.
        Fixtures.drag(layerView, 40, 100, 60, 60);
        assertTrue(shows(Color.RED, 2, 49));
        assertRect(transform, 0, 47, 320, 367);

        // The frame: the shade around the photo and a white handle at its corner.
        menu.setToolByClass(TransformEditorTool.class);
        // 0xaa000000 is the shade outside the photo; x 10 is left of its 32 px margin.
        assertTrue(shows(0xaa000000, 10, 207));
        assertTrue(shows(Color.WHITE, 39, 79));

        // A corner dragged past the image stops at its edge; the opposite corner stays on screen.
        long t = SystemClock.uptimeMillis();
        layerView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 32, 79, 0));
        layerView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 12, 59, 0));
        assertTrue(shows(Color.WHITE, 280, 327));
        layerView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 12, 59, 0));
        assertRect(transform, 0, 47, 320, 367);

        // A 64 px drag at zoom 0.8 moves the corner 64 / 0.8 = 80 units: from 0,47 to 80,127.
        Fixtures.drag(layerView, 32, 79, 64, 64);
        assertRect(transform, 80, 127, 320, 367);
        // The view zooms onto the new crop; what is cut off is shaded.
        assertTrue(shows(0xff550000, 45, 150));
        assertTrue(shows(Color.RED, 60, 150));

        // 2:1 takes the largest such crop, shown at 0.8 from 32, 143 to 288, 271.
        transform.setAspectConfig(new CropAspectConfig("2:1", 2f));
        assertTrue(shows(0xff550000, 100, 135));
        assertTrue(shows(Color.RED, 100, 150));
        // The 2:1 crop is 320 x 160, shown as 256 x 128. Dragging its bottom right corner 64 px
        // left takes 80 off the width, giving 240. The height follows the ratio to 120, whatever
        // the 16 px upward part of the drag.
        Fixtures.drag(layerView, 288, 271, -64, -16);
        assertRect(transform, 0, 127, 240, 247);

        // The crop moved past the image stays inside it.
        Fixtures.drag(layerView, 160, 207, 200, 0);
        assertRect(transform, 0, 127, 240, 247);
    }
}
