/*
 * Layer that says whether it needs processing and draws processed output from src into dst under a
 * transformation.
 */
package ly.img.android.sdk.layer.base;

import android.graphics.Canvas;
import android.graphics.Rect;

import ly.img.android.sdk.models.chunk.Transformation;

public interface ProcessableLayerI extends LayerI {
    boolean needsProcessing();
    void drawProcessed(Canvas canvas, Rect src, Rect dst, Transformation t);
}
