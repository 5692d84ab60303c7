/*
 * Turns accelerometer readings into one of four snapped orientations and passes each change to the
 * registered listeners. The singleton must be created with init before getInstance returns it. The
 * last orientation is kept in a static field, so getScreenOrientation works even without an
 * instance. The sensor is enabled when the first listener is added and disabled when the last one
 * is removed.
 */
package ly.img.android.ui.utilities;

import android.content.Context;
import android.view.OrientationEventListener;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Follows the device orientation through the accelerometer and tells its listeners how far the
 * UI must turn to stay upright. The sensor only runs while listeners are registered.
 */
public class OrientationSensor {

    private static OrientationSensor instance;
    /**
     * PORTRAIT until the sensor reports a different quarter turn.
     */
    private static ScreenOrientation screenOrientation = ScreenOrientation.PORTRAIT;

    private final OrientationEventListener sensorListener;
    private final CopyOnWriteArraySet<OrientationListener> listeners = new CopyOnWriteArraySet<>();

    private OrientationSensor(Context context) {
        sensorListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int degrees) {
                // ORIENTATION_UNKNOWN comes when the device lies about flat; those readings keep
                // the last orientation.
                if (degrees != ORIENTATION_UNKNOWN) {
                    setScreenOrientation(ScreenOrientation.fromDeviceDegrees(degrees));
                }
            }
        };
    }

    public static void init(Context context) {
        if (instance == null) {
            // The application context is preferred so that the long-lived singleton does not hold
            // an activity.
            instance = new OrientationSensor(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
    }

    public static OrientationSensor getInstance() {
        // Null until init has been called.
        return instance;
    }

    public static ScreenOrientation getScreenOrientation() {
        return screenOrientation;
    }

    public synchronized void addListener(OrientationListener listener) {
        listeners.add(listener);
        // Only the first listener starts the sensor; if the device cannot detect orientation, it
        // never runs and the orientation stays as it is.
        if (listeners.size() == 1 && sensorListener.canDetectOrientation()) {
            sensorListener.enable();
        }
    }

    public synchronized void removeListener(OrientationListener listener) {
        // Disables only when this removal emptied the set; removing an unknown listener does
        // nothing.
        if (listeners.remove(listener) && listeners.isEmpty()) {
            sensorListener.disable();
        }
    }

    private void setScreenOrientation(ScreenOrientation orientation) {
        if (orientation != screenOrientation) {
            screenOrientation = orientation;
            for (OrientationListener listener : listeners) {
                listener.onOrientationChanged(orientation);
            }
        }
    }

    /**
     * The device held in one of its four positions; the rotation is the counter-rotation in
     * degrees that keeps the UI upright.
     */
    public enum ScreenOrientation {
        PORTRAIT(0),
        LANDSCAPE(270),
        REVERSED_PORTRAIT(180),
        REVERSED_LANDSCAPE(90);

        private final int rotation;

        ScreenOrientation(int rotation) {
            this.rotation = rotation;
        }

        public int getRotation() {
            return rotation;
        }

        /**
         * Snaps the device rotation (clockwise, 0 = natural) to the nearest quarter turn.
         */
        static ScreenOrientation fromDeviceDegrees(int degrees) {
            // Adding 45 rounds to the nearest quarter, e.g. 100 → 145/90 = 1 → LANDSCAPE, and 330
            // → 375/90 = 4, then % 4 = 0 → PORTRAIT.
            switch (((degrees + 45) / 90) % 4) {
                case 1:
                    return LANDSCAPE;
                case 2:
                    return REVERSED_PORTRAIT;
                case 3:
                    return REVERSED_LANDSCAPE;
                default:
                    return PORTRAIT;
            }
        }
    }

    public interface OrientationListener {
        void onOrientationChanged(ScreenOrientation screenOrientation);
    }
}
