/*
 * Exports an edited photo and checks the layers' pixels in the written file. Each test builds a
 * live editor over a 200 x 100 quartered photo through paintAndStick, which paints a stroke and
 * adds a sticker with the editor's tools. Export.run then renders that state to a file, which
 * BitmapFactory decodes so assertColor can sample points in photo pixels. The second test also
 * sets a rotation and a crop on TransformSettings before exporting, so the same layers must follow
 * the photo's transform.
 */
package ly.img.android.sdk.operator;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ly.img.android.R;
import ly.img.android.sdk.brush.models.Brush;
import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.config.FontConfig;
import ly.img.android.sdk.models.config.ImageStickerConfig;
import ly.img.android.sdk.models.config.TextStickerConfig;
import ly.img.android.sdk.models.config.interfaces.StickerConfigInterface;
import ly.img.android.sdk.models.state.EditorMenuState;
import ly.img.android.sdk.models.state.TransformSettings;
import ly.img.android.sdk.models.state.layer.BrushLayerSettings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.tools.BrushEditorTool;
import ly.img.android.sdk.tools.StickerEditorTool;
import ly.img.android.sdk.views.EditorPreview;
import ly.img.android.test.Fixtures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The photo (200 x 100) shows at 320 x 160, y 127, in the editor: 1.6 screen pixels per pixel.
 * A yellow stroke is painted along photo y 14.4 from x 25 to 150; then a sticker is added, which
 * stands at the photo's centre, 75 pixels high: the square picture at x 62 to 138, y 12 to 88,
 * the text "L" on magenta at x 77 to 123.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayerExportTest {
    /**
     * The colour expected at the sampled points inside the image sticker's picture, compared with
     * a tolerance like every other colour here.
     */
    private static final int SKY = 0xff3c8cc8;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds the editor, draws the stroke, adds the sticker and returns once the sticker shows on
     * screen, so the caller exports a state whose layer list holds the stroke before the sticker.
     * color is the colour the sticker must show at the checked screen point.
     */
    private StateHandler paintAndStick(StickerConfigInterface sticker, final int color) throws Exception {
        Activity activity = Fixtures.activity();
        StateHandler stateHandler = Fixtures.stateHandler(activity);
        final EditorPreview preview = Fixtures.editor(activity, stateHandler, Fixtures.writeJpeg(tmp.newFile("p.jpg"), Fixtures.quarters(200, 100)));
        EditorMenuState menu = stateHandler.getStateModel(EditorMenuState.class);
        stateHandler.getStateModel(BrushLayerSettings.class).setBrush(new Brush(10, 1, Color.YELLOW));
        menu.setToolByClass(BrushEditorTool.class);
        // The drag starts at view point 40,150 and moves 200 to the right: (150 − 127) / 1.6 =
        // 14.4 in photo y, and 40 / 1.6 = 25 to 240 / 1.6 = 150 in photo x.
        Fixtures.drag(preview.getChildAt(0), 40, 150, 200, 0);
        menu.setToolByClass(StickerEditorTool.class);
        StickerEditorTool stickerTool = (StickerEditorTool) menu.getCurrentTool();
        // Any config that is not a text sticker is cast to ImageStickerConfig, so other kinds
        // throw ClassCastException here.
        if (sticker instanceof TextStickerConfig) {
            stickerTool.addTextSticker((TextStickerConfig) sticker);
        } else {
            stickerTool.addImageSticker((ImageStickerConfig) sticker);
        }
        // Screen point 175,207 is photo (175 / 1.6, (207 − 127) / 1.6) = (109.4, 50), just right
        // of the centre and inside both stickers. The check is polled because the sticker may not
        // be drawn yet when the call returns.
        Fixtures.await("the sticker on screen", () -> Fixtures.near(color, Fixtures.snapshot(preview).getPixel(175, 207), 40));
        return stateHandler;
    }

    private static void assertColor(Bitmap bitmap, int color, int x, int y) {
        // The tolerance is 50 per channel, and the failure message gives the point and the actual
        // pixel in hex.
        assertTrue(x + "," + y + ": " + Integer.toHexString(bitmap.getPixel(x, y)), Fixtures.near(color, bitmap.getPixel(x, y), 50));
    }

    @Test
    public void stickerAndStrokeAreDrawnIntoTheExportWhereTheyStand() throws Exception {
        StateHandler stateHandler = paintAndStick(new ImageStickerConfig("Photo", R.drawable.imgly_filter_preview_photo,
                ImageStickerConfig.OptionMode.NON_OPTIONS), SKY);
        // Export.run returns the written file, and the export keeps the photo's own width of 200,
        // so bitmap points are photo pixels.
        Bitmap out = BitmapFactory.decodeFile(Export.run(stateHandler).getPath());
        assertEquals(200, out.getWidth());
        assertColor(out, Color.YELLOW, 40, 14);
        assertColor(out, Color.YELLOW, 145, 14);
        assertColor(out, Color.RED, 40, 24);
        // The sticker, later in the layer list, covers the stroke.
        assertColor(out, SKY, 100, 14);
        assertColor(out, SKY, 70, 20);
        assertColor(out, SKY, 130, 80);
        assertColor(out, Color.GREEN, 150, 30);
        assertColor(out, Color.WHITE, 150, 70);
        assertColor(out, Color.BLUE, 50, 70);
    }

    @Test
    public void layersTurnAndCropWithThePhoto() throws Exception {
        StateHandler stateHandler = paintAndStick(new TextStickerConfig("L", Paint.Align.LEFT,
                new FontConfig("Sans", "sans-serif", Typeface.NORMAL), Color.BLACK, Color.MAGENTA), Color.MAGENTA);
        TransformSettings transform = stateHandler.getStateModel(TransformSettings.class);
        // A quarter turn; combined with the crop below, the output is the cropped part of the
        // photo stood on its side.
        transform.setRotation(90);
        // On screen the right 70 % of the photo: photo x 60 to 200, turned to 100 x 140.
        transform.setCropRect(new MultiRect(new RectF(96, 127, 320, 287)));
        Bitmap out = BitmapFactory.decodeFile(Export.run(stateHandler).getPath());
        // The crop's y range 127 to 287 is photo y 0 to 100, the full height, and after the turn
        // that height becomes the output width.
        assertEquals(100, out.getWidth());
        assertEquals(140, out.getHeight());
        // Photo x, y lands at 100 - y, x - 60.
        assertColor(out, Color.YELLOW, 86, 5);
        // Output point 86,80 is photo (140, 14), so the stroke still runs its whole length, now
        // downward.
        assertColor(out, Color.YELLOW, 86, 80);
        // Output point 60,45 is photo (105, 40), inside the text sticker's magenta box at x 77 to
        // 123.
        assertColor(out, Color.MAGENTA, 60, 45);
        // The upright bar of the "L" now lies across.
        assertColor(out, Color.BLACK, 50, 26);
        // Output point 70,10 is photo (70, 30): the red top-left quarter, just left of the
        // sticker.
        assertColor(out, Color.RED, 70, 10);
        assertColor(out, Color.BLUE, 30, 5);
        assertColor(out, Color.WHITE, 30, 130);
        // Output point 60,100 is photo (160, 40), the green top-right quarter; the blue and white
        // checks map the same way.
        assertColor(out, Color.GREEN, 60, 100);
    }
}
