/*
 * Checks how EditorLoadSettings handles a source photo. An EXIF rotation turns the reported size
 * and the exported pixels, and a file that does not decode is flagged as broken and replaced by a
 * placeholder. Both tests load in the same order that Export.open uses: source path, then
 * EditorShowState.markReady, then a wait for the loaded state, because the load completes while
 * the test polls.
 */
package ly.img.android.sdk.models.state;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.models.state.manager.StateListenerInterface;
import ly.img.android.sdk.models.state.manager.StateObservable;
import ly.img.android.sdk.operator.Export;
import ly.img.android.test.Fixtures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoadImageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void exifRotationTurnsTheSizeAndTheExport() throws Exception {
        // Exported untouched, the quarters photo reads red, green, blue and white from top left to
        // bottom right (see ExportTest), and the rotated expectations below are traced from that.
        File photo = Fixtures.writeJpeg(tmp.newFile(), Fixtures.quarters(128, 96));
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        // A 90 degree turn of the stored 128x96 photo swaps its sides, so the loader has to report
        // 96 wide and 128 high.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        StateHandler stateHandler = Export.open(photo);
        EditorLoadSettings load = stateHandler.getStateModel(EditorLoadSettings.class);
        assertEquals(90, load.getRotation());
        assertEquals(96, load.getWidth());
        assertEquals(128, load.getHeight());

        Bitmap result = BitmapFactory.decodeFile(Export.run(stateHandler).getAbsolutePath());
        assertEquals(96, result.getWidth());
        assertEquals(128, result.getHeight());
        // Turning clockwise sends the old bottom left (blue) to top left, the old top left (red)
        // to top right, the old bottom right (white) to bottom left and the old top right (green)
        // to bottom right.
        Export.assertQuarters(result, Color.BLUE, Color.RED, Color.WHITE, Color.GREEN);
    }

    @Test
    public void brokenFileIsDetectedAndLoadsThePlaceholder() throws Exception {
        File broken = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not an image".getBytes("UTF-8"));
        }
        // Decoded once first: two threads decoding at the same time first can hang the native runtime.
        BitmapFactory.decodeFile(Fixtures.writeJpeg(tmp.newFile(), Fixtures.quarters(8, 8)).getPath());
        StateHandler stateHandler = Fixtures.stateHandler(Fixtures.activity());
        final EditorLoadSettings load = stateHandler.getStateModel(EditorLoadSettings.class);
        // A copy-on-write list, because the callback may add to it from another thread while the
        // test thread polls it in Fixtures.await.
        final List<Integer> events = new CopyOnWriteArrayList<>();
        load.registerCallback(new StateListenerInterface() {
            @Override
            public void onStateChanged(StateObservable stateObject, int reason) {
                events.add(reason);
            }
        });
        load.setSourcePath(broken.getAbsolutePath(), true);
        stateHandler.getStateModel(EditorShowState.class).markReady();
        Fixtures.await("preview", () -> events.contains(EditorLoadSettings.Event.PREVIEW_IMAGE_READY.ordinal()));

        assertTrue(load.isImageBroken());
        // The placeholder's size may be set after the preview event, so it gets its own wait
        // rather than being read at once.
        Fixtures.await("the placeholder size", load::hasValidSize);
        // The placeholder is a 1200x1200 square whatever the broken file held.
        assertEquals(1200, load.getWidth());
        assertEquals(1200, load.getHeight());
        assertTrue(events.contains(EditorLoadSettings.Event.IMAGE_IS_BROKEN.ordinal()));
        Bitmap preview = EditorLoadSettings.getPreviewBitmap();
        // Samples the preview's centre pixel, which Fixtures.near compares with a tolerance of 4.
        assertTrue(Fixtures.near(Color.rgb(200, 40, 40), preview.getPixel(preview.getWidth() / 2, preview.getHeight() / 2), 4));
    }
}
