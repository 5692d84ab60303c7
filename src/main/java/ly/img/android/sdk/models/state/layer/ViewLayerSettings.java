package ly.img.android.sdk.models.state.layer;

import android.content.Context;
import android.os.Parcel;
import android.view.View;

import ly.img.android.sdk.layer.base.LayerI;
import ly.img.android.sdk.models.state.LayerListSettings;

/**
 * A layer list entry that only owns its layer view and its selection: the focus, frame and
 * picture entries.
 */
abstract class ViewLayerSettings<L extends View & LayerI> implements LayerListSettings.LayerSettings {

    /**
     * Parceled with the entry; only this flag survives a parcel round trip, and the layer is never
     * parceled.
     */
    private boolean selected = false;
    /**
     * Made by createLayer; null until then, so getLayer can return null.
     */
    private L layer;

    ViewLayerSettings() {
    }

    ViewLayerSettings(Parcel in) {
        // Reads the one byte writeToParcel writes, in the same order.
        selected = in.readByte() != 0;
    }

    /**
     * @return a new layer of this entry for the context
     */
    protected abstract L newLayer(Context context);

    @Override
    public LayerI getLayer() {
        return layer;
    }

    /**
     * @return the layer of this entry, made once for the context
     */
    @Override
    public synchronized LayerI createLayer(Context context) {
        // Compared by identity, so a new context (for example a recreated Activity) gets a new
        // layer instead of one bound to the old context.
        if (layer == null || layer.getContext() != context) {
            layer = newLayer(context);
        }
        return layer;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (selected ? 1 : 0));
    }
}
