package ly.img.android.sdk.models.state.manager;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method the {@link StateHandler} calls on every event fired by a state model of the given
 * class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnStateEvent {
    /**
     * Matched with isInstance, so events fired by subclasses of this class are delivered too.
     */
    Class<? extends StateObservable> state();
}
