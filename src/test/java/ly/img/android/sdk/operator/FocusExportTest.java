/*
 * Exports a black and white checkerboard with radial or linear focus at full intensity and tells
 * sharp from blurred areas by the spread of red values in 8x8 blocks. The focus position and size
 * are fractions of the photo's sides, passed as BigDecimal strings. A rotation set on
 * TransformSettings turns the photo, and the focus turns with it.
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

import java.io.File;
import java.math.BigDecimal;

import ly.img.android.sdk.models.state.FocusSettings;
import ly.img.android.sdk.models.state.TransformSettings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.tools.FocusEditorTool;
import ly.img.android.test.Fixtures;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FocusExportTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Exports a checkerboard of 4 px cells, 400 wide, with the focus set as given and the photo
     * turned by the rotation.
     */
    private Bitmap export(int height, float rotation, FocusEditorTool.MODE mode, String x, String y, float angle, String scale) throws Exception {
        Bitmap checker = Bitmap.createBitmap(400, height, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 400 * height; i++) {
            // A cell's colour is (x/4 + y/4) % 2; for example, x 5 and y 2 give 1 + 0 = 1, which
            // is white.
            checker.setPixel(i % 400, i / 400, (i % 400 / 4 + i / 400 / 4) % 2 == 0 ? Color.BLACK : Color.WHITE);
        }
        // newFile with a fixed name throws if the file already exists, so export can run only once
        // per test.
        File photo = Fixtures.writeJpeg(tmp.newFile("in.jpg"), checker);
        BitmapFactory.decodeFile(photo.getPath());
        StateHandler stateHandler = Export.open(photo);
        stateHandler.getStateModel(FocusSettings.class).setMode(mode).setIntensity(1f)
                .setPosition(new BigDecimal(x), new BigDecimal(y), angle, new BigDecimal(scale));
        stateHandler.getStateModel(TransformSettings.class).setRotation(rotation);
        return BitmapFactory.decodeFile(Export.run(stateHandler).getPath());
    }

    /**
     * Sharp: the 8x8 block at x, y still holds black and white; blurred: it is near grey.
     */
    private static void assertSharp(boolean sharp, Bitmap bitmap, int x, int y) {
        int min = 255, max = 0;
        for (int i = 0; i < 64; i++) {
            // The block runs from x-4 to x+3 and from y-4 to y+3, spanning at least two 4 px cells
            // each way, so an unblurred block holds both colours.
            int red = Color.red(bitmap.getPixel(x - 4 + i % 8, y - 4 + i / 8));
            min = Math.min(min, red);
            max = Math.max(max, red);
        }
        // A spread between 60 and 200 fails either way, so a point in the blend zone fails the
        // check.
        assertTrue(x + "," + y + " contrast " + (max - min), sharp ? max - min > 200 : max - min < 60);
    }

    @Test
    public void radialFocusKeepsTheCircleSharpAndBlursTheRest() throws Exception {
        // Centre (120, 240), radius 80: sharp within 53 px.
        Bitmap out = export(400, 0, FocusEditorTool.MODE.RADIAL, "0.3", "0.6", 0, "0.2");
        assertSharp(true, out, 120, 240);
        // (150, 250) lies about 31.6 px from the centre, the square root of 30² + 10², which is
        // within 53. The blurred points lie 120 px or more away, for example (280, 240) at 160 px.
        assertSharp(true, out, 150, 250);
        assertSharp(false, out, 240, 120);
        assertSharp(false, out, 280, 240);
        assertSharp(false, out, 120, 360);
        assertSharp(false, out, 30, 30);
    }

    @Test
    public void linearFocusKeepsTheTurnedBandSharpAlongItsLength() throws Exception {
        // Turned by 90 degrees: a vertical band at x = 120, half width 60, sharp within 20 px.
        Bitmap out = export(400, 0, FocusEditorTool.MODE.LINEAR, "0.3", "0.5", 90, "0.15");
        assertSharp(true, out, 120, 30);
        assertSharp(true, out, 120, 200);
        assertSharp(true, out, 120, 370);
        // x = 40 is 80 px off the band's centre line and x = 300 is 180 px off, both beyond the
        // half width of 60.
        assertSharp(false, out, 40, 200);
        assertSharp(false, out, 300, 30);
        assertSharp(false, out, 300, 370);
    }

    @Test
    public void focusTurnsWithThePhoto() throws Exception {
        // On the 400x300 photo the centre is (100, 210); turned by 90 degrees it is at (90, 100).
        Bitmap out = export(300, 90, FocusEditorTool.MODE.RADIAL, "0.25", "0.7", 0, "0.2");
        assertSharp(true, out, 90, 100);
        // The unturned centre now lies in the blur, which shows the focus moved with the photo.
        assertSharp(false, out, 100, 210);
        assertSharp(false, out, 30, 30);
        assertSharp(false, out, 250, 350);
    }
}
