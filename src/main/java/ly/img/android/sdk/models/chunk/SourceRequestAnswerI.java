package ly.img.android.sdk.models.chunk;

import android.graphics.Bitmap;

/**
 * The answer of a stage to a request.
 */
public interface SourceRequestAnswerI {

    /**
     * @return the rendered bitmap, null when nothing could be rendered.
     */
    Bitmap getBitmap();
}
