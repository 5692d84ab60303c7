/*
 * Keeps the ordered list of layers drawn over the image and remembers which of them is selected.
 * List order is stacking order: addLayer appends, addLayerAt inserts, and bringToFront moves a
 * layer to the end. Selection goes through setSelectedLayer, which also toggles the selected flag
 * on the layer objects, and removeLayer clears the selection when the selected layer is removed.
 * Calls that change the list fire their own Event and then LAYER_LIST.
 */
package ly.img.android.sdk.models.state;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ly.img.android.sdk.layer.base.LayerI;
import ly.img.android.sdk.models.constant.RevertStrategy;
import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.tools.AbstractEditorTool;

/**
 * The LayerListSettings holds the list of layers and remembers which layer is selected.
 * <p>
 * Fires Events from {@link LayerListSettings.Event}
 */
public class LayerListSettings extends Settings<LayerListSettings.Event> {
    /**
     * Events this class can fire.
     */
    public enum Event {
        STATE_REVERTED,
        ADD_LAYER,
        LAYER_LIST,
        REMOVE_LAYER,
        SELECTED_LAYER,
        BRING_TO_FRONT,
    }

    /**
     * Restored through the list-specific revert strategy. selectedLayer carries no RevertibleField
     * mark.
     */
    @RevertibleField(strategy = RevertStrategy.SETTINGS_LIST_REVERT)
    private List<LayerSettings> layers;
    private LayerSettings selectedLayer;

    public LayerListSettings() {
        super(Event.class);
        // Wrapped with Collections.synchronizedList, so single add and remove calls are
        // synchronized; callers that iterate still need to hold the list's lock.
        this.layers = Collections.synchronizedList(new ArrayList<LayerSettings>());
    }

    protected LayerListSettings(Parcel in) {
        super(in);
        layers = new ArrayList<>();
        // The read order must match writeToParcel: the super state, the layer list, then the
        // selected layer's index in it.
        in.readList(layers, LayerSettings.class.getClassLoader());
        int selectedIndex = in.readInt();
        // A negative index, written when nothing was selected, gives null. Otherwise the selected
        // layer is the object at that index, e.g. index 1 of [A, B, C] restores B. The layer's
        // selected flag is not set again here.
        selectedLayer = selectedIndex < 0 ? null : layers.get(selectedIndex);
    }

    public LayerSettings getSelectedLayer() {
        return selectedLayer;
    }

    /**
     * Adds a layer at a desired position
     *
     * @param index position the layer gets added at to
     * @param layer the layer to be added
     * @return this object
     */
    public LayerListSettings addLayerAt(int index, LayerSettings layer) {
        layers.add(index, layer);

        notifyPropertyChanged(Event.ADD_LAYER);
        notifyPropertyChanged(Event.LAYER_LIST);
        return this;
    }

    public LayerListSettings addLayer(LayerSettings layerSettings) {
        layers.add(layerSettings);

        notifyPropertyChanged(Event.ADD_LAYER);
        notifyPropertyChanged(Event.LAYER_LIST);
        return this;
    }

    @Override
    protected void attachHandler(StateHandler stateHandler) {
        super.attachHandler(stateHandler);
    }

    public List<LayerSettings> getLayers() {
        return layers;
    }

    public LayerListSettings removeLayer(LayerSettings layerSettings) {
        // REMOVE_LAYER fires while the layer is still in the list and before any deselection.
        // SELECTED_LAYER may follow, then LAYER_LIST after the removal.
        notifyPropertyChanged(Event.REMOVE_LAYER);
        if (selectedLayer == layerSettings) {
            setSelectedLayer(null);
        }
        layers.remove(layerSettings);
        notifyPropertyChanged(Event.LAYER_LIST);
        return this;
    }

    /**
     * Passing the current layer again changes nothing and fires no event. Otherwise the old layer
     * is told it is unselected before the new one is told it is selected, and null clears the
     * selection.
     */
    public LayerListSettings setSelectedLayer(LayerSettings layer) {
        if (selectedLayer != layer) {
            if (selectedLayer != null) {
                selectedLayer.setSelected(false);
            }
            this.selectedLayer = layer;
            if (this.selectedLayer != null) {
                selectedLayer.setSelected(true);
            }

            notifyPropertyChanged(Event.SELECTED_LAYER);
        }
        return this;
    }

    /**
     * Brings the layer to the front
     *
     * @param layerSettings that will be brought front
     * @return this object
     */
    public LayerListSettings bringToFront(LayerSettings layerSettings) {
        notifyPropertyChanged(Event.BRING_TO_FRONT);
        // If the layer is already last, nothing moves and LAYER_LIST is skipped. Otherwise its
        // first occurrence is removed and it is appended, so a layer absent from a non-empty list
        // is added at the end.
        if (layers.lastIndexOf(layerSettings) != layers.size() - 1) {
            layers.remove(layerSettings);
            layers.add(layerSettings);

            notifyPropertyChanged(Event.LAYER_LIST);
        }
        return this;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // selectedLayer takes no part in equals or hashCode; only the super state and the layer
        // list do.
        if (!super.equals(o)) return false;

        LayerListSettings that = (LayerListSettings) o;

        return !(layers != null ? !layers.equals(that.layers) : that.layers != null);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (layers != null ? layers.hashCode() : 0);
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(layers);
        // indexOf gives -1 when nothing is selected or the layer is missing from the list, and the
        // Parcel constructor turns -1 back into null.
        dest.writeInt(layers.indexOf(selectedLayer));
    }

    /**
     * Parcelable description of one layer. It can create its LayerI from a Context, return that
     * layer, accept its selection state and name the editor tool class that edits it.
     */
    public interface LayerSettings extends Parcelable {

        LayerI getLayer();

        LayerI createLayer(Context context);

        void setSelected(boolean selected);

        Class<? extends AbstractEditorTool> getToolClass();
    }

    public static final Parcelable.Creator<LayerListSettings> CREATOR =
            new Parcelable.Creator<LayerListSettings>() {
                @Override
                public LayerListSettings createFromParcel(Parcel in) {
                    return new LayerListSettings(in);
                }

                @Override
                public LayerListSettings[] newArray(int size) {
                    return new LayerListSettings[size];
                }
            };
}
