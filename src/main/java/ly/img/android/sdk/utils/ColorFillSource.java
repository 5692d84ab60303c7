package ly.img.android.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

import ly.img.android.sdk.decoder.ImageSource;

/**
 * A two-part image whose fill part takes a colour: the fill image, tinted with the colour, is drawn
 * over the background image. Used for colour swatches.
 */
public class ColorFillSource {

    private final ImageSource background;
    private final ImageSource fill;

    /**
     * @param background drawn as it is
     * @param fill       drawn over the background; its shape (alpha) is kept, its colour replaced
     */
    public ColorFillSource(ImageSource background, ImageSource fill) {
        this.background = background;
        this.fill = fill;
    }

    /**
     * Creates the image at the background's size.
     *
     * @param color the colour (with alpha) the fill part is painted in
     * @return a new bitmap, or null if the background can't be decoded
     */
    public Bitmap createBitmap(int color) {
        Bitmap backgroundBitmap = background.getBitmap();
        if (backgroundBitmap == null) {
            return null;
        }
        int width = backgroundBitmap.getWidth();
        int height = backgroundBitmap.getHeight();

        // ARGB_8888 gives the result an alpha channel. Transparent parts of the background and the
        // tint's alpha both survive in it.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // One paint serves both draws. The colour filter is set only after the background is
        // drawn, so the background is never tinted.
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        canvas.drawBitmap(backgroundBitmap, 0, 0, paint);

        Bitmap fillBitmap = fill.getBitmap();
        // A fill that can't be decoded leaves the plain background.
        if (fillBitmap != null) {
            // SRC_IN keeps the fill's alpha and takes the colour's RGB and alpha.
            paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            // A null source rect takes the whole fill bitmap. It is stretched over the
            // background's full size, so a fill of another size still lines up.
            canvas.drawBitmap(fillBitmap, null, new Rect(0, 0, width, height), paint);
        }
        return result;
    }
}
