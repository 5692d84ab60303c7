package ly.img.android.sdk.models.state.manager;

import ly.img.android.sdk.models.state.manager.observ.BaseObservable;
import ly.img.android.sdk.models.state.manager.observ.Observable;

/**
 * Base of every state model. A model fires the constants of its own {@code Event} enum; each event
 * reaches the int listeners of this object and, once the model is attached to a
 * {@link StateHandler}, the handler's callbacks and every method marked with {@link OnEvent} for
 * it.
 *
 * @param <E> the event enum of the model
 */
public abstract class StateObservable<E extends Enum<E>> extends BaseObservable {

    /**
     * Int channel id sent after the model was reverted; everything may have changed.
     */
    public static final int ID_REVERTED = Integer.MAX_VALUE - 2;

    /**
     * Int channel id sent when the model is invalidated and its results have to be rendered again.
     */
    public static final int ID_INVALIDATED = Integer.MAX_VALUE - 1;

    /**
     * Ordinals of these constants are what the int channel sends for events.
     */
    private final Class<E> eventClass;
    /**
     * Volatile because events may be fired from any thread; readers copy it to a local once so the
     * null check and the use see the same handler.
     */
    private volatile StateHandler stateHandler;

    protected StateObservable(Class<E> eventClass) {
        this.eventClass = eventClass;
    }

    Class<E> getEventClass() {
        return eventClass;
    }

    /**
     * Binds this model to its handler. Called once by {@link StateHandler#getStateModel(Class)}
     * right after the model is created; overrides must call super first.
     *
     * @param stateHandler the handler that owns this model
     */
    protected void attachHandler(StateHandler stateHandler) {
        this.stateHandler = stateHandler;
    }

    /**
     * @return the handler this model is attached to, or null while it is not attached
     */
    protected StateHandler getStateHandler() {
        return stateHandler;
    }

    /**
     * Returns the model of the given class from the handler this model is attached to.
     *
     * @throws IllegalStateException if this model is not attached to a handler
     */
    public <T extends StateObservable> T getStateModel(Class<T> modelClass) {
        StateHandler handler = stateHandler;
        if (handler == null) {
            throw new IllegalStateException(getClass().getSimpleName() + " is not attached to a StateHandler");
        }
        return handler.getStateModel(modelClass);
    }

    /**
     * Fires the event: the int listeners get its ordinal, the event methods of the attached handler
     * get the event. Without a handler only the int listeners of this object are notified.
     */
    public void dispatchEvent(E event) {
        // Int listeners and handler callbacks are told before the event methods run.
        notifyCallbacks(event.ordinal());
        StateHandler handler = stateHandler;
        if (handler != null) {
            handler.dispatchEvent(this, event);
        }
    }

    /**
     * Same as {@link #dispatchEvent(Enum)}.
     */
    public void notifyPropertyChanged(E event) {
        dispatchEvent(event);
    }

    /**
     * Tells the int listeners that the results made from this model have to be rendered again.
     */
    public void invalidate() {
        notifyCallbacks(ID_INVALIDATED);
    }

    /**
     * Sends the id to the int listeners of this object and to the callbacks of the handler.
     */
    void notifyCallbacks(int id) {
        // This object's listeners always get the id, even while the handler holds the int channel
        // back.
        notifyChange(id);
        StateHandler handler = stateHandler;
        if (handler != null) {
            handler.notifyCallbacks(this, id);
        }
    }

    /**
     * Adds a listener of this object's int channel. Adding one twice has no effect, and it is not
     * called on registration.
     */
    public void registerCallback(StateListenerInterface listener) {
        // Each call wraps the listener in a new adapter; adapters compare by listener identity.
        addOnPropertyChangedCallback(new ListenerCallback(listener));
    }

    public void unregisterCallback(StateListenerInterface listener) {
        removeOnPropertyChangedCallback(new ListenerCallback(listener));
    }

    /**
     * No file descriptors are parceled.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Adapts a listener to the registry; two adapters of the same listener are equal, so the
     * registry finds it again for removal.
     */
    private static final class ListenerCallback extends Observable.OnPropertyChangedCallback {
        private final StateListenerInterface listener;

        ListenerCallback(StateListenerInterface listener) {
            this.listener = listener;
        }

        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            // The cast holds because only StateObservable registers these adapters.
            listener.onStateChanged((StateObservable) sender, propertyId);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ListenerCallback && ((ListenerCallback) o).listener == listener;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(listener);
        }
    }
}
