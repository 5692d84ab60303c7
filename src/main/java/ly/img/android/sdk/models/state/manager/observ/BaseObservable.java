package ly.img.android.sdk.models.state.manager.observ;

/**
 * A Observable implementation that uses a PropertyChangeRegistry to notify listeners.
 * Whenever {@link #notifyChange(int)} is called, the change listeners are notified.
 */
public class BaseObservable implements Observable {
    /**
     * Transient, so a serialized copy starts with no registry and no listeners; created lazily on
     * the first add.
     */
    private transient PropertyChangeRegistry registry;

    /**
     * Adds a callback listener to the list. The callbacks will be called when
     * {@link #notifyChange(int)} is called unless the callback is removed before
     * it is called.
     *
     * @param callback The callback to add
     */
    public synchronized void addOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        // Lazy creation under the lock keeps observables without listeners from allocating a
        // registry.
        if (registry == null) {
            registry = new PropertyChangeRegistry();
        }
        registry.add(callback);
    }

    /**
     * Removes the specified callback listener.
     *
     * @param callback The callback to remove
     */
    public synchronized void removeOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        if (registry != null) {
            registry.remove(callback);
        }
    }

    /**
     * Notify listeners that the given property of this instance has changed.
     */
    public void notifyChange(int propertyChanged) {
        // Not synchronized here; dispatch itself locks the registry, so listeners are notified
        // under the registry's lock rather than this object's.
        if (registry != null) {
            registry.dispatch(this, propertyChanged, null);
        }
    }

}
