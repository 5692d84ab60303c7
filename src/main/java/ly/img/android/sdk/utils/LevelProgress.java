package ly.img.android.sdk.utils;

import java.util.Map;
import java.util.TreeMap;

/**
 * Progress made of nested levels. Each level counts its steps (value of max); a lower level number
 * is an outer level, and every inner level fills one step of the level outside it. For example,
 * slice 1 of 4 at level 0 with chunk 2 of 4 at level 10 gives (1 + 2 / 4) / 4 = 0.375.
 */
public class LevelProgress {
    /**
     * Keyed by level, sorted, so iteration runs from outer to inner. Each value is {max, value}.
     */
    private final TreeMap<Integer, int[]> levels = new TreeMap<>();

    public LevelProgress() {
    }

    /**
     * Sets the position of one level. The levels inside it start over, as they belong to the
     * previous step.
     *
     * @param level the level, lower is outer
     * @param max   the number of steps of the level
     * @param value the steps done
     */
    public synchronized void setProgress(int level, int max, int value) {
        // Drops only the levels strictly inside this one. The same level is replaced by the put
        // below.
        levels.tailMap(level, false).clear();
        levels.put(level, new int[]{max, value});
    }

    /**
     * Forgets every level.
     */
    public synchronized void reset() {
        levels.clear();
    }

    /**
     * @return the overall progress from 0 to 1.
     */
    public synchronized float getProgress() {
        float progress = 0;
        float span = 1;
        for (Map.Entry<Integer, int[]> entry : levels.entrySet()) {
            int max = entry.getValue()[0];
            int value = entry.getValue()[1];
            // A level without steps adds nothing and doesn't narrow the span of the levels inside
            // it.
            if (max <= 0) {
                continue;
            }
            // Example: value 1 of max 4 at span 1 adds 0.25 and leaves a span of 0.25 for the next
            // level.
            progress += span * Math.max(0, Math.min(max, value)) / max;
            span /= max;
        }
        // An outer level at its max, plus an inner level in progress, would pass 1.
        return Math.max(0f, Math.min(1f, progress));
    }
}
