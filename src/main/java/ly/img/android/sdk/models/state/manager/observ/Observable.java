package ly.img.android.sdk.models.state.manager.observ;

/**
 * A simple object that can notify listeners when its contents change.
 * Subclasses may implement the notification or use {@link BaseObservable}.
 */
public interface Observable {
    /**
     *  A callback for {@link PropertyChangeRegistry}.
     */
    public abstract static class OnPropertyChangedCallback {
        /**
         * Called whenever a property has changed on the given sender.
         *
         * @param sender The Observable whose property has changed.
         * @param propertyId The id of the property that has changed.
         */
        public abstract void onPropertyChanged(Observable sender, int propertyId);
    }
}
