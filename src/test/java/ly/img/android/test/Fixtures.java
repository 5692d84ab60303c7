package ly.img.android.test;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import ly.img.android.AuthorizationException;
import ly.img.android.PESDK;
import ly.img.android.sdk.models.state.manager.StateHandler;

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
            float left = (i % 2) * width / 2f;
            float top = (i / 2) * height / 2f;
            canvas.drawRect(left, top, left + width / 2f, top + height / 2f, paint);
        }
        return bitmap;
    }

    public static File writeJpeg(File file, Bitmap bitmap) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /**
     * Runs the main looper until the condition holds (work of background threads included), or
     * fails after the timeout.
     */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * True when the colour is within the tolerance of the expected one on every channel.
     */
    public static boolean near(int expected, int actual, int tolerance) {
        return Math.abs(Color.red(expected) - Color.red(actual)) <= tolerance
                && Math.abs(Color.green(expected) - Color.green(actual)) <= tolerance
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= tolerance
                && Math.abs(Color.alpha(expected) - Color.alpha(actual)) <= tolerance;
    }
}
