/*
 * Exports a four-grey photo with clarity, shadow or highlight set and checks single pixels near an
 * edge or at a quarter's centre. It compares only the red channel because the greys carry equal
 * channels. export builds the photo, writes it as JPEG, opens it through Export.open, sets the
 * three values and runs the whole export chain.
 */
package ly.img.android.sdk.operator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ly.img.android.sdk.models.state.ColorAdjustmentSettings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.test.Fixtures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdjustExportTest {

    /**
     * The photo's quarters: black top left, dark grey top right, light grey bottom left, white
     * bottom right.
     */
    private static final int[] GREYS = {Color.BLACK, Color.rgb(64, 64, 64), Color.rgb(192, 192, 192), Color.WHITE};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Bitmap export(float clarity, float shadow, float highlight) throws Exception {
        int[] pixels = new int[128 * 96];
        for (int i = 0; i < pixels.length; i++) {
            // The column i % 128 picks the left or right half at 64, and the row i / 128 picks the
            // top or bottom half at 48. For example, i = 50*128 + 70 gives x 70, y 50 and index 1
            // + 2 = 3, which is white.
            pixels[i] = GREYS[(i % 128) / 64 + (i / 128) / 48 * 2];
        }
        Bitmap photo = Bitmap.createBitmap(pixels, 128, 96, Bitmap.Config.ARGB_8888);
        StateHandler stateHandler = Export.open(Fixtures.writeJpeg(tmp.newFile(), photo));
        ColorAdjustmentSettings adjust = stateHandler.getStateModel(ColorAdjustmentSettings.class);
        adjust.setClarity(clarity);
        adjust.setShadow(shadow);
        adjust.setHighlight(highlight);
        Bitmap result = BitmapFactory.decodeFile(Export.run(stateHandler).getAbsolutePath());
        // The adjustments must not change the size.
        assertEquals(128, result.getWidth());
        assertEquals(96, result.getHeight());
        return result;
    }

    @Test
    public void clarityStrengthensAnEdgeAndKeepsFlatPatches() throws Exception {
        Bitmap result = export(0.5f, 0f, 0f);
        // The quarter centres lie far from any edge, so clarity must leave their greys within the
        // tolerance of 12.
        Export.assertQuarters(result, GREYS);
        // The dark grey just above the edge to white moves away from the brighter neighbourhood.
        assertTrue(Integer.toHexString(result.getPixel(96, 47)), Color.red(result.getPixel(96, 47)) < 44);
        // Row 48 starts the white quarter, which must stay above 245 right at the edge while the
        // dark grey row above it drops from 64 below 44.
        assertTrue(Color.red(result.getPixel(96, 48)) > 245);
    }

    @Test
    public void shadowLiftsTheDarkTonesAndHighlightDimsTheLightOnes() throws Exception {
        Bitmap shadow = export(0f, 0.5f, 0f);
        // (96, 24) is the dark grey centre, 64, which must rise above 84, while white stays within
        // 4.
        assertTrue(Integer.toHexString(shadow.getPixel(96, 24)), Color.red(shadow.getPixel(96, 24)) > 84);
        assertTrue(Fixtures.near(Color.WHITE, shadow.getPixel(96, 72), 4));

        Bitmap highlight = export(0f, 0f, -0.5f);
        // (32, 72) is light grey 192, which must fall below 172 while black at (32, 24) stays put.
        assertTrue(Integer.toHexString(highlight.getPixel(32, 72)), Color.red(highlight.getPixel(32, 72)) < 172);
        assertTrue(Fixtures.near(Color.BLACK, highlight.getPixel(32, 24), 4));
    }
}
