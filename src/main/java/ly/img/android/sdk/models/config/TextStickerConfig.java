package ly.img.android.sdk.models.config;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.sdk.decoder.ImageSource;
import ly.img.android.sdk.models.config.interfaces.FontConfigInterface;
import ly.img.android.sdk.models.config.interfaces.StickerConfigInterface;

/**
 * A text sticker: the text, its font, alignment and colors. The text is also the name of the
 * config.
 */
public class TextStickerConfig extends AbstractConfig implements StickerConfigInterface {

    private final String text;
    private final Paint.Align textAlign;
    private final FontConfigInterface font;
    private final int textColor;
    private final int backgroundColor;

    /**
     * @param text            the text
     * @param textAlign       the alignment of the text
     * @param font            the font of the text
     * @param textColor       the text color as ARGB int
     * @param backgroundColor the background color as ARGB int
     */
    public TextStickerConfig(String text, Paint.Align textAlign, FontConfigInterface font, int textColor, int backgroundColor) {
        // The text doubles as the config name, and 0 is passed as the icon resource, which is
        // never a valid resource id.
        super(text, 0);
        this.text = text;
        this.textAlign = textAlign;
        this.font = font;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
    }

    protected TextStickerConfig(Parcel in) {
        super(in);
        text = in.readString();
        int align = in.readInt();
        // -1 stands for a null alignment. Any other value is a Paint.Align ordinal and reads back
        // only with the same constant order.
        textAlign = align == -1 ? null : Paint.Align.values()[align];
        // Read with the interface's class loader; a font written as null comes back null.
        font = in.readParcelable(FontConfigInterface.class.getClassLoader());
        textColor = in.readInt();
        backgroundColor = in.readInt();
    }

    public String getText() {
        return text;
    }

    public Paint.Align getTextAlign() {
        return textAlign;
    }

    public FontConfigInterface getFont() {
        return font;
    }

    public Typeface getTypeface() {
        // Needs a font; a null font makes this throw a NullPointerException.
        return font.getTypeface();
    }

    public int getTextColor() {
        return textColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public STICKER_TYPE getStickerType() {
        return STICKER_TYPE.TEXT;
    }

    /**
     * A text sticker is drawn from its text and has no picture.
     */
    @Override
    public ImageSource getImageSource() {
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor: text, alignment, font, text
        // color, background color.
        super.writeToParcel(dest, flags);
        dest.writeString(text);
        dest.writeInt(textAlign == null ? -1 : textAlign.ordinal());
        dest.writeParcelable(font, flags);
        dest.writeInt(textColor);
        dest.writeInt(backgroundColor);
    }

    public static final Parcelable.Creator<TextStickerConfig> CREATOR = new Parcelable.Creator<TextStickerConfig>() {
        @Override
        public TextStickerConfig createFromParcel(Parcel in) {
            return new TextStickerConfig(in);
        }

        @Override
        public TextStickerConfig[] newArray(int size) {
            return new TextStickerConfig[size];
        }
    };
}
