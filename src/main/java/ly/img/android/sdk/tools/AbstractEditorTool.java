package ly.img.android.sdk.tools;

import ly.img.android.sdk.models.config.interfaces.ToolConfigInterface;
import ly.img.android.sdk.models.state.ImgLyConfig;
import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.models.state.manager.StateObservable;

/**
 * Base of the editor tools. A tool acts on the state models of the StateHandler it is bound to
 * (the configured tools are bound by {@link ImgLyConfig}) and shows its options in the tool panel
 * attached to it, if any.
 */
public abstract class AbstractEditorTool implements ToolConfigInterface {

    /**
     * Empty for tools that edit no settings; leave and revertChanges then touch nothing.
     */
    private final Class<? extends Settings>[] editedSettings;
    private StateHandler stateHandler = null;
    private AbstractToolPanel panel = null;

    /**
     * @param editedSettings the settings this tool edits; they are reverted when the tool is left
     *                       with revert
     */
    @SafeVarargs
    protected AbstractEditorTool(Class<? extends Settings>... editedSettings) {
        this.editedSettings = editedSettings;
    }

    /**
     * Binds the tool to the state handler whose state models it edits.
     */
    public void bindStateHandler(StateHandler stateHandler) {
        this.stateHandler = stateHandler;
    }

    protected StateHandler getStateHandler() {
        // Fails at first use with the tool's name rather than with a null pointer deeper in.
        if (stateHandler == null) {
            throw new IllegalStateException(getClass().getSimpleName() + " is not bound to a StateHandler");
        }
        return stateHandler;
    }

    protected <T extends StateObservable> T getStateModel(Class<T> stateClass) {
        return getStateHandler().getStateModel(stateClass);
    }

    public ImgLyConfig getConfig() {
        return getStateModel(ImgLyConfig.class);
    }

    /**
     * Set by the panel while it is attached, null after.
     */
    void setPanel(AbstractToolPanel panel) {
        this.panel = panel;
    }

    /**
     * The tool is chosen again while it is the current one, e.g. another layer of its kind was
     * selected: its panel shows the options anew.
     */
    public void onReselect() {
        // Does nothing while no panel is attached.
        if (panel != null) {
            panel.refreshOptions();
        }
    }

    /**
     * The tool is taken off the tool stack; its panel closes. Without revert, the values of the
     * settings it edits are kept as the state a later revert goes back to; with revert,
     * {@link #revertChanges()} follows.
     *
     * @param revert true if the changes of the tool are dropped
     */
    public void leave(boolean revert) {
        // The panel detaches first, whether or not the changes are kept.
        if (panel != null) {
            panel.detach();
        }
        if (!revert) {
            // Each edited settings model saves its current values as the new revert point.
            for (Class<? extends Settings> settingsClass : editedSettings) {
                getStateModel(settingsClass).saveState();
            }
        }
    }

    /**
     * Reverts the settings this tool edits to the values kept when a tool editing them was last
     * left without revert.
     */
    public void revertChanges() {
        // A settings model shared with other tools also loses their changes made since its last
        // save.
        for (Class<? extends Settings> settingsClass : editedSettings) {
            getStateModel(settingsClass).revertState();
        }
    }
}
