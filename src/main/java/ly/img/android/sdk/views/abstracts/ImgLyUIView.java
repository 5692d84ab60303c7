package ly.img.android.sdk.views.abstracts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.views.UIOverlayDrawer;

/**
 * Base for the editor's views. The StateHandler is found from the context when first needed. While
 * the view is attached it is bound: this view is registered for its events and, with
 * setWillDrawUi(true), drawn on the UIOverlay through drawOverlay.
 */
public abstract class ImgLyUIView extends View implements UIOverlayDrawer {

    /**
     * Told each time a draw of the view is done.
     */
    public interface DrawCallback {
        void onDrawDone();
    }

    /**
     * A shared no-op, so drawCallback never needs a null check.
     */
    private static final DrawCallback NO_DRAW_CALLBACK = new DrawCallback() {
        @Override
        public void onDrawDone() {
            // Nobody listens.
        }
    };

    protected EditorShowState showState;
    /**
     * Display density, to scale the sizes of UI drawings.
     */
    protected float UI_SCALE;
    protected boolean willDrawUi = false;
    protected DrawCallback drawCallback = NO_DRAW_CALLBACK;

    private StateHandler stateHandler;
    private StateHandler boundStateHandler;

    public ImgLyUIView(Context context) {
        this(context, null);
    }

    public ImgLyUIView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImgLyUIView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Pixels per dp, e.g. 1 at mdpi and 3 at xxhdpi.
        UI_SCALE = getResources().getDisplayMetrics().density;
        // The show state is taken now when a StateHandler can be found, so layers may use it before
        // they are attached; binding takes it again.
        if (!isInEditMode() && findStateHandler() != null) {
            // findStateHandler has just set the stateHandler field read here.
            showState = stateHandler.getStateModel(EditorShowState.class);
        }
    }

    /**
     * Like getStateHandler, but it gives null instead of throwing, since the constructor allows a
     * missing handler.
     */
    private StateHandler findStateHandler() {
        if (stateHandler == null) {
            try {
                stateHandler = StateHandler.findInContext(getContext());
            } catch (StateHandler.StateHandlerNotFoundException e) {
                return null;
            }
        }
        return stateHandler;
    }

    /**
     * The StateHandler of this view's context.
     *
     * @throws RuntimeException if the context holds none
     */
    public StateHandler getStateHandler() {
        if (findStateHandler() == null) {
            throw new RuntimeException("No StateHandler found in the context of " + getClass().getName());
        }
        return stateHandler;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode() && boundStateHandler == null) {
            StateHandler stateHandler = getStateHandler();
            boundStateHandler = stateHandler;
            showState = stateHandler.getStateModel(EditorShowState.class);
            // Registered before onBindStateHandler, so events fired while binding reach this view.
            stateHandler.registerEventListener(this);
            // Only views that asked for it are added; setWillDrawUi handles changes while bound.
            if (willDrawUi) {
                showState.addOverlayDrawer(this);
            }
            onBindStateHandler(stateHandler);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        StateHandler stateHandler = boundStateHandler;
        if (stateHandler != null) {
            onUnbindStateHandler(stateHandler);
            stateHandler.unregisterEventListener(this);
            // Removed whatever willDrawUi is now, so no drawer stays behind after detaching.
            showState.removeOverlayDrawer(this);
            boundStateHandler = null;
        }
    }

    /**
     * Called when the view is attached and bound to its StateHandler. Registration is done already.
     */
    protected void onBindStateHandler(StateHandler stateHandler) {
        // Nothing more to bind here.
    }

    /**
     * Called when the view is detached, before it is unregistered from its StateHandler.
     */
    protected void onUnbindStateHandler(StateHandler stateHandler) {
        // Nothing more to unbind here.
    }

    /**
     * Whether drawOverlay is drawn by the UIOverlay. It takes effect while the view is bound.
     */
    public void setWillDrawUi(boolean willDrawUi) {
        this.willDrawUi = willDrawUi;
        // While unbound only the flag is stored; binding in onAttachedToWindow adds the drawer
        // then.
        if (boundStateHandler != null) {
            if (willDrawUi) {
                showState.addOverlayDrawer(this);
            } else {
                showState.removeOverlayDrawer(this);
            }
        }
    }

    /**
     * Asks the UIOverlay to draw again. Any thread may call it.
     */
    public void invalidateUi() {
        // showState stays null when no StateHandler was found, e.g. in edit mode; then this does
        // nothing.
        if (showState != null) {
            showState.invalidateUiOverlay();
        }
    }

    public void postInvalidateUi() {
        invalidateUi();
    }

    /**
     * Draws the UI of this view on the UIOverlay's canvas, in screen coordinates.
     */
    @Override
    public void drawOverlay(Canvas canvas) {
        // No UI to draw by default.
    }
}
