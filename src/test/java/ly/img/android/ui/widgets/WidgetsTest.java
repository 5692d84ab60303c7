/*
 * Robolectric tests for custom widgets, each added to a frame layout set as the activity's
 * content. They cover the adjust slider's drag and clamping, views that rotate with the
 * accelerometer through the OrientationSensor singleton, the brush preview's stroke, and the
 * confirm popup's answer callback. Native graphics mode makes snapshots hold real pixels, so
 * colours and alpha can be checked. After each change the tests run the main looper so posted work
 * is done before views are read.
 */
package ly.img.android.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ly.img.android.R;
import ly.img.android.test.Fixtures;
import ly.img.android.ui.utilities.OrientationSensor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

    private Activity activity;
    private FrameLayout container;

    @Before
    public void setUp() {
        activity = Fixtures.activity();
        container = new FrameLayout(activity);
        activity.setContentView(container);
    }

    /**
     * Adds the view at a fixed layout size and runs pending main-looper work so it is measured and
     * laid out before use.
     */
    private <T extends View> T add(T view, int width, int height) {
        container.addView(view, new FrameLayout.LayoutParams(width, height));
        ShadowLooper.idleMainLooper();
        return view;
    }

    @Test
    public void adjustSliderDragChangesTheValueWithinItsBounds() {
        AdjustSlider slider = add(new AdjustSlider(activity), ViewGroup.LayoutParams.MATCH_PARENT, 48);
        // The range -5..5 puts zero at the centre of the track.
        slider.setMin(-5);
        slider.setMax(5);
        // On the first frame the label box already dims the zero tick under it.
        assertTrue(Color.alpha(Fixtures.snapshot(slider).getPixel(slider.getWidth() / 2 + 1, slider.getHeight() / 2 - 2)) < 100);
        // Collects every value the listener receives, so the range check below covers intermediate
        // values too.
        final List<Float> reported = new ArrayList<>();
        slider.setChangeListener(new AdjustSlider.AdjustBarChangeListener() {
            @Override
            public void onValueChanged(AdjustSlider bar, float value, boolean fromUser) {
                assertTrue(fromUser);
                reported.add(value);
            }
        });
        // One value unit is 10dp in pixels here: a leftward drag of three units from the centre
        // gives 3.
        float unit = 10 * activity.getResources().getDisplayMetrics().density;
        Fixtures.drag(slider, slider.getWidth() / 2f, 24, -3 * unit, 0);
        assertEquals(3f, slider.getValue(), 0.01f);
        assertEquals(3f, reported.get(reported.size() - 1), 0.01f);
        assertEquals("3.0", slider.getText().toString());
        // A rightward drag of 20 units would reach -20, but the value stops at the minimum of -5.
        Fixtures.drag(slider, slider.getWidth() / 2f, 24, 20 * unit, 0);
        assertEquals(-5f, slider.getValue(), 0f);
        assertEquals(-5f, reported.get(reported.size() - 1), 0f);
        for (float value : reported) {
            assertTrue(value >= -5 && value <= 5);
        }
    }

    /**
     * Sends one accelerometer event with gravity along x and y to every registered listener, then
     * lets one second of main-looper time pass so the views can apply the new rotation.
     */
    private void tilt(SensorManager sensors, float x, float y) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{x, y, 0}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Normalises rotation to whole degrees in 0..359: -90 becomes -90 % 360 = -90, then (-90 +
     * 360) % 360 = 270.
     */
    private static int turn(View view) {
        return (Math.round(view.getRotation()) % 360 + 360) % 360;
    }

    @Test
    public void autoRotateViewsTurnWithTheDevice() throws Exception {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // The sensor singleton of an earlier test holds that test's device and views.
        Field instance = OrientationSensor.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static field lets init start without an earlier instance.
        instance.set(null, null);
        OrientationSensor.init(activity);
        // Gravity along +y is the upright pose, so views start at 0.
        tilt(sensors, 0, 9.81f);
        AutoRotateLayout layout = add(new AutoRotateLayout(activity), 100, 100);
        AutoRotateImageSource image = add(new AutoRotateImageSource(activity), 50, 50);
        assertEquals(0, turn(layout));
        // Gravity along -x turns both views to 270.
        tilt(sensors, -9.81f, 0);
        assertEquals(270, turn(layout));
        assertEquals(270, turn(image));
        tilt(sensors, 0, -9.81f);
        assertEquals(180, turn(layout));
        tilt(sensors, 0, 9.81f);
        assertEquals(0, turn(image));
        // Once the auto-rotate views are removed, no listener may stay registered on the sensor
        // manager.
        container.removeAllViews();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void brushPreviewDrawsTheBrushStroke() {
        BrushToolPreviewView preview = add(new BrushToolPreviewView(activity), 300, 150);
        // Size 20 with full hardness should draw a solid stroke with a hard edge.
        preview.setSize(20);
        preview.setHardness(1);
        preview.setColor(Color.RED);
        preview.refresh();
        ShadowLooper.idleMainLooper();
        // The first stroke runs from (30, 30) to (90, 120): its middle, and 8 and 14 px to its side.
        float nx = 90 / (float) Math.hypot(60, 90), ny = -60 / (float) Math.hypot(60, 90);
        // (nx, ny) is the unit normal of the stroke direction (60, 90); hypot is about 108.2, so
        // the normal is about (0.83, -0.55). A point 8 px along it from the midpoint (60, 75) is
        // inside the stroke and a point 14 px along it is outside.
        Bitmap hard = Fixtures.snapshot(container);
        assertEquals(Color.RED, hard.getPixel(60, 75));
        assertEquals(Color.RED, hard.getPixel(Math.round(60 + 8 * nx), Math.round(75 + 8 * ny)));
        assertEquals(0, Color.alpha(hard.getPixel(Math.round(60 + 14 * nx), Math.round(75 + 14 * ny))));

        // With zero hardness the edge fades: at 8 px the pixel must be partly transparent.
        preview.setHardness(0);
        preview.setColor(Color.BLUE);
        preview.refresh();
        ShadowLooper.idleMainLooper();
        Bitmap soft = Fixtures.snapshot(container);
        // OR-ing 0xFF000000 forces full alpha, so only the RGB of the centre pixel is compared.
        assertEquals(Color.BLUE, soft.getPixel(60, 75) | 0xFF000000);
        int edge = soft.getPixel(Math.round(60 + 8 * nx), Math.round(75 + 8 * ny));
        assertTrue(Color.alpha(edge) > 0 && Color.alpha(edge) < 255);
    }

    @Test
    public void confirmPopupReportsTheAnswerAndCloses() {
        final List<Boolean> answers = new ArrayList<>();
        ConfirmPopupView.Listener listener = new ConfirmPopupView.Listener() {
            @Override
            public void onResult(boolean agreed) {
                answers.add(agreed);
            }
        };
        // setListener returns the popup itself, which allows the chained call.
        ConfirmPopupView popup = new ConfirmPopupView(activity).setListener(listener);
        popup.show(container);
        // One second of looper time lets the show finish; the popup is then attached at full
        // alpha.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertSame(container, popup.getParent());
        assertEquals(1f, popup.getAlpha(), 0f);
        // Agree reports true and removes the popup from its parent.
        Fixtures.tap(popup.findViewById(R.id.agreeButton));
        assertNull(popup.getParent());

        popup = new ConfirmPopupView(activity).setListener(listener);
        popup.show(container);
        // The second popup is answered without first running the looper and must still be removed
        // at once.
        Fixtures.tap(popup.findViewById(R.id.disagreeButton));
        assertNull(popup.getParent());
        // Both answers arrive in tap order, one per popup.
        assertEquals(Arrays.asList(true, false), answers);
    }
}
