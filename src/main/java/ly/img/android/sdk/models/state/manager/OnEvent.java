package ly.img.android.sdk.models.state.manager;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method the {@link StateHandler} calls when one of the named events is fired. The names
 * are the constants of {@link ly.img.sdk.android.events.Events}. The method takes up to two state
 * models as parameters; each is looked up by its type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnEvent {
    /**
     * Keys in the form StateHandler.eventName makes, e.g. "EditorShowState_IS_READY"; an unmatched
     * name is never called.
     */
    String[] value();
}
