package ly.img.android.sdk.tools;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the tool panels. A panel is attached to a parent view for its tool: the base inflates
 * the layout, then calls {@link #setupViews}, {@link #refreshOptions}, and after each layout pass
 * {@link #onViewLaidOut}, playing {@link #createShowAnimator} after the first. When detached, it
 * plays {@link #createHideAnimator}, calls {@link #onClose} and removes the view at the end of the
 * animation.
 *
 * @param <T> the tool of the panel
 */
public abstract class AbstractToolPanel<T extends AbstractEditorTool> {

    private ViewGroup parent = null;
    private View panelView = null;
    private T tool = null;
    private Animator runningAnimator = null;
    private View.OnLayoutChangeListener layoutListener = null;

    public AbstractToolPanel() {
    }

    /**
     * @return the layout resource of the panel
     */
    protected abstract int getLayoutId();

    /**
     * Finds and sets up the views of the panel. Called once when the panel is attached.
     *
     * @param context   the context of the parent
     * @param panelView the inflated panel
     * @param tool      the tool of the panel
     */
    protected void setupViews(Context context, View panelView, T tool) {
        // The base panel has no views of its own; subclasses find theirs here.
    }

    /**
     * Called after every layout pass of the panel view.
     *
     * @param view  the panel view
     * @param first true after the first layout pass
     * @return the height the panel takes
     */
    protected int onViewLaidOut(View view, boolean first) {
        return view.getHeight();
    }

    /**
     * @param view the panel view
     * @return the animation showing the panel, played after its first layout pass
     */
    protected abstract Animator createShowAnimator(View view);

    /**
     * @param view the panel view
     * @return the animation hiding the panel, played when it is detached
     */
    protected abstract Animator createHideAnimator(View view);

    /**
     * Called when the panel is detached, after the hide animation was created.
     */
    protected abstract void onClose();

    /**
     * Shows the options again, e.g. for another selected layer. The base panel has no options.
     */
    public void refreshOptions() {
        // The base panel has no options to refresh.
    }

    /**
     * Inflates the panel into the parent for the tool and sets it up.
     *
     * @param parent the view the panel is added to
     * @param tool   the tool of the panel
     * @return the panel view
     */
    public View attach(ViewGroup parent, T tool) {
        // A second attach first detaches the earlier view, which plays its hide.
        if (panelView != null) {
            detach();
        }
        Context context = parent.getContext();
        this.parent = parent;
        this.tool = tool;
        // Inflated without attaching, so layout params come from the parent; addView follows.
        final View view = LayoutInflater.from(context).inflate(getLayoutId(), parent, false);
        panelView = view;
        parent.addView(view);
        // Links the tool so that its onReselect reaches refreshOptions.
        tool.setPanel(this);

        setupViews(context, view, tool);
        refreshOptions();

        layoutListener = new View.OnLayoutChangeListener() {
            // A new listener is made per attach, so each attach plays the show animation once.
            private boolean first = true;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                boolean isFirst = first;
                // Cleared before the callbacks, so a layout pass they trigger is not taken as the
                // first.
                first = false;
                onViewLaidOut(v, isFirst);
                if (isFirst) {
                    startAnimator(createShowAnimator(v));
                }
            }
        };
        view.addOnLayoutChangeListener(layoutListener);
        return view;
    }

    /**
     * Hides the panel and removes it from its parent when the animation has ended. Does nothing if
     * the panel is not attached.
     */
    public void detach() {
        final View view = panelView;
        if (view == null) {
            return;
        }
        // Kept locally because the fields are cleared before the animation ends.
        final ViewGroup viewParent = parent;
        // Layout passes during the hide no longer reach onViewLaidOut or start a show.
        view.removeOnLayoutChangeListener(layoutListener);
        layoutListener = null;
        panelView = null;
        parent = null;
        tool.setPanel(null);
        tool = null;

        // The hide animator is made while the views are still set up; onClose runs only after.
        Animator hideAnimator = createHideAnimator(view);
        onClose();
        hideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Animator.cancel also ends in onAnimationEnd, so a hide cut short by the next
                // animation still removes the view.
                viewParent.removeView(view);
            }
        });
        startAnimator(hideAnimator);
    }

    /**
     * Cancels the animation still running, so a hide never ends under a show or the other way
     * round.
     */
    private void startAnimator(Animator animator) {
        if (runningAnimator != null) {
            runningAnimator.cancel();
        }
        runningAnimator = animator;
        animator.start();
    }
}
