/*
 * Keeps one aspect ratio as a crop list option and binds it to the crop list item layout through
 * its own view holder. The ratio is parcelled after the base fields.
 */
package ly.img.android.sdk.models.config;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import ly.img.android.R;
import ly.img.android.sdk.models.config.interfaces.AspectConfigInterface;
import ly.img.android.ui.adapter.DataSourceListAdapter;
import ly.img.android.ui.viewholder.CropViewHolder;

/**
 * A crop option: a fixed aspect ratio, or the free crop.
 */
public class CropAspectConfig extends AbstractConfig implements AspectConfigInterface {

    /**
     * Width / height; 0 or less stands for the free crop.
     */
    private final float aspect;

    /**
     * @param name   the name
     * @param aspect width / height, 0 or less for the free crop
     */
    public CropAspectConfig(String name, float aspect) {
        // Icon resource 0 means no icon, so the base thumbnail id is 0 and hasStaticThumbnail
        // returns false.
        super(name, 0);
        this.aspect = aspect;
    }

    protected CropAspectConfig(Parcel in) {
        // The base reads nameRes, name and iconRes first; the aspect must follow, in the order
        // writeToParcel writes them.
        super(in);
        aspect = in.readFloat();
    }

    @Override
    public boolean isFreeCrop() {
        // For example, 0 or -1 gives the free crop, while 16/9 (about 1.78) is a fixed crop.
        return aspect <= 0;
    }

    @Override
    public float getAspect() {
        return aspect;
    }

    @Override
    public int getLayoutId() {
        return R.layout.imgly_list_item_crop;
    }

    @Override
    public DataSourceListAdapter.DataSourceViewHolder<BindData> createViewHolder(View itemView, boolean vertical) {
        return new CropViewHolder(itemView);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must stay after the base fields so the Parcel constructor reads it back in place.
        dest.writeFloat(aspect);
    }

    public static final Parcelable.Creator<CropAspectConfig> CREATOR = new Parcelable.Creator<CropAspectConfig>() {
        @Override
        public CropAspectConfig createFromParcel(Parcel in) {
            return new CropAspectConfig(in);
        }

        @Override
        public CropAspectConfig[] newArray(int size) {
            return new CropAspectConfig[size];
        }
    };
}
