/*
 * Keeps the editor's stack of open tools, with the shared menu tool at the bottom and the active
 * tool on top. pushTool adds one level, popTool removes the top and optionally reverts it, while
 * setTool and resetToMenu replace the whole stack, calling leave(false) on each tool above the
 * menu. Each change dispatches TOOL_STACK_CHANGED followed by an enter or leave event. Tools come
 * from getTool, which prefers the configured tool of a class, else creates one, and caches the
 * result per class; selecting a layer switches to that layer's tool.
 */
package ly.img.android.sdk.models.state;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ly.img.android.sdk.models.config.interfaces.ToolConfigInterface;
import ly.img.android.sdk.models.state.manager.OnEvent;
import ly.img.android.sdk.models.state.manager.StateObservable;
import ly.img.android.sdk.tools.AbstractEditorTool;
import ly.img.android.sdk.tools.EditorToolMenu;
import ly.img.sdk.android.events.Events;

/**
 * This state is the menu state. It holds the tool stack and the last active tool
 */
public class EditorMenuState extends StateObservable<EditorMenuState.Event> {

    /**
     * Static, so every instance starts its stack with the same menu tool object.
     */
    private final static EditorToolMenu menuTool = new EditorToolMenu();
    private Map<Class<? extends AbstractEditorTool>, AbstractEditorTool> toolCache =
            new ConcurrentHashMap<Class<? extends AbstractEditorTool>, AbstractEditorTool>();
    private ArrayList<AbstractEditorTool> toolStack = new ArrayList<AbstractEditorTool>();

    /**
     * Events are dispatched during construction, with ENTER_TOOL before TOOL_STACK_CHANGED, the
     * reverse of the order used by later changes.
     */
    public EditorMenuState() {
        super(Event.class);

        //Initial tool stack
        toolStack.add(menuTool);

        dispatchEvent(Event.ENTER_TOOL);
        dispatchEvent(Event.TOOL_STACK_CHANGED);
    }

    public ArrayList<AbstractEditorTool> getToolStack() {
        return toolStack;
    }

    /**
     * This method returns the {@link AbstractEditorTool} of the given class. The configured tool
     * instance is used if there is one, otherwise a new instance is created. Tools are cached.
     *
     * @param toolClass the class type
     * @return the tool, or null if the class is null or could not be instantiated
     */
    protected AbstractEditorTool getTool(Class<? extends AbstractEditorTool> toolClass) {
        AbstractEditorTool tool = null;
        if (toolClass != null) {

            // Matching uses the exact class, not subclasses; a failed newInstance caches nothing,
            // so the lookup below returns null and a later call tries again.
            if (!toolCache.containsKey(toolClass)) {
                ImgLyConfig imgLyConfig = getStateModel(ImgLyConfig.class);
                List<ToolConfigInterface> toolList = imgLyConfig.getTools();


                boolean containToolClass = false;
                for (ToolConfigInterface tci : toolList) {
                    if (tci instanceof AbstractEditorTool && tci.getClass() == toolClass) {
                        toolCache.put(toolClass, (AbstractEditorTool) tci);
                        containToolClass = true;
                        break;
                    }
                }

                if (!containToolClass) {
                    try {
                        toolCache.put(toolClass, toolClass.newInstance());
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }


            }
            tool = toolCache.get(toolClass);
        }
        return tool;
    }

    public synchronized void pushTool(AbstractEditorTool tool) {

        AbstractEditorTool currentTool = getCurrentTool();
        // Pushing the tool already on top does not stack it twice; it is told it was reselected
        // instead. A tool lower in the stack can still be pushed again.
        if (!tool.equals(currentTool)) {

            toolStack.add(tool);
            dispatchEvent(Event.TOOL_STACK_CHANGED);
            dispatchEvent(Event.ENTER_TOOL);
        } else {
            currentTool.onReselect();
        }
    }

    public synchronized void popTool(boolean revert) {

        // popTool never removes the bottom menu tool.
        if (toolStack.size() > 1) {//Cancel only if there is a undo step

            // Sent while the leaving tool is still on top, so listeners can still reach it through
            // getCurrentTool().
            dispatchEvent(revert ? Event.CANCEL_AND_LEAVE : Event.ACCEPT_AND_LEAVE);

            // Removes the top, also when the same tool is lower in the stack.
            AbstractEditorTool lastTool = toolStack.remove(toolStack.size() - 1);
            // leave runs before revertChanges, and TOOL_STACK_CHANGED only after both.
            lastTool.leave(revert);
            if (revert) {
                lastTool.revertChanges();
            }

            dispatchEvent(Event.TOOL_STACK_CHANGED);

            dispatchEvent(revert ? Event.LEAVE_AND_REVERT_TOOL : Event.LEAVE_TOOL);
        }
    }

    public void notifySaveClicked() {
        dispatchEvent(Event.SAVE_CLICKED);
    }

    public void setToolByClass(Class<? extends AbstractEditorTool> toolClass) {
        AbstractEditorTool tool = getTool(toolClass);
        if (tool != null) {
            setTool(tool);
        } else {
            resetToMenu();
        }
    }

    public synchronized void setTool(AbstractEditorTool tool) {

        AbstractEditorTool currentTool = getCurrentTool();
        boolean withAnimation;
        // Setting the current top tool only reselects it; otherwise the stack becomes the menu
        // plus the new tool.
        if (!currentTool.equals(tool)) {

            ArrayList<AbstractEditorTool> newToolStack = new ArrayList<AbstractEditorTool>();
            newToolStack.add(menuTool);
            newToolStack.add(tool);
            // withAnimation stays true only when the stack held just the menu, giving ENTER_TOOL;
            // replacing an open tool gives LEAVE_TOOL instead.
            withAnimation = true;
            for (int i = 1; i < toolStack.size(); i++) {
                toolStack.get(i).leave(false);
                withAnimation = false;
            }


            toolStack = newToolStack;

            dispatchEvent(Event.TOOL_STACK_CHANGED);
            dispatchEvent(withAnimation ? Event.ENTER_TOOL : Event.LEAVE_TOOL);
        } else {
            currentTool.onReselect();
        }

    }

    public void notifyCloseClicked() {
        dispatchEvent(Event.CLOSE_CLICKED);
    }

    public void notifyAcceptClicked() {
        dispatchEvent(Event.ACCEPT_CLICKED);
    }

    public void notifyCancelClicked() {
        dispatchEvent(Event.CANCEL_CLICKED);
    }

    /**
     * The shown methods keep the menu tool at index 0, so the stack is not empty here.
     */
    public AbstractEditorTool getCurrentTool() {
        return toolStack.get(toolStack.size() - 1);
    }

    public synchronized void resetToMenu() {
        if (toolStack.size() > 1) {//Menu is the init state

            ArrayList<AbstractEditorTool> newToolStack = new ArrayList<AbstractEditorTool>();
            newToolStack.add(menuTool);

            boolean withAnimation = true;
            for (int i = 1; i < toolStack.size(); i++) {
                toolStack.get(i).leave(false);
                withAnimation = false;
            }

            toolStack = newToolStack;

            dispatchEvent(Event.TOOL_STACK_CHANGED);
            dispatchEvent(withAnimation ? Event.ENTER_TOOL : Event.LEAVE_TOOL);
        }
    }


    @OnEvent(Events.LayerListSettings_SELECTED_LAYER)
    protected void onLayerListSettingsChanged(LayerListSettings layerListSettings) {
        LayerListSettings.LayerSettings layerSettings = layerListSettings.getSelectedLayer();
        // With no selected layer, getTool(null) yields null and setToolByClass falls back to
        // resetToMenu().
        setToolByClass(layerSettings != null ? layerSettings.getToolClass() : null);
    }

    public enum Event {
        ACCEPT_AND_LEAVE, CANCEL_AND_LEAVE, TOOL_STACK_CHANGED, ENTER_TOOL, LEAVE_TOOL, LEAVE_AND_REVERT_TOOL, ACCEPT_CLICKED, CANCEL_CLICKED,
        CLOSE_CLICKED, SAVE_CLICKED
    }
}
