/*
 * Binds the focus layer to its editor tool in the layer list: the creator rebuilds an entry
 * through the protected parcel constructor, newLayer builds the FocusLayer, and getToolClass names
 * FocusEditorTool.
 */
package ly.img.android.sdk.models.state.layer;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.sdk.layer.FocusLayer;
import ly.img.android.sdk.tools.AbstractEditorTool;
import ly.img.android.sdk.tools.FocusEditorTool;

/**
 * The layer list entry of the focus blur overlay.
 */
public class FocusLayerSettings extends ViewLayerSettings<FocusLayer> {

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

    public FocusLayerSettings() {
    }

    /**
     * Reads nothing past the base class, since this class declares no fields and keeps the
     * inherited writeToParcel.
     */
    protected FocusLayerSettings(Parcel in) {
        super(in);
    }

    @Override
    protected FocusLayer newLayer(Context context) {
        return new FocusLayer(context, this);
    }

    @Override
    public Class<? extends AbstractEditorTool> getToolClass() {
        return FocusEditorTool.class;
    }
}
