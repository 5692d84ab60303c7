package ly.img.android.sdk.models.constant;

import android.util.StateSet;

/**
 * A drawable state set, as used by {@link android.graphics.drawable.Drawable#setState(int[])},
 * e.g. {android.R.attr.state_pressed}. A negative id means "this state must not be set".
 */
public final class DrawableState {

    /**
     * The array is public and not copied, so whoever holds it can change this state.
     */
    public final int[] stateSet;

    private DrawableState(int[] stateSet) {
        this.stateSet = stateSet;
    }

    /**
     * @param stateSet the state ids; null is taken as the empty state set
     * @return a state that wraps the given ids
     */
    public static DrawableState fromStateSet(int[] stateSet) {
        // An empty state set has no required or forbidden ids, so it matches every state; list it
        // last in findMatch.
        return new DrawableState(stateSet != null ? stateSet : new int[0]);
    }

    /**
     * Finds the first entry whose state set matches the given state, the way a
     * StateListDrawable picks its entry.
     *
     * @param state the current state, null for no state
     * @param list  the candidate states, in priority order
     * @return the first matching entry, or null if none matches
     */
    public static DrawableState findMatch(DrawableState state, DrawableState[] list) {
        // A null current state matches only candidates that require no state to be set.
        int[] current = state != null ? state.stateSet : null;
        for (DrawableState candidate : list) {
            // Null candidates are skipped. The first match wins, so the order of the list is the
            // priority.
            if (candidate != null && StateSet.stateSetMatches(candidate.stateSet, current)) {
                return candidate;
            }
        }
        return null;
    }
}
