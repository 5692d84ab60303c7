package ly.img.android.sdk.models.state.manager;

/**
 * Listener of the int channel of state changes.
 */
public interface StateListenerInterface {
    /**
     * @param stateObject the state model that changed
     * @param reason      the ordinal of the fired event, or {@link StateObservable#ID_REVERTED} after
     *                    a revert, or {@link StateObservable#ID_INVALIDATED} after an invalidate
     */
    void onStateChanged(StateObservable stateObject, int reason);
}
