/*
 * Sets exposure, saturation, contrast and brightness together on a quarters photo and checks the
 * four exported quarter centres against values traced through those steps. The expectations come
 * in the quarters' order of red, green, blue and white from top left, which is why they read 28,
 * 124, 1 and 178. Each quarter must match within the tolerance of 12 that Export.assertQuarters
 * applies.
 */
package ly.img.android.sdk.operator;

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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorAdjustmentExportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void exposureSaturationContrastAndBrightnessChangeThePixels() throws Exception {
        StateHandler stateHandler = Export.open(Fixtures.writeJpeg(tmp.newFile(), Fixtures.quarters(128, 96)));
        ColorAdjustmentSettings adjust = stateHandler.getStateModel(ColorAdjustmentSettings.class);
        adjust.setExposure(-1f);
        adjust.setSaturation(-1f);
        adjust.setContrast(0.5f);
        adjust.setBrightness(0.2f);

        // Halved, grey by luminance (0.213, 0.715, 0.072), scaled by 1.5 about 127.5, plus 51:
        // white 178.5, red 28, green 124, blue 1.
        Export.assertQuarters(BitmapFactory.decodeFile(Export.run(stateHandler).getAbsolutePath()),
                Color.rgb(28, 28, 28), Color.rgb(124, 124, 124), Color.rgb(1, 1, 1), Color.rgb(178, 178, 178));
    }
}
