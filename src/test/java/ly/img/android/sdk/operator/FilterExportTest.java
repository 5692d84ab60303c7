/*
 * Replaces the filter with a stub that records what the export hands it and paints the bitmap
 * cyan. The test then checks that the intensity reaching the render is clamped to the range 0 to
 * 1, and that the stub's bitmap is what gets written.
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

import ly.img.android.sdk.filter.ImageFilter;
import ly.img.android.sdk.models.state.FilterSettings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.test.Fixtures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterExportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void filterRendersWithTheClampedIntensity() throws Exception {
        StateHandler stateHandler = Export.open(Fixtures.writeJpeg(tmp.newFile(), Fixtures.quarters(128, 96)));
        // One-element arrays let the anonymous filter write values back, since it can capture only
        // effectively final locals.
        final float[] intensity = {-1};
        final boolean[] highResolution = {false};
        FilterSettings filter = stateHandler.getStateModel(FilterSettings.class);
        filter.setFilter(new ImageFilter(0, 0) {
            @Override
            public Bitmap renderBitmap(Bitmap bitmap, float imgIntensity, boolean highRes) {
                intensity[0] = imgIntensity;
                highResolution[0] = highRes;
                bitmap.eraseColor(Color.CYAN);
                return bitmap;
            }
        });
        // Above the upper bound, so the render is expected to see 1.
        filter.setIntensity(1.7f);

        Bitmap result = BitmapFactory.decodeFile(Export.run(stateHandler).getAbsolutePath());
        // 1.7 arrives clamped to 1, and the export renders at high resolution.
        assertEquals(1f, intensity[0], 0f);
        assertTrue(highResolution[0]);
        Export.assertQuarters(result, Color.CYAN, Color.CYAN, Color.CYAN, Color.CYAN);
        filter.setIntensity(-0.4f);
        // A negative intensity reads back as 0.
        assertEquals(0f, filter.getIntensity(), 0f);
    }
}
