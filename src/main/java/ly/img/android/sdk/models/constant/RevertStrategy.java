package ly.img.android.sdk.models.constant;

/**
 * How a revertible settings field is saved and restored.
 */
public enum RevertStrategy {
    /**
     * The field value itself is saved: primitives by value, objects by reference.
     */
    VALUE_REVERT,
    /**
     * The field holds a list: a copy of the list is saved, and the list gets back the saved
     * entries in the saved order.
     */
    SETTINGS_LIST_REVERT
}
