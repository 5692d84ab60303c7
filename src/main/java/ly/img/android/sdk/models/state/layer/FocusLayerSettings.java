package ly.img.android.sdk.models.state.layer;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.sdk.layer.FocusLayer;
import ly.img.android.sdk.layer.base.LayerI;
import ly.img.android.sdk.models.state.LayerListSettings;
import ly.img.android.sdk.tools.AbstractEditorTool;
import ly.img.android.sdk.tools.FocusEditorTool;

/**
 * The layer list entry of the focus blur overlay.
 */
public class FocusLayerSettings implements LayerListSettings.LayerSettings {

    public static final Parcelable.Creator<FocusLayerSettings> CREATOR =
            new Parcelable.Creator<FocusLayerSettings>() {
                @Override
                public FocusLayerSettings createFromParcel(Parcel in) {
                    return new FocusLayerSettings(in);
                }

                @Override
                public FocusLayerSettings[] newArray(int size) {
                    return new FocusLayerSettings[size];
                }
            };

    private boolean selected = false;
    private FocusLayer layer;

    public FocusLayerSettings() {
    }

    protected FocusLayerSettings(Parcel in) {
        selected = in.readByte() != 0;
    }

    @Override
    public LayerI getLayer() {
        return layer;
    }

    /**
     * @return the layer of this entry, made once for the context
     */
    @Override
    public synchronized LayerI createLayer(Context context) {
        if (layer == null || layer.getContext() != context) {
            layer = new FocusLayer(context, this);
        }
        return layer;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public Class<? extends AbstractEditorTool> getToolClass() {
        return FocusEditorTool.class;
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
