package ly.img.android.sdk.views.abstracts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import ly.img.android.sdk.models.state.manager.StateHandler;

/**
 * FrameLayout base for the editor's containers. The StateHandler is found from the context when
 * first needed; while attached the view is bound to it and registered for its events.
 */
public abstract class ImgLyUIFrameContainer extends FrameLayout {

    /**
     * Cached after the first lookup, so the view keeps the handler of the context it was made
     * with.
     */
    private StateHandler stateHandler;
    /**
     * Non-null only while bound; attaching again while bound binds nothing twice.
     */
    private StateHandler boundStateHandler;

    public ImgLyUIFrameContainer(Context context) {
        this(context, null);
    }

    public ImgLyUIFrameContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImgLyUIFrameContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The StateHandler of this view's context.
     *
     * @throws RuntimeException if the context holds none
     */
    public StateHandler getStateHandler() {
        if (stateHandler == null) {
            try {
                stateHandler = StateHandler.findInContext(getContext());
            } catch (StateHandler.StateHandlerNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        return stateHandler;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Layout previews have no StateHandler in their context, so nothing is bound there.
        if (!isInEditMode() && boundStateHandler == null) {
            StateHandler stateHandler = getStateHandler();
            boundStateHandler = stateHandler;
            // Registered before onBindStateHandler, so events fired while binding reach this view.
            stateHandler.registerEventListener(this);
            onBindStateHandler(stateHandler);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        StateHandler stateHandler = boundStateHandler;
        if (stateHandler != null) {
            // The reverse of the bind order: subclasses unbind while the view still receives
            // events.
            onUnbindStateHandler(stateHandler);
            stateHandler.unregisterEventListener(this);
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
}
