package ly.img.android.sdk.operator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdjustExportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void clarityShadowAndHighlightComeBackFromTheAllocationsAtTheirSize() throws Exception {
        StateHandler stateHandler = Export.open(Fixtures.writeJpeg(tmp.newFile(), Fixtures.quarters(128, 96)));
        ColorAdjustmentSettings adjust = stateHandler.getStateModel(ColorAdjustmentSettings.class);
        adjust.setClarity(0.5f);
        adjust.setShadow(0.3f);
        adjust.setHighlight(-0.3f);

        Bitmap result = BitmapFactory.decodeFile(Export.run(stateHandler).getAbsolutePath());
        assertEquals(128, result.getWidth());
        assertEquals(96, result.getHeight());
    }
}
