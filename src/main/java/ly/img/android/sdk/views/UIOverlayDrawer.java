/*
 * Callback through which UIOverlay lets other objects paint its canvas.
 */
package ly.img.android.sdk.views;

import android.graphics.Canvas;

public interface UIOverlayDrawer {
    void drawOverlay(Canvas canvas);
}
