package ly.img.android.sdk.tools;

/**
 * The main menu, always the bottom of the tool stack. It edits no settings of its own.
 */
public class EditorToolMenu extends AbstractEditorTool {

    public EditorToolMenu() {
        // No settings, so leaving or reverting the menu changes no state.
        super();
    }
}
