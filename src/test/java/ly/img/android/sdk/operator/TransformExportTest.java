/*
 * Exports a 128 x 96 quartered photo after a rotation, a horizontal flip or a crop is set on
 * TransformSettings. Each case checks the output size and where each coloured quarter ends up.
 */
package ly.img.android.sdk.operator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.models.state.TransformSettings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.test.Fixtures;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransformExportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Opens the photo for export without an editor view. Setting the show state to the photo's
     * size makes a crop rect given in view pixels equal to photo pixels, and a null crop leaves
     * the whole photo.
     */
    private Bitmap export(float rotation, boolean flip, RectF crop) throws Exception {
        StateHandler stateHandler = Export.open(Fixtures.writeJpeg(tmp.newFile(), Fixtures.quarters(128, 96)));
        stateHandler.getStateModel(EditorShowState.class).setSize(128, 96);
        TransformSettings transform = stateHandler.getStateModel(TransformSettings.class);
        transform.setRotation(rotation);
        transform.setHorizontalFlipped(flip);
        if (crop != null) {
            transform.setCropRect(new MultiRect(crop));
        }
        return BitmapFactory.decodeFile(Export.run(stateHandler).getAbsolutePath());
    }

    @Test
    public void rotationFlipAndCropReachThePixels() throws Exception {
        Bitmap rotated = export(90, false, null);
        assertEquals(96, rotated.getWidth());
        assertEquals(128, rotated.getHeight());
        // A clockwise quarter turn: the left column, blue under red, becomes the top row, blue
        // then red, and the right column, white under green, becomes the bottom row.
        Export.assertQuarters(rotated, Color.BLUE, Color.RED, Color.WHITE, Color.GREEN);

        Bitmap flipped = export(0, true, null);
        assertEquals(128, flipped.getWidth());
        Export.assertQuarters(flipped, Color.GREEN, Color.RED, Color.WHITE, Color.BLUE);

        Bitmap cropped = export(0, false, new RectF(32, 0, 96, 48));
        assertEquals(64, cropped.getWidth());
        assertEquals(48, cropped.getHeight());
        // The crop x 32 to 96, y 0 to 48 holds only the photo's top half, red left of x 64 and
        // green right of it, so both rows read red, green.
        Export.assertQuarters(cropped, Color.RED, Color.GREEN, Color.RED, Color.GREEN);
    }
}
