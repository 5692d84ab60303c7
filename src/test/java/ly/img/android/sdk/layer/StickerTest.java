/*
 * Adds image and text stickers through a StickerOptionsEditorTool bound straight to the state
 * handler. The test then moves, scales, turns, recolours, reorders, flips and deletes them,
 * checking pixels of preview snapshots. openEditor sets the shared fields on a 200 x 200 quarters
 * photo, and each sticker added lands on top at the center. The helpers wait before each snapshot
 * and send multi-pointer events to the preview.
 */
package ly.img.android.sdk.layer;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ly.img.android.R;
import ly.img.android.sdk.models.config.FontConfig;
import ly.img.android.sdk.models.config.ImageStickerConfig;
import ly.img.android.sdk.models.config.TextStickerConfig;
import ly.img.android.sdk.models.state.EditorMenuState;
import ly.img.android.sdk.models.state.LayerListSettings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.tools.StickerOptionsEditorTool;
import ly.img.android.sdk.views.EditorPreview;
import ly.img.android.test.Fixtures;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The photo (200 x 200) shows as 320 x 320 with its center at 160, 207. A new sticker sits
 * there at 240 x 240: the bar sticker is an orange bar of 80 x 240, the text sticker a black "L"
 * (its stem 48 px left of the center) on magenta.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerTest {
    /**
     * The bar as drawn. Tinted grey it reads 0xff734b0f, each channel about half, since 0xe6 *
     * 0x80 / 0xff is about 0x73.
     */
    private static final int BAR = 0xffe6961e;
    private static final int TEXT_BG = Color.MAGENTA;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StateHandler stateHandler;
    private EditorPreview preview;
    private View layerView;
    private StickerOptionsEditorTool tool;

    private void openEditor() throws Exception {
        Activity activity = Fixtures.activity();
        stateHandler = Fixtures.stateHandler(activity);
        stateHandler.getStateModel(EditorMenuState.class);
        preview = Fixtures.editor(activity, stateHandler, Fixtures.writeJpeg(folder.newFile("p.jpg"), Fixtures.quarters(200, 200)));
        layerView = preview.getChildAt(0);
        tool = new StickerOptionsEditorTool();
        tool.bindStateHandler(stateHandler);
    }

    private void addBar() {
        tool.addImageSticker(new ImageStickerConfig("bar", R.drawable.imgly_icon_horizontal_flip, null));
    }

    private void addText() {
        tool.addTextSticker(new TextStickerConfig("L", Paint.Align.LEFT,
                new FontConfig("Sans", "sans-serif", Typeface.NORMAL), Color.BLACK, TEXT_BG));
    }

    private boolean shows(int color, int x, int y) throws Exception {
        Thread.sleep(50);
        Fixtures.await("idle", () -> true);
        return Fixtures.near(color, Fixtures.snapshot(preview).getPixel(x, y), 30);
    }

    private void touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // The last pointer's index goes into the action bits, so POINTER_DOWN and POINTER_UP name
        // the second finger. With one pointer this adds 0.
        action |= (n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        preview.dispatchTouchEvent(MotionEvent.obtain(1, 2, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void stickersAppearAndFollowTheFingers() throws Exception {
        openEditor();
        addBar();
        addText();
        Fixtures.await("the stickers", () -> shows(TEXT_BG, 160, 207));

        // The drag moves the text on top 107 px to the right, uncovering the bar. At 80 wide about
        // x 160 the bar spans 120..200, so 114 is off it.
        Fixtures.drag(layerView, 160, 207, 107, 0);
        assertTrue(shows(TEXT_BG, 267, 207));
        assertTrue(shows(BAR, 160, 207));
        assertFalse(shows(BAR, 114, 207));

        // Two fingers on the bar: half the spread, a quarter turn clockwise.
        touch(MotionEvent.ACTION_DOWN, 160, 187);
        // Fingers 40 apart vertically end 20 apart horizontally: scale 0.5 and a quarter turn.
        touch(MotionEvent.ACTION_POINTER_DOWN, 160, 187, 160, 227);
        touch(MotionEvent.ACTION_MOVE, 170, 207, 150, 207);
        touch(MotionEvent.ACTION_POINTER_UP, 170, 207, 150, 207);
        touch(MotionEvent.ACTION_UP, 170, 207);
        // The 240 long bar at half size is 120, now lying across x 100..220, so 114 is on it.
        assertTrue(shows(BAR, 114, 207));
        assertTrue(shows(Color.RED, 150, 100));
        // The selected sticker's frame: a line 10 px out of its 120 x 120 square.
        assertFalse(shows(Color.RED, 130, 137));

        // A tap below the photo, which ends at y 367, deselects the sticker. The point 130,137 lay
        // on its frame's top line, 10 px above the square's top at y 147, and now shows red again.
        Fixtures.drag(layerView, 10, 400, 0, 0);
        assertNull(stateHandler.getStateModel(LayerListSettings.class).getSelectedLayer());
        assertTrue(shows(Color.RED, 130, 137));

        // One finger on a corner of the bar turns it about its center, back upright.
        Fixtures.drag(layerView, 100, 267, 0, -120);
        // Moving from 100,267 to 100,147 turns 90 degrees about the center 160,207 at an equal
        // distance, so the size stays the same.
        assertFalse(shows(BAR, 114, 207));
        // Upright, the bar is 40 x 120, spanning x 140..180 and y 147..267.
        assertTrue(shows(BAR, 160, 160));
    }

    @Test
    public void optionsChangeWhatIsDrawn() throws Exception {
        openEditor();
        addText();
        LayerListSettings layers = stateHandler.getStateModel(LayerListSettings.class);
        // Kept so the text can be selected again later.
        LayerListSettings.LayerSettings text = layers.getSelectedLayer();
        addBar();
        Fixtures.await("the stickers", () -> shows(BAR, 160, 207));

        // The bar, added last, is the layer the tool changes.
        tool.setInkColor(Color.GREEN);
        assertTrue(shows(Color.GREEN, 160, 207));
        tool.setInkColor(Color.TRANSPARENT);
        tool.setTintColor(0xff808080);
        assertTrue(shows(0xff734b0f, 160, 207));

        layers.setSelectedLayer(text);
        tool.bringStickerToFront();
        // On top again, the text hides the bar. The L's stem is at 112, 48 px left of the center.
        assertTrue(shows(TEXT_BG, 160, 207));
        assertTrue(shows(Color.BLACK, 112, 207));
        assertTrue(shows(TEXT_BG, 208, 207));
        tool.flipSticker(false);
        // The flip mirrors the text, moving the stem to 208.
        assertTrue(shows(TEXT_BG, 112, 207));
        assertTrue(shows(Color.BLACK, 208, 207));

        tool.deleteSticker();
        // With the text deleted, the tinted bar shows again.
        assertTrue(shows(0xff734b0f, 160, 207));
    }
}
