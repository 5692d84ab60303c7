package ly.img.android.sdk.utils;

import android.util.Log;

import java.util.Arrays;

/**
 * Debug log helper: writes its arguments, separated by spaces, under the given tag, together with
 * the name of the calling thread.
 */
public class Trace {

    /**
     * @param tag  log tag
     * @param args values to log; arrays are written with their elements
     */
    public static void log(String tag, Object... args) {
        StringBuilder message = new StringBuilder();
        // The thread name comes first, e.g. "[main] a 1".
        message.append('[').append(Thread.currentThread().getName()).append(']');
        for (Object arg : args) {
            message.append(' ');
            // Nested arrays inside an Object[] are written with their elements too. Among
            // primitive arrays only float[] and int[] get their elements.
            if (arg instanceof Object[]) {
                message.append(Arrays.deepToString((Object[]) arg));
            } else if (arg instanceof float[]) {
                message.append(Arrays.toString((float[]) arg));
            } else if (arg instanceof int[]) {
                message.append(Arrays.toString((int[]) arg));
            } else {
                // A null argument is written as "null".
                message.append(arg);
            }
        }
        Log.d(tag, message.toString());
    }
}
