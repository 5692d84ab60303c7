/*
 * Binds the image layer into the layer list: the creator rebuilds an entry through the protected
 * parcel constructor, newLayer builds a PictureLayer that is handed this entry, and getToolClass
 * returns null in place of a tool class.
 */
package ly.img.android.sdk.models.state.layer;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.sdk.layer.PictureLayer;
import ly.img.android.sdk.tools.AbstractEditorTool;

/**
 * The layer list entry of the image itself; it opens no tool, so selecting it goes back to the menu.
 */
public class PictureLayerSettings extends ViewLayerSettings<PictureLayer> {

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

    public PictureLayerSettings() {
    }

    /**
     * Reads nothing past the base class, since this class declares no fields and keeps the
     * inherited writeToParcel.
     */
    protected PictureLayerSettings(Parcel in) {
        super(in);
    }

    @Override
    protected PictureLayer newLayer(Context context) {
        return new PictureLayer(context, this);
    }

    @Override
    public Class<? extends AbstractEditorTool> getToolClass() {
        return null;
    }
}
