/*
 * Checks what the editor's LayerView paints by polling snapshots of the preview. Layers paint in
 * layer-list order and follow reordering, and the picture layer follows a new source after the
 * view is detached and attached again, or after stray operator results. A PNG's clear part shows
 * an opaque backdrop, and the focus overlay shows only while touched. The tests share stateHandler
 * and preview, and most end with loadPortraitPhoto to show rendering still follows the state.
 */
package ly.img.android.sdk.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import ly.img.android.sdk.brush.models.Brush;
import ly.img.android.sdk.layer.base.LayerI;
import ly.img.android.sdk.models.state.EditorLoadSettings;
import ly.img.android.sdk.models.state.EditorMenuState;
import ly.img.android.sdk.models.state.FocusSettings;
import ly.img.android.sdk.models.state.FrameSettings;
import ly.img.android.sdk.models.state.ImgLyConfig;
import ly.img.android.sdk.models.state.LayerListSettings;
import ly.img.android.sdk.models.state.layer.BrushLayerSettings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.operator.SyncedOperators;
import ly.img.android.sdk.tools.BrushEditorTool;
import ly.img.android.sdk.tools.FocusEditorTool;
import ly.img.android.sdk.tools.FrameEditorTool;
import ly.img.android.test.Fixtures;

import static org.junit.Assert.assertTrue;

/**
 * The first photo (200 x 100) fills the preview's width, 320 x 160 at y 127; the portrait
 * one (100 x 200) its height, 207 x 414 at x 57.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayerViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by openEditor, or directly by the PNG test; every helper reads these two fields.
     */
    private StateHandler stateHandler;
    private EditorPreview preview;

    private void openEditor() throws Exception {
        Activity activity = Fixtures.activity();
        stateHandler = Fixtures.stateHandler(activity);
        preview = Fixtures.editor(activity, stateHandler, Fixtures.writeJpeg(folder.newFile("p.jpg"), Fixtures.quarters(200, 100)));
    }

    private void assertShows(final int color, final int x, final int y) throws Exception {
        // Polls snapshots until the pixel is within 40 per channel of the colour, since what the
        // layers render may land later.
        Fixtures.await(Integer.toHexString(color) + " at " + x + "," + y, () -> Fixtures.near(color, Fixtures.snapshot(preview).getPixel(x, y), 40));
    }

    private void loadPortraitPhoto() throws Exception {
        String path = Fixtures.writeJpeg(folder.newFile("portrait.jpg"), Fixtures.quarters(100, 200)).getPath();
        // Screen point 100,100 is portrait-photo x (100 − 57) / 2.07 ≈ 21, y 100 / 2.07 ≈ 48, in
        // its red quarter, and above y 127 where the first photo began, so only the new photo can
        // paint it red.
        stateHandler.getStateModel(EditorLoadSettings.class).setSourcePath(path, false);
        // Above the first photo, in the portrait one, clear of a frame's border around it.
        assertShows(Color.RED, 100, 100);
    }

    @Test
    public void layersDrawInListOrderAndResyncTheirOperators() throws Exception {
        openEditor();
        EditorMenuState menu = stateHandler.getStateModel(EditorMenuState.class);
        menu.setToolByClass(FrameEditorTool.class);
        // Picks the second configured frame, whose border the grey check below relies on.
        stateHandler.getStateModel(FrameSettings.class).setFrameConfig(stateHandler.getStateModel(ImgLyConfig.class).getFrameConfigs().get(1));
        // The frame's left border.
        assertShows(0xFF808080, 8, 160);
        stateHandler.getStateModel(BrushLayerSettings.class).setBrush(new Brush(10, 1, Color.YELLOW));
        menu.setToolByClass(BrushEditorTool.class);
        // The drag starts at view point 2,160 and moves a hundred pixels right, so the stroke
        // covers 8,160 where the border was.
        Fixtures.drag(preview.getChildAt(0), 2, 160, 100, 0);
        // The brush entry comes after the frame's.
        assertShows(Color.YELLOW, 8, 160);
        LayerListSettings layerList = stateHandler.getStateModel(LayerListSettings.class);
        // Moving the entry at index 2 to the front brings the grey back over the stroke at 8,160.
        layerList.bringToFront(layerList.getLayers().get(2));
        assertShows(0xFF808080, 8, 160);

        loadPortraitPhoto();
    }

    @Test
    public void operatorsSyncAgainAfterTheViewIsAttachedAgain() throws Exception {
        openEditor();
        ViewGroup content = (ViewGroup) preview.getParent();
        content.removeView(preview);
        // Idled while the view is detached, so work queued on removal runs before the view is
        // attached again.
        ShadowLooper.idleMainLooper();
        content.addView(preview);
        loadPortraitPhoto();
    }

    @Test
    public void resultsOfALayerNoLongerThereAreDropped() throws Exception {
        openEditor();
        // A second layer made from the first list entry, whose operator runs outside the view.
        LayerI picture = stateHandler.getStateModel(LayerListSettings.class).getLayers().get(0).createLayer(preview.getContext());
        SyncedOperators synced = new SyncedOperators();
        // Id -1 matches no layer in the view, so onResults receives a result for a layer that is
        // not there.
        synced.addOperator(-1, picture.createOperator(stateHandler));
        AtomicReference<ArrayList<SyncedOperators.SyncResult>> results = new AtomicReference<>();
        synced.runAll(results::set, false);
        Fixtures.await("the result", () -> results.get() != null);

        ((LayerView) preview.getChildAt(0)).onResults(results.get());
        // The photo still changes afterwards, so the stray result did not stop the view from
        // rendering.
        loadPortraitPhoto();
    }

    @Test
    public void transparentPartOfAPngShowsTheCheckerboard() throws Exception {
        Activity activity = Fixtures.activity();
        stateHandler = Fixtures.stateHandler(activity);
        Bitmap halfClear = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // A default Paint is opaque black, so the left half is black and the right half stays
        // fully transparent.
        new Canvas(halfClear).drawRect(0, 0, 100, 100, new Paint());
        File png = folder.newFile("p.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            halfClear.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        preview = Fixtures.editor(activity, stateHandler, png);
        // Screen point 80,160 is photo (50, 21), in the black half.
        assertShows(Color.BLACK, 80, 160);
        // Screen point 240,200 is photo (150, 46), in the clear half; full alpha there means
        // something opaque was drawn under it.
        Fixtures.await("the checkerboard", () -> Color.alpha(Fixtures.snapshot(preview).getPixel(240, 200)) == 255);
    }

    @Test
    public void overlayShowsTheUiWhileTheShowStateSaysSo() throws Exception {
        openEditor();
        stateHandler.getStateModel(EditorMenuState.class).setToolByClass(FocusEditorTool.class);
        stateHandler.getStateModel(FocusSettings.class).setMode(FocusEditorTool.MODE.RADIAL);
        long t = SystemClock.uptimeMillis();
        // Sent straight to the first child, unlike Fixtures.drag, which goes through the root
        // view.
        preview.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        ShadowLooper.idleMainLooper();
        // The focus ring, radius 53 about (160, 207), fades once the finger is lifted.
        assertTrue(ringShown());
        preview.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 200, 0));
        Fixtures.await("the ring faded", () -> !ringShown());
    }

    private boolean ringShown() {
        Bitmap shown = Fixtures.snapshot(preview);
        // The ring's top lies at 207 − 53 = 154, and 153 is checked too to allow a pixel of
        // rounding.
        return Fixtures.near(Color.WHITE, shown.getPixel(160, 153), 60) || Fixtures.near(Color.WHITE, shown.getPixel(160, 154), 60);
    }
}
