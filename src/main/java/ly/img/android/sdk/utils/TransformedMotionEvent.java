package ly.img.android.sdk.utils;

import android.content.res.Resources;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * A touch event seen in the coordinates of a layer, with the gesture it belongs to.
 * <p>
 * The layer's transformation maps layer coordinates to the screen (the view); its inverse maps the
 * touch points into the layer. Every touch stream is followed across events: each event that starts
 * a new gesture (first finger down, or a finger added or lifted) stores the positions of the
 * fingers as the baseline, and {@link #getTransformDiff()} tells how the fingers moved, turned and
 * spread since then. Baselines are kept in screen coordinates and mapped with the event's own
 * transformation, so a layer transformation that changes during the gesture doesn't move the
 * baseline.
 */
public class TransformedMotionEvent {

    /**
     * {@link #getActionType()}: only one finger has touched since the first finger went down.
     */
    public static final int ACTION_TYPE_SINGLE_TOUCH = 1;
    /**
     * {@link #getActionType()}: a second finger has touched since the first finger went down.
     */
    public static final int ACTION_TYPE_MULTI_TOUCH = 2;

    /**
     * {@link #getEventType()}: the first finger went down.
     */
    public static final int EVENT_TYPE_START = 0;
    /**
     * {@link #getEventType()}: the last finger went up, or the stream was cancelled.
     */
    public static final int EVENT_TYPE_END = 1;
    /**
     * {@link #getEventType()}: anything in between, moves and further fingers going down or up.
     */
    public static final int EVENT_TYPE_MOVE = 2;

    /**
     * The framework's default slops: how far a finger may move and still tap, and how far apart
     * the two taps of a double tap may be.
     */
    private static final float TOUCH_SLOP_DP = 8;
    /**
     * Both slops are in dp and converted at use with the system display density.
     */
    private static final float DOUBLE_TAP_SLOP_DP = 100;

    /**
     * The touch stream being followed (from the first finger down to the last finger up).
     */
    private static Touch currentTouch = null;
    /**
     * The time and place of the last single tap, for the double tap; -1 when there is none.
     */
    private static long lastTapUpTime = -1;
    /**
     * Where the previous tap's finger went down, not where it went up.
     */
    private static float lastTapX;
    private static float lastTapY;

    /**
     * The raw event in screen coordinates; every position is read from it on demand.
     */
    private final MotionEvent event;
    /**
     * Maps screen points into the layer; null for none.
     */
    private final Matrix screenToLayer;
    /**
     * Taken at construction. Later gesture starts build a new Baseline object, so this instance
     * keeps its own.
     */
    private final Baseline baseline;
    private final int actionType;
    private final boolean doubleTap;
    /**
     * Set per instance after construction, and not carried into getCurrentEvent's copy.
     */
    private float[] gestureCenter = null;

    /**
     * @param event          the touch event in screen (view) coordinates
     * @param transformation the layer's transformation (layer to screen); its inverse maps the
     *                       event into the layer. Without an inverse the points stay in screen
     *                       coordinates.
     */
    public TransformedMotionEvent(MotionEvent event, Matrix transformation) {
        this.event = event;
        Matrix inverse = new Matrix();
        // invert returns false for a matrix without an inverse. The unused inverse is then
        // dropped, and points stay in screen coordinates.
        this.screenToLayer = transformation != null && transformation.invert(inverse) ? inverse : null;

        // The tracking state is static and shared by every instance, so the lock keeps events from
        // different threads from interleaving. Build one instance per event: a second one for the
        // same ACTION_DOWN finds the tap already used and reports no double tap.
        synchronized (TransformedMotionEvent.class) {
            this.doubleTap = trackTouch(event);
            Touch touch = currentTouch;
            this.baseline = touch != null ? touch.baseline : null;
            // Counts the most fingers seen so far in the stream, not just this event's.
            this.actionType = (touch != null ? touch.maxPointerCount : event.getPointerCount()) > 1
                    ? ACTION_TYPE_MULTI_TOUCH : ACTION_TYPE_SINGLE_TOUCH;
        }
    }

    /**
     * An event in screen coordinates.
     */
    public TransformedMotionEvent(MotionEvent event) {
        this(event, null);
    }

    /**
     * The same event in screen coordinates, sharing this event's gesture (not its gesture center).
     */
    private TransformedMotionEvent(TransformedMotionEvent source) {
        // Copies the gesture without running trackTouch again, so the shared tracking state
        // doesn't advance.
        this.event = source.event;
        // No matrix: positions and diffs of the copy are in screen coordinates.
        this.screenToLayer = null;
        this.baseline = source.baseline;
        this.actionType = source.actionType;
        this.doubleTap = source.doubleTap;
    }

    /**
     * Follows the touch stream with this event.
     *
     * @return true if the event is the second tap of a double tap
     */
    private static boolean trackTouch(MotionEvent event) {
        // Masked, so the pointer index bits of ACTION_POINTER_DOWN and ACTION_POINTER_UP don't
        // matter.
        int action = event.getActionMasked();
        boolean isDoubleTap = false;

        // ACTION_DOWN always starts a new stream, even if the previous one never saw its up.
        if (action == MotionEvent.ACTION_DOWN) {
            // Needs a recorded tap, a down within the double tap timeout of that tap's up, and a
            // down within 100 dp of that tap's down point.
            isDoubleTap = lastTapUpTime >= 0
                    && event.getEventTime() - lastTapUpTime <= ViewConfiguration.getDoubleTapTimeout()
                    && distance(event.getX(), event.getY(), lastTapX, lastTapY) <= dpToPx(DOUBLE_TAP_SLOP_DP);
            // The tap is used up, so a third tap can't pair with the first one again.
            lastTapUpTime = -1;
            currentTouch = new Touch(event, isDoubleTap);
        } else if (currentTouch == null || currentTouch.downTime != event.getDownTime()) {
            // A stream whose start wasn't seen: followed from here, with a baseline only from its
            // next gesture start on.
            currentTouch = new Touch(event, false);
        }

        Touch touch = currentTouch;
        // Starts at 0, so the first event sets it.
        touch.maxPointerCount = Math.max(touch.maxPointerCount, event.getPointerCount());
        // Only the finger at index 0 is measured, against the stream's first position. Once set,
        // moved stays true.
        if (!touch.moved && distance(event.getX(0), event.getY(0), touch.downX, touch.downY) > dpToPx(TOUCH_SLOP_DP)) {
            touch.moved = true;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Takes every finger down, including the one just added.
                touch.baseline = new Baseline(event, -1);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The lifted finger is left out: the baseline is that of the fingers still down.
                touch.baseline = new Baseline(event, event.getActionIndex());
                break;
            case MotionEvent.ACTION_UP:
                // A short touch of one finger that stayed in place is a tap; the second tap of a
                // double tap doesn't start another one.
                if (touch.maxPointerCount == 1 && !touch.moved && !touch.isDoubleTap
                        && event.getEventTime() - event.getDownTime() <= ViewConfiguration.getLongPressTimeout()) {
                    // The time of the up is stored, but the place stored is the down point.
                    lastTapUpTime = event.getEventTime();
                    lastTapX = touch.downX;
                    lastTapY = touch.downY;
                }
                break;
            default:
                break;
        }
        return isDoubleTap;
    }

    private static float dpToPx(float dp) {
        // Uses the system display metrics, not a view's own context.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    private static float distance(float x0, float y0, float x1, float y1) {
        return (float) Math.hypot(x1 - x0, y1 - y0);
    }

    /**
     * @return true for the first finger down of a double tap
     */
    public boolean isDoubleTap() {
        return doubleTap;
    }

    /**
     * @return true when the first finger goes down
     */
    public boolean isTouchStart() {
        // Unlike isNewGesture, a second finger going down doesn't count.
        return event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    /**
     * @return true when the fingers change (first finger down, a finger added or lifted): the
     * baseline of {@link #getTransformDiff()} starts at this event
     */
    public boolean isNewGesture() {
        int action = event.getActionMasked();
        // ACTION_UP and ACTION_CANCEL never start a gesture; they end the stream.
        return action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_POINTER_UP;
    }

    /**
     * Same as {@link #isNewGesture()}.
     */
    public boolean isStart() {
        return isNewGesture();
    }

    /**
     * @return true when the last finger goes up or the stream is cancelled
     */
    public boolean isRelease() {
        int action = event.getActionMasked();
        return action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
    }

    /**
     * @return this event in screen coordinates
     */
    public TransformedMotionEvent getCurrentEvent() {
        // A fresh object each call; a gesture center set on this one is not carried over.
        return new TransformedMotionEvent(this);
    }

    /**
     * @param pointerIndex index of the finger in this event
     * @return a new {x, y} array with the finger's position in the layer
     */
    public float[] getPosition(int pointerIndex) {
        // A new array every call, so callers may keep or change it.
        float[] point = {event.getX(pointerIndex), event.getY(pointerIndex)};
        if (screenToLayer != null) {
            screenToLayer.mapPoints(point);
        }
        return point;
    }

    public int getPointerCount() {
        return event.getPointerCount();
    }

    /**
     * @return the masked action of the event, a {@code MotionEvent.ACTION_*} value
     */
    public int getActionMasked() {
        return event.getActionMasked();
    }

    /**
     * @return {@link #ACTION_TYPE_SINGLE_TOUCH} while the whole touch stream so far had one finger
     * only, else {@link #ACTION_TYPE_MULTI_TOUCH}
     */
    public int getActionType() {
        return actionType;
    }

    /**
     * @return {@link #EVENT_TYPE_START}, {@link #EVENT_TYPE_END} or {@link #EVENT_TYPE_MOVE}
     */
    public int getEventType() {
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP count as moves here.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return EVENT_TYPE_START;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return EVENT_TYPE_END;
            default:
                return EVENT_TYPE_MOVE;
        }
    }

    /**
     * Turns the diff of this event into a scale and rotation about the given point: the point
     * stays where it is (no x/y diff), and the fingers' angle and distance are measured from it
     * (with one finger) or between the first two fingers (with more).
     *
     * @param x x of the center in the layer
     * @param y y of the center in the layer
     */
    public void setGestureCenter(float x, float y) {
        // Call before getTransformDiff; it applies to this instance only.
        gestureCenter = new float[]{x, y};
    }

    /**
     * Tells how the fingers changed since the baseline, in layer coordinates. One finger gives
     * a move; two or more give the move of the midpoint of the first two, their turn and their
     * spread.
     *
     * @return the diff, or null when the gesture has no baseline or a baseline finger is missing
     */
    public TransformDiff getTransformDiff() {
        // There is no baseline until a gesture start has been seen in the stream.
        if (baseline == null || baseline.pointerIds.length == 0) {
            return null;
        }
        // Only the first two baseline fingers are used; any further fingers are ignored.
        int count = Math.min(2, baseline.pointerIds.length);
        float[] start = new float[count * 2];
        float[] current = new float[count * 2];
        for (int i = 0; i < count; i++) {
            // Matched by id, since indexes shift as fingers go down or up. A baseline finger no
            // longer in the event gives -1.
            int index = event.findPointerIndex(baseline.pointerIds[i]);
            if (index < 0) {
                return null;
            }
            start[i * 2] = baseline.points[i * 2];
            start[i * 2 + 1] = baseline.points[i * 2 + 1];
            current[i * 2] = event.getX(index);
            current[i * 2 + 1] = event.getY(index);
        }
        // Start and current go through the same matrix; without one the diff is in screen units.
        if (screenToLayer != null) {
            screenToLayer.mapPoints(start);
            screenToLayer.mapPoints(current);
        }

        if (count == 2) {
            float[] startVector = {start[2] - start[0], start[3] - start[1]};
            float[] currentVector = {current[2] - current[0], current[3] - current[1]};
            if (gestureCenter != null) {
                // With a center, only the turn and spread of the two fingers count, with no move.
                return TransformDiff.of(0, 0, startVector, currentVector);
            }
            // Example: fingers from (0,0),(10,0) to (2,4),(12,4) move the midpoint from (5,0) to
            // (7,4), a diff of 2,4.
            float xDiff = (current[0] + current[2]) / 2f - (start[0] + start[2]) / 2f;
            float yDiff = (current[1] + current[3]) / 2f - (start[1] + start[3]) / 2f;
            return TransformDiff.of(xDiff, yDiff, startVector, currentVector);
        } else if (gestureCenter != null) {
            // With one finger, the vectors run from the center to the finger.
            float[] startVector = {start[0] - gestureCenter[0], start[1] - gestureCenter[1]};
            float[] currentVector = {current[0] - gestureCenter[0], current[1] - gestureCenter[1]};
            return TransformDiff.of(0, 0, startVector, currentVector);
        } else {
            // One finger and no center: a plain move with scale 1.
            return new TransformDiff(current[0] - start[0], current[1] - start[1], 0, 0, 1);
        }
    }

    /**
     * How the fingers changed since the baseline.
     */
    public static class TransformDiff {
        /**
         * Move in x and y.
         */
        public final float xDiff;
        public final float yDiff;
        /**
         * Turn in degrees, clockwise on screen, in [-180, 180).
         */
        public final float angleDiff;
        /**
         * Change of the distance (between the fingers, or from the center), in layer units.
         */
        public final float distanceDiff;
        /**
         * Factor of the distance change; 1 for a plain move.
         */
        public final float scale;

        TransformDiff(float xDiff, float yDiff, float angleDiff, float distanceDiff, float scale) {
            this.xDiff = xDiff;
            this.yDiff = yDiff;
            this.angleDiff = angleDiff;
            this.distanceDiff = distanceDiff;
            this.scale = scale;
        }

        /**
         * The diff of a move plus the turn and spread from the start vector to the current one. A
         * start vector of length 0 has no direction: then there is no turn and no scale.
         */
        static TransformDiff of(float xDiff, float yDiff, float[] startVector, float[] currentVector) {
            float startDistance = (float) Math.hypot(startVector[0], startVector[1]);
            float currentDistance = (float) Math.hypot(currentVector[0], currentVector[1]);
            // Also avoids dividing by zero in the scale.
            if (startDistance == 0) {
                return new TransformDiff(xDiff, yDiff, 0, currentDistance, 1);
            }
            // Example: start {10, 0} and current {0, 20} give 90 degrees, a distanceDiff of 10 and
            // a scale of 2. A raw 270 becomes -90, and 180 becomes -180.
            double angle = Math.toDegrees(Math.atan2(currentVector[1], currentVector[0])
                    - Math.atan2(startVector[1], startVector[0]));
            // Into [-180, 180), so crossing the negative x axis doesn't jump by a full turn.
            angle = ((angle + 180) % 360 + 360) % 360 - 180;
            return new TransformDiff(xDiff, yDiff, (float) angle, currentDistance - startDistance,
                    currentDistance / startDistance);
        }
    }

    /**
     * Positions of the fingers at the start of a gesture, in screen coordinates.
     */
    private static class Baseline {
        final int[] pointerIds;
        final float[] points;

        /**
         * @param skipIndex index of a finger to leave out, -1 for none
         */
        Baseline(MotionEvent event, int skipIndex) {
            // skipIndex must be -1 or a valid index of the event, else the count is off by one.
            int count = event.getPointerCount() - (skipIndex >= 0 ? 1 : 0);
            pointerIds = new int[count];
            points = new float[count * 2];
            int j = 0;
            for (int i = 0; i < event.getPointerCount(); i++) {
                // j advances separately from i, so the skipped finger leaves no gap.
                if (i != skipIndex) {
                    pointerIds[j] = event.getPointerId(i);
                    points[j * 2] = event.getX(i);
                    points[j * 2 + 1] = event.getY(i);
                    j++;
                }
            }
        }
    }

    /**
     * One touch stream, from the first finger down to the last finger up.
     */
    private static class Touch {
        final long downTime;
        final float downX;
        final float downY;
        final boolean isDoubleTap;
        int maxPointerCount = 0;
        boolean moved = false;
        /**
         * Null until a gesture start has been seen in this stream.
         */
        Baseline baseline = null;

        Touch(MotionEvent event, boolean isDoubleTap) {
            // Identifies the stream. An event with another down time starts a new Touch.
            this.downTime = event.getDownTime();
            // For a stream whose start wasn't seen, this is the first event that was seen.
            this.downX = event.getX(0);
            this.downY = event.getY(0);
            this.isDoubleTap = isDoubleTap;
        }
    }
}
