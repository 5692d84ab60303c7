/*
 * Holds a fixed width and height with a mutable bitmap config, ARGB_8888 by default, as a
 * parcelable size value. EMPTY is the zero size that isEmpty compares against, and equality and
 * hashing take the config into account along with both dimensions.
 */
package ly.img.android.sdk.models;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public final class ImageSize implements Parcelable {
    public static final ImageSize EMPTY = new ImageSize(0, 0);
    public final int width;
    public final int height;
    public Bitmap.Config config;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
        config = Bitmap.Config.ARGB_8888;
    }

    public ImageSize(int width, int height, Bitmap.Config config) {
        this.width = width;
        this.height = height;
        this.config = config;
    }

    /**
     * Expects at least two elements: index 0 is the width and index 1 the height; further elements
     * are ignored.
     */
    public ImageSize(int[] wh) {
        width = wh[0];
        height = wh[1];
        config = Bitmap.Config.ARGB_8888;
    }

    public boolean isEmpty() {
        // Empty when either dimension is zero, e.g. 0x480 and 640x0 are both empty but 640x480 is
        // not; negative sizes do not count as empty.
        return width == EMPTY.width || height == EMPTY.height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ImageSize imageSize = (ImageSize) o;

        // Two sizes with the same dimensions but different configs are not equal.
        return width == imageSize.width && height == imageSize.height && config == imageSize.config;

    }

    @Override
    public int hashCode() {
        int result = width;
        result = 31 * result + height;
        // A null config contributes 0, so hashing still works when config is null.
        result = 31 * result + (config != null ? config.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ImageSize{" + "width=" + width + ", height=" + height + ", config=" + config
                + '}';
    }

    // Only width and height are parceled; the config is not restored.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.width);
        dest.writeInt(this.height);
    }

    protected ImageSize(Parcel in) {
        this.width = in.readInt();
        this.height = in.readInt();
    }

    public static final Parcelable.Creator<ImageSize> CREATOR = new Parcelable
            .Creator<ImageSize>() {
        @Override
        public ImageSize createFromParcel(Parcel source) {return new ImageSize(source);}

        @Override
        public ImageSize[] newArray(int size) {return new ImageSize[size];}
    };
}
