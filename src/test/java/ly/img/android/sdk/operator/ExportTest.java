/*
 * Runs the full export chain from Export on a quarters photo and checks the written JPEG: its
 * size, pixels, EXIF orientation and tags, and the progress events. A second test shows that a
 * lower fixed JPEG quality yields a smaller file.
 */
package ly.img.android.sdk.operator;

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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ly.img.android.sdk.models.state.EditorSaveSettings;
import ly.img.android.sdk.models.state.ProgressState;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.models.state.manager.StateListenerInterface;
import ly.img.android.sdk.models.state.manager.StateObservable;
import ly.img.android.test.Fixtures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void exportWritesTheJpegWithOrientationOneAndProgress() throws Exception {
        File source = Fixtures.writeJpeg(tmp.newFile(), Fixtures.quarters(128, 96));
        ExifInterface sourceExif = new ExifInterface(source.getAbsolutePath());
        // A tag on the source that the export must not carry over.
        sourceExif.setAttribute(ExifInterface.TAG_MAKE, "Maker");
        sourceExif.saveAttributes();
        StateHandler stateHandler = Export.open(source);
        final List<Integer> events = new CopyOnWriteArrayList<>();
        // Registered after Export.open, so only the export's own progress events land here. The
        // list is copy-on-write because those events may come from the background export.
        stateHandler.getStateModel(ProgressState.class).registerCallback(new StateListenerInterface() {
            @Override
            public void onStateChanged(StateObservable stateObject, int reason) {
                events.add(reason);
            }
        });

        File out = Export.run(stateHandler);

        Bitmap result = BitmapFactory.decodeFile(out.getAbsolutePath());
        assertEquals(128, result.getWidth());
        assertEquals(96, result.getHeight());
        // Default filter and adjustments hand the photo through.
        Export.assertQuarters(result, Color.RED, Color.GREEN, Color.BLUE, Color.WHITE);
        ExifInterface exif = new ExifInterface(out.getAbsolutePath());
        // The output has to carry ORIENTATION_NORMAL; the UNDEFINED default would reveal a missing
        // tag.
        assertEquals(ExifInterface.ORIENTATION_NORMAL, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED));
        // The source's Make tag is absent from the output.
        assertEquals(null, exif.getAttribute(ExifInterface.TAG_MAKE));
        // Export.run calls startExport before the background work and finishExport in its
        // callback, so START is first and FINISH last.
        assertEquals(ProgressState.Event.EXPORT_START.ordinal(), (int) events.get(0));
        assertTrue(events.contains(ProgressState.Event.EXPORT_PROGRESS.ordinal()));
        assertEquals(ProgressState.Event.EXPORT_FINISH.ordinal(), (int) events.get(events.size() - 1));
    }

    @Test
    public void fixedQualityWritesTheSlicesAtTheRequestedQuality() throws Exception {
        File source = Fixtures.writeJpeg(tmp.newFile(), Fixtures.quarters(128, 96));
        long[] sizes = new long[2];
        int[] qualities = {5, 95};
        for (int i = 0; i < 2; i++) {
            // Each quality gets a fresh handler on the same source, so quality is the only thing
            // that differs between the two files.
            StateHandler stateHandler = Export.open(source);
            stateHandler.getStateModel(EditorSaveSettings.class).setJpegQuality(qualities[i], true);
            File out = Export.run(stateHandler);
            Bitmap result = BitmapFactory.decodeFile(out.getAbsolutePath());
            assertEquals(128, result.getWidth());
            assertEquals(96, result.getHeight());
            sizes[i] = out.length();
        }
        // Quality 5 must give the smaller file, and the message prints both sizes.
        assertTrue(sizes[0] + " < " + sizes[1], sizes[0] < sizes[1]);
    }
}
