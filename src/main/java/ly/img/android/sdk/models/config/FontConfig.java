package ly.img.android.sdk.models.config;

import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import ly.img.android.R;
import ly.img.android.sdk.models.config.interfaces.FontConfigInterface;
import ly.img.android.ui.adapter.DataSourceListAdapter;
import ly.img.android.ui.viewholder.FontViewHolder;

/**
 * A font of a font family in a style, e.g. "serif" in bold.
 */
public class FontConfig implements FontConfigInterface {

    /**
     * The text the font list shows in each font; the font panel sets it to the text of the edited
     * sticker.
     */
    public static String previewText = "Text";

    /**
     * The typeface is created lazily. It is never parceled and takes no part in equals or
     * hashCode.
     */
    private final String fontName;
    private final String familyName;
    private final int style;
    private Typeface typeface = null;

    /**
     * @param fontName   the name shown in the list
     * @param familyName the font family, as for {@link Typeface#create(String, int)}
     * @param style      the style, e.g. {@link Typeface#BOLD}
     */
    public FontConfig(String fontName, String familyName, int style) {
        this.fontName = fontName;
        this.familyName = familyName;
        this.style = style;
    }

    /**
     * This must read in the order writeToParcel writes.
     */
    protected FontConfig(Parcel in) {
        fontName = in.readString();
        familyName = in.readString();
        style = in.readInt();
    }

    public String getFontName() {
        return fontName;
    }

    @Override
    public synchronized Typeface getTypeface() {
        if (typeface == null) {
            // The typeface is created once per instance. The method is synchronized, so concurrent
            // first calls share it.
            typeface = Typeface.create(familyName, style);
        }
        return typeface;
    }

    @Override
    public int getLayoutId() {
        return R.layout.imgly_list_item_font;
    }

    /**
     * The vertical list shows the preview text, the horizontal one a short sample.
     */
    @Override
    public DataSourceListAdapter.DataSourceViewHolder<FontBindData> createViewHolder(View itemView, boolean vertical) {
        return new FontViewHolder(itemView, vertical);
    }

    /**
     * Equality is by display name, family and style. A parceled copy without a typeface yet equals
     * its original.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FontConfig that = (FontConfig) o;
        // Either name may be null. Two nulls count as equal.
        return style == that.style
                && (fontName != null ? fontName.equals(that.fontName) : that.fontName == null)
                && (familyName != null ? familyName.equals(that.familyName) : that.familyName == null);
    }

    @Override
    public int hashCode() {
        int result = fontName != null ? fontName.hashCode() : 0;
        result = 31 * result + (familyName != null ? familyName.hashCode() : 0);
        result = 31 * result + style;
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fontName);
        dest.writeString(familyName);
        dest.writeInt(style);
    }

    public static final Parcelable.Creator<FontConfig> CREATOR = new Parcelable.Creator<FontConfig>() {
        @Override
        public FontConfig createFromParcel(Parcel in) {
            return new FontConfig(in);
        }

        @Override
        public FontConfig[] newArray(int size) {
            return new FontConfig[size];
        }
    };

    /**
     * The data a font item binds.
     */
    public static class FontBindData {
        public FontConfig fontConfig;
    }
}
