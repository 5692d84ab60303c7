/*
 * Default priority table; earlier constants sort lower in an Operator's chain.
 */
package ly.img.android.sdk.operator;

public enum Priority {
    LOAD, ENHANCEMENT, FILTER, FOCUS, ADJUST, COLOR_ADJUSTMENT, TRANSFORM, CROP, BLEND, LAYER, SAVE, SHOW
}
