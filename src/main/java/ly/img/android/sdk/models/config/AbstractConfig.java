package ly.img.android.sdk.models.config;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import ly.img.android.PESDK;
import ly.img.android.R;
import ly.img.android.sdk.decoder.ImageSource;
import ly.img.android.sdk.models.config.interfaces.DataSourceInterface;
import ly.img.android.ui.adapter.DataSourceListAdapter;
import ly.img.android.ui.viewholder.DefaultViewHolder;

/**
 * Base of the list options: a name, an optional icon and the data its list item binds.
 */
public abstract class AbstractConfig implements DataSourceInterface<AbstractConfig.BindData>, Parcelable {

    /**
     * Width in dp of the bitmap rendered for the list item.
     */
    private static final int PREVIEW_WIDTH_DP = 64;

    private final int nameRes;
    private final String name;
    private final int iconRes;

    private boolean dirty = false;
    private ImageSource thumbnailSource = null;

    /**
     * @param nameRes string resource of the name
     */
    public AbstractConfig(int nameRes) {
        this(nameRes, 0);
    }

    /**
     * @param nameRes string resource of the name
     * @param iconRes drawable resource of the icon, 0 for none
     */
    public AbstractConfig(int nameRes, int iconRes) {
        this.nameRes = nameRes;
        this.name = null;
        this.iconRes = iconRes;
    }

    /**
     * @param name    the name
     * @param iconRes drawable resource of the icon, 0 for none
     */
    public AbstractConfig(String name, int iconRes) {
        this.nameRes = 0;
        this.name = name;
        this.iconRes = iconRes;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected AbstractConfig(Parcel in) {
        // This must read in the order writeToParcel writes. Subclasses read their own fields after
        // this constructor.
        nameRes = in.readInt();
        name = in.readString();
        iconRes = in.readInt();
    }

    /**
     * @return the name, read from the name resource if the config has no name string
     */
    public String getName() {
        // A name string always wins. With neither a string nor a resource, the name is null.
        if (name != null || nameRes == 0) {
            return name;
        }
        // The string is read on each call and not stored.
        return PESDK.getAppResource().getString(nameRes);
    }

    /**
     * @return the drawable resource of the icon, 0 for none
     */
    public int getIconResId() {
        return iconRes;
    }

    /**
     * @return the drawable resource of the thumbnail, the icon
     */
    public int getThumbnailResId() {
        return getIconResId();
    }

    /**
     * @return the source of the thumbnail resource, made on first use
     */
    public synchronized ImageSource getThumbnailSource() {
        if (thumbnailSource == null) {
            // The method is synchronized, so concurrent first calls still create one source.
            thumbnailSource = ImageSource.create(getThumbnailResId());
        }
        return thumbnailSource;
    }

    /**
     * A config that draws its own picture ({@link #getBitmap(int)} is overridden) shows that
     * picture; otherwise its thumbnail resource.
     *
     * @return true if the thumbnail is the static thumbnail resource
     */
    public boolean hasStaticThumbnail() {
        // An icon resource of 0 means there is no static thumbnail.
        return getThumbnailResId() != 0 && !drawsOwnBitmap();
    }

    private boolean drawsOwnBitmap() {
        try {
            // The runtime class is searched for the public getBitmap(int). A declaring class other
            // than this base means a subclass overrides it. The base method is public, so the
            // catch only satisfies the checked exception.
            return getClass().getMethod("getBitmap", int.class).getDeclaringClass() != AbstractConfig.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Configs that draw their own picture override this. The base has no picture of its own.
     *
     * @param width the desired width
     * @return the picture or null
     */
    public Bitmap getBitmap(int width) {
        return null;
    }

    /**
     * @return the picture of the list item, {@link #getBitmap(int)} at the item width
     */
    public Bitmap getPreviewBitmap() {
        float density = PESDK.getAppResource().getDisplayMetrics().density;
        // 64 dp at density 2.5 gives 160 px.
        return getBitmap(Math.round(PREVIEW_WIDTH_DP * density));
    }

    /**
     * @return true if the item can be selected in its list
     */
    public boolean isCheckable() {
        return true;
    }

    /**
     * @return true if the option is shown whatever the state of the editor
     */
    public boolean isAlwaysVisible() {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.imgly_list_item_option;
    }

    @Override
    public DataSourceListAdapter.DataSourceViewHolder<BindData> createViewHolder(View itemView, boolean vertical) {
        return new DefaultViewHolder(itemView);
    }

    /**
     * Marks the picture of the item as outdated, so the list renders it again.
     *
     * @param dirty true if the item has changed
     */
    public void setDirty(boolean dirty) {
        // The dirty flag and the thumbnail source are not parceled. A restored config starts clean
        // and creates its source again.
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor and come before the fields that subclasses
        // write.
        dest.writeInt(nameRes);
        dest.writeString(name);
        dest.writeInt(iconRes);
    }

    /**
     * The data a list item of a config binds.
     */
    public static class BindData {
        public AbstractConfig config;
        public Bitmap bitmap;
    }
}
