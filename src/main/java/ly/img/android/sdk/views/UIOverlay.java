/*
 * Draws every overlay drawer held by EditorShowState, in list order, on a hardware layer; the
 * overlay-invalid event triggers each redraw.
 */
package ly.img.android.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.models.state.manager.MainThreadEventCall;
import ly.img.android.sdk.models.state.manager.OnEvent;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.views.abstracts.ImgLyUIView;
import ly.img.sdk.android.events.Events;

public class UIOverlay extends ImgLyUIView {

    EditorShowState showState;

    public UIOverlay(Context context) {
        this(context, null, 0);
    }

    public UIOverlay(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UIOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    @Override
    protected void onBindStateHandler(StateHandler stateHandler) {
        super.onBindStateHandler(stateHandler);

        // Must be bound before the first draw, because onDraw reads it without a null check.
        showState = stateHandler.getStateModel(EditorShowState.class);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (UIOverlayDrawer drawer : showState.getOverlayDrawers()) {
            drawer.drawOverlay(canvas);
        }
    }

    /**
     * Invalidates directly instead of posting, so calls have to come on the main thread; the event
     * annotation routes overlay-invalid events here.
     */
    @MainThreadEventCall
    @OnEvent(Events.EditorShowState_UI_OVERLAY_INVALID)
    @Override
    public void postInvalidate() {
        super.invalidate();
    }
}
