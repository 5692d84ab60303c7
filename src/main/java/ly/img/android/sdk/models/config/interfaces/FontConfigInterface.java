package ly.img.android.sdk.models.config.interfaces;

import android.graphics.Typeface;
import android.os.Parcelable;

import ly.img.android.sdk.models.config.FontConfig;

/**
 * A font a text can be set in.
 */
public interface FontConfigInterface extends DataSourceInterface<FontConfig.FontBindData>, Parcelable {

    /**
     * @return the typeface of the font
     */
    Typeface getTypeface();
}
