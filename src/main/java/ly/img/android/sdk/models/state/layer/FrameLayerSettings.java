package ly.img.android.sdk.models.state.layer;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.sdk.layer.FrameLayer;
import ly.img.android.sdk.layer.base.LayerI;
import ly.img.android.sdk.models.state.LayerListSettings;
import ly.img.android.sdk.tools.AbstractEditorTool;
import ly.img.android.sdk.tools.FrameEditorTool;

/**
 * The layer list entry of the frame drawn around the image.
 */
public class FrameLayerSettings implements LayerListSettings.LayerSettings {

    public static final Parcelable.Creator<FrameLayerSettings> CREATOR =
            new Parcelable.Creator<FrameLayerSettings>() {
                @Override
                public FrameLayerSettings createFromParcel(Parcel in) {
                    return new FrameLayerSettings(in);
                }

                @Override
                public FrameLayerSettings[] newArray(int size) {
                    return new FrameLayerSettings[size];
                }
            };

    private boolean selected = false;
    private FrameLayer layer;

    public FrameLayerSettings() {
    }

    protected FrameLayerSettings(Parcel in) {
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
            layer = new FrameLayer(context);
        }
        return layer;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public Class<? extends AbstractEditorTool> getToolClass() {
        return FrameEditorTool.class;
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
