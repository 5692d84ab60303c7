package ly.img.android.sdk.models.state.layer;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.sdk.layer.PictureLayer;
import ly.img.android.sdk.layer.base.LayerI;
import ly.img.android.sdk.models.state.LayerListSettings;
import ly.img.android.sdk.tools.AbstractEditorTool;

/**
 * The layer list entry of the image itself; it opens no tool, so selecting it goes back to the menu.
 */
public class PictureLayerSettings implements LayerListSettings.LayerSettings {

    public static final Parcelable.Creator<PictureLayerSettings> CREATOR =
            new Parcelable.Creator<PictureLayerSettings>() {
                @Override
                public PictureLayerSettings createFromParcel(Parcel in) {
                    return new PictureLayerSettings(in);
                }

                @Override
                public PictureLayerSettings[] newArray(int size) {
                    return new PictureLayerSettings[size];
                }
            };

    private boolean selected = false;
    private PictureLayer layer;

    public PictureLayerSettings() {
    }

    protected PictureLayerSettings(Parcel in) {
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
            layer = new PictureLayer(context, this);
        }
        return layer;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public Class<? extends AbstractEditorTool> getToolClass() {
        return null;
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
