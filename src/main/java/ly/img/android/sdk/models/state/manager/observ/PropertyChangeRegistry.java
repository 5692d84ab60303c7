package ly.img.android.sdk.models.state.manager.observ;

/**
 * Holds the callbacks of one {@link Observable} and notifies each with the sender and the id of
 * the changed property.
 */
public class PropertyChangeRegistry extends CallbackRegistry<Observable.OnPropertyChangedCallback, Observable, Void> {

    /**
     * One stateless notifier serves every registry. It passes on the sender and the property id
     * and ignores the Void argument.
     */
    private static final CallbackRegistry.NotifierCallback<Observable.OnPropertyChangedCallback, Observable, Void> NOTIFIER_CALLBACK =
            new CallbackRegistry.NotifierCallback<Observable.OnPropertyChangedCallback, Observable, Void>() {
                @Override
                public void onCallback(Observable.OnPropertyChangedCallback callback, Observable sender, int propertyChanged, Void arg) {
                    callback.onPropertyChanged(sender, propertyChanged);
                }
            };

    public PropertyChangeRegistry() {
        super(NOTIFIER_CALLBACK);
    }
}
