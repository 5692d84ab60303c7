package ly.img.android.sdk.models.constant;

/**
 * The mode the editor preview is in; it decides which layer takes the gestures and what the
 * overlay shows.
 */
public enum EditMode {
    DEFAULT,
    TRANSFORM,
    FOCUS,
    FRAME,
    BRUSH
}
