package ly.img.android.sdk.tools;

import ly.img.android.sdk.models.state.EditorMenuState;

/**
 * Base of the tools that choose a color for another tool. The tool is opened on top of the tool
 * stack for one color choice: each chosen color goes to the listener at once, and leaving the tool
 * with revert gives the listener the start color back.
 *
 * @param <T> the kind of color chosen, handed to the listener with the color
 */
public abstract class AbstractColorEditorTool<T> extends AbstractEditorTool {

    /**
     * Listener for the chosen color.
     *
     * @param <T> the kind of color
     */
    public interface OnColorSelected<T> {
        void onColorSelected(int color, T type);
    }

    /**
     * Kept from open so that revertChanges can hand it back.
     */
    private int startColor;
    private int color;
    private T colorType;
    private OnColorSelected<T> listener = null;

    /**
     * Opens the tool for a color choice.
     *
     * @param color     the current color
     * @param colorType the kind of color
     * @param listener  gets the chosen colors
     */
    public void open(int color, T colorType, OnColorSelected<T> listener) {
        this.startColor = color;
        this.color = color;
        this.colorType = colorType;
        this.listener = listener;
        // Pushed after the fields are set, so the listener is ready when the tool shows.
        getStateModel(EditorMenuState.class).pushTool(this);
    }

    public int getColor() {
        return color;
    }

    /**
     * Chooses the color and hands it to the listener.
     */
    public void setColor(int color) {
        this.color = color;
        // Once the choice has ended the listener is null, and a new color only changes the field.
        if (listener != null) {
            listener.onColorSelected(color, colorType);
        }
    }

    /**
     * Leaving without revert keeps the chosen color and ends the choice.
     */
    @Override
    public void leave(boolean revert) {
        super.leave(revert);
        if (!revert) {
            listener = null;
        }
    }

    @Override
    public void revertChanges() {
        super.revertChanges();
        // The start color reaches the listener before it is dropped. Swapping these two lines
        // would lose the revert.
        setColor(startColor);
        listener = null;
    }
}
