package ly.img.android.sdk.filter;

import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.R;

/**
 * The "no filter" filter: the base class's default shaders draw the texture unchanged and its
 * renderBitmap hands the source back.
 */
public class NoneImageFilter extends ImageFilter {

    /**
     * Its own CREATOR, so a parceled NoneImageFilter comes back as this type.
     */
    public static final Parcelable.Creator<NoneImageFilter> CREATOR = new Parcelable.Creator<NoneImageFilter>() {
        @Override
        public NoneImageFilter createFromParcel(Parcel in) {
            return new NoneImageFilter(in);
        }

        @Override
        public NoneImageFilter[] newArray(int size) {
            return new NoneImageFilter[size];
        }
    };

    public NoneImageFilter() {
        super(R.string.imgly_filter_none, R.drawable.imgly_filter_preview_photo);
    }

    protected NoneImageFilter(Parcel in) {
        // The base class reads its own fields, in the order it writes them.
        super(in);
    }
}
