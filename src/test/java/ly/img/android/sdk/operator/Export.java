package ly.img.android.sdk.operator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import ly.img.android.sdk.models.chunk.SourceRequestAnswerI;
import ly.img.android.sdk.models.state.EditorLoadSettings;
import ly.img.android.sdk.models.state.EditorSaveSettings;
import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.models.state.ProgressState;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.test.Fixtures;

import static org.junit.Assert.assertTrue;

/**
 * The host's export (shared by the export tests): the whole chain in one Operator without cache,
 * run in the background between startExport and finishExport. Returns the written file.
 */
public final class Export {

    private Export() {
    }

    /**
     * A host with the photo loaded: source path set, editor ready, size and rotation read.
     */
    public static StateHandler open(File photo) throws Exception {
        StateHandler stateHandler = Fixtures.stateHandler(Fixtures.activity());
        // Decoded once first: two threads decoding at the same time first can hang the native runtime.
        BitmapFactory.decodeFile(photo.getAbsolutePath());
        final EditorLoadSettings load = stateHandler.getStateModel(EditorLoadSettings.class);
        load.setSourcePath(photo.getAbsolutePath(), true);
        stateHandler.getStateModel(EditorShowState.class).markReady();
        Fixtures.await("image info", load::hasValidSize);
        return stateHandler;
    }

    public static File run(StateHandler stateHandler) throws Exception {
        final Operator operator = new Operator(stateHandler, false);
        operator.addOperation(new ImageLoadOperation());
        operator.addOperation(new FilterOperation());
        operator.addOperation(new FocusOperation());
        operator.addOperation(new AdjustOperation());
        operator.addOperation(new ColorAdjustmentOperation());
        operator.addOperation(new TransformOperation());
        operator.addOperation(new CropOperation());
        operator.addOperation(new LayerOperation());
        operator.addOperation(new ImageSaveOperation());
        final ProgressState progress = stateHandler.getStateModel(ProgressState.class);
        final AtomicBoolean done = new AtomicBoolean();
        progress.startExport();
        operator.executeInBackground(new Operator.Callback() {
            @Override
            public void onResult(Operator op, SourceRequestAnswerI answer) {
                progress.finishExport();
                done.set(true);
            }
        });
        Fixtures.await("export", done::get);
        operator.dispose();
        return new File(stateHandler.getStateModel(EditorSaveSettings.class).getOutputPath());
    }

    /**
     * Asserts the colours at the centres of the four quarters: top left, top right, bottom left,
     * bottom right.
     */
    public static void assertQuarters(Bitmap bitmap, int... colors) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        for (int i = 0; i < 4; i++) {
            int actual = bitmap.getPixel(w * (1 + 2 * (i % 2)) / 4, h * (1 + 2 * (i / 2)) / 4);
            assertTrue("quarter " + i + ": " + Integer.toHexString(actual), Fixtures.near(colors[i], actual, 12));
        }
    }
}
