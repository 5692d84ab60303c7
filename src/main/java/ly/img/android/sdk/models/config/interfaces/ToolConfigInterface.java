package ly.img.android.sdk.models.config.interfaces;

/**
 * A configured tool of the editor. The editor menu prefers a configured tool over a new instance
 * of the same class.
 */
public interface ToolConfigInterface {
}
