package ly.img.android.test;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import ly.img.android.AuthorizationException;
import ly.img.android.PESDK;
import ly.img.android.sdk.models.state.EditorLoadSettings;
import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.views.EditorPreview;

import static org.junit.Assert.fail;

/**
 * What a host app does before it edits (shared by the tests): an Activity, the SDK's init (which
 * the licence check refuses; the tests go on behind it), the StateHandler, and photos on disk.
 */
public final class Fixtures {

    private Fixtures() {
    }

    public static Activity activity() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        try {
            PESDK.init(activity.getApplicationContext());
            // Reached only if init accepts a licence; the tests are set up for the refusal.
            fail("licence accepted");
        } catch (AuthorizationException expected) {
            // Refused as every licence here is; the app context is set.
        }
        return activity;
    }

    public static StateHandler stateHandler(Activity activity) {
        return new StateHandler(activity);
    }

    /**
     * A photo with four coloured quarters: red top left, green top right, blue bottom left,
     * white bottom right.
     */
    public static Bitmap quarters(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};
        for (int i = 0; i < 4; i++) {
            paint.setColor(colors[i]);
            // i % 2 picks the column and i / 2 the row. The halves are floats, so an odd size
            // splits at a half pixel, e.g. a width of 201 at 100.5.
            float left = (i % 2) * width / 2f;
            float top = (i / 2) * height / 2f;
            canvas.drawRect(left, top, left + width / 2f, top + height / 2f, paint);
        }
        return bitmap;
    }

    public static File writeJpeg(File file, Bitmap bitmap) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 95 shifts colours a little, hence the tolerances passed to near.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /**
     * The editor's preview (its LayerView with the UIOverlay over it) as the Activity's content,
     * with the photo as source; returns once the picture layer shows it.
     */
    public static EditorPreview editor(Activity activity, StateHandler stateHandler, File photo) throws Exception {
        // Decoded once first: two threads decoding at the same time first can hang the native runtime.
        final Bitmap decoded = BitmapFactory.decodeFile(photo.getPath());
        final EditorLoadSettings load = stateHandler.getStateModel(EditorLoadSettings.class);
        load.setSourcePath(photo.getPath(), false);
        final EditorPreview preview = new EditorPreview(activity);
        activity.setContentView(preview);
        final EditorShowState showState = stateHandler.getStateModel(EditorShowState.class);
        // The first load may report a placeholder size first; the photo's own size comes after.
        await("the photo in the preview", () -> load.getImageWidth() == decoded.getWidth()
                && load.getImageHeight() == decoded.getHeight() && showState.getImageRect() != null && Color.alpha(snapshot(preview)
                .getPixel(showState.getImageRect().left + 1, showState.getImageRect().top + 1)) == 255);
        return preview;
    }

    /**
     * What the view draws now, drawn into a bitmap of its size.
     */
    public static Bitmap snapshot(View view) {
        // The view must be laid out first, since Bitmap.createBitmap throws for a width or height
        // of 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Runs the main looper until the condition holds (work of background threads included), or
     * fails after the timeout.
     */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // Waits 20 s in all. The condition is checked before each idle, and the looper is idled
        // once more after it holds so that work it queued also runs.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            // Gives background threads time between idles.
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * True when the colour is within the tolerance of the expected one on every channel.
     */
    public static boolean near(int expected, int actual, int tolerance) {
        // Alpha counts too, so with the tolerances used here a transparent pixel never matches an
        // opaque colour.
        return Math.abs(Color.red(expected) - Color.red(actual)) <= tolerance
                && Math.abs(Color.green(expected) - Color.green(actual)) <= tolerance
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= tolerance
                && Math.abs(Color.alpha(expected) - Color.alpha(actual)) <= tolerance;
    }

    /**
     * A finger put on the point x, y of the view, moved by dx, dy in ten steps and lifted; the
     * events go through the root view of its window, after what is pending on screen is done.
     * dx = dy = 0 is a tap.
     */
    public static void drag(View view, float x, float y, float dx, float dy) {
        // Pending layout runs first, so the location in the window is current.
        ShadowLooper.idleMainLooper();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Events go to the root view, so view coordinates are shifted by the view's place in the
        // window.
        x += at[0];
        y += at[1];
        View root = view.getRootView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Skipped for a tap; moves are 20 ms apart and the lift comes at 250 ms.
        for (int i = 1; i <= 10 && (dx != 0 || dy != 0); i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Advances the main looper a second so that delayed work after the gesture runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    public static void tap(View view) {
        // A tap at the view's centre.
        drag(view, view.getWidth() / 2f, view.getHeight() / 2f, 0, 0);
    }
}
