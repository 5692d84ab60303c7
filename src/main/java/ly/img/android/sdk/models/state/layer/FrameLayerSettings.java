/*
 * Binds the frame layer to its editor tool in the layer list: the creator rebuilds an entry
 * through the protected parcel constructor, newLayer builds the FrameLayer, and getToolClass names
 * FrameEditorTool.
 */
package ly.img.android.sdk.models.state.layer;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.sdk.layer.FrameLayer;
import ly.img.android.sdk.tools.AbstractEditorTool;
import ly.img.android.sdk.tools.FrameEditorTool;

/**
 * The layer list entry of the frame drawn around the image.
 */
public class FrameLayerSettings extends ViewLayerSettings<FrameLayer> {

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

    public FrameLayerSettings() {
    }

    /**
     * Reads nothing past the base class, since this class declares no fields and keeps the
     * inherited writeToParcel.
     */
    protected FrameLayerSettings(Parcel in) {
        super(in);
    }

    @Override
    protected FrameLayer newLayer(Context context) {
        return new FrameLayer(context);
    }

    @Override
    public Class<? extends AbstractEditorTool> getToolClass() {
        return FrameEditorTool.class;
    }
}
