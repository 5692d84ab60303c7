/*
 * Layer that draws the bitmap from its last source answer, leaving the drawing to the subclass's
 * drawBitmap. requestSync marks a pending redraw and asks the container to schedule a sync.
 */
package ly.img.android.sdk.layer.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import ly.img.android.sdk.models.chunk.SourceRequestAnswerI;

public abstract class OperatorLayer extends CanvasLayer {
    private Bitmap bitmap;
    private boolean redrawRequested = false;

    public OperatorLayer(Context context) {
        super(context);
    }

    public abstract void drawBitmap(Canvas canvas, Bitmap tileBitmap);

    @Override
    public void onSourceRequestAnswer(SourceRequestAnswerI answer) {
        // A null answer or null bitmap clears the stored bitmap without a redraw, so drawContent
        // then draws nothing.
        bitmap = answer != null ? answer.getBitmap() : null;
        if (bitmap != null) {
            bitmap = answer.getBitmap();
            requestRedraw();
        }
    }

    public void requestSync() {
        redrawRequested = true;
        layerContainer.scheduleSync();
    }

    @Override
    public final void drawContent(Canvas canvas) {
        if (bitmap != null) {
            drawBitmap(canvas, bitmap);
        }
    }

    @Override
    public boolean hasPendingRedraw() {
        // Read-and-reset: true is reported once per requestSync, then false until the next one.
        boolean redrawRequested = this.redrawRequested;
        this.redrawRequested = false;
        return redrawRequested;
    }
}
