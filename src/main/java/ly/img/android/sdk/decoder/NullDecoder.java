/*
 * Decoder for unsupported formats and empty sources: it reports an empty size and no vector, and
 * returns null for both bitmap requests and the drawable. Callers of these methods must therefore
 * handle null results.
 */
package ly.img.android.sdk.decoder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import ly.img.android.sdk.models.ImageSize;
import ly.img.android.sdk.models.constant.DrawableState;

/**
 * Default decoder if the format is unsupported
 *
 */

public class NullDecoder extends Decoder {
    /**
     * With resource id 0, Decoder marks its source type as NON.
     */
    public NullDecoder(Resources res, int resourceId) {
        super(res, resourceId);
    }


    public NullDecoder(Resources res, Uri uri) {
        super(res, uri);
    }

    @Override
    protected ImageSize decodeSize() {
        // Returns the shared ImageSize.EMPTY value for every source.
        return ImageSize.EMPTY;
    }

    @Override
    public Bitmap getBitmap(int desireWidth, int desireHeight, boolean fitInside, DrawableState drawableState) {
        return null;
    }

    @Override
    public Bitmap getBitmap(RectF spriteMapRect, RectF outputSize) {
        return null;
    }

    @Override
    public Drawable getDrawable() {
        return null;
    }

    @Override
    public boolean isVector() {
        return false;
    }
}
