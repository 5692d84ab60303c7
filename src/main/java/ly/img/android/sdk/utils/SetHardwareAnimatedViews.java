package ly.img.android.sdk.utils;

import android.animation.Animator;
import android.view.View;

/**
 * Animator listener that gives the views a hardware layer while the animation runs and puts
 * their previous layer types back when it ends or is cancelled.
 */
public class SetHardwareAnimatedViews implements Animator.AnimatorListener {

    private final View[] views;
    private final int[] previousLayerTypes;
    private boolean layersSet = false;

    public SetHardwareAnimatedViews(View... views) {
        this.views = views;
        // Sized once; the set of views is fixed for the listener's life.
        this.previousLayerTypes = new int[views.length];
    }

    @Override
    public void onAnimationStart(Animator animation) {
        for (int i = 0; i < views.length; i++) {
            // Saved before switching, so the restore brings back whatever type each view had, not
            // simply none.
            previousLayerTypes[i] = views[i].getLayerType();
            views[i].setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        // Set only once every view has its hardware layer.
        layersSet = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        restoreLayerTypes();
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        restoreLayerTypes();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        // The hardware layers stay for the next run.
    }

    /**
     * Runs once per start: cancel is followed by end, and an animation cancelled before its start
     * has nothing to restore.
     */
    private void restoreLayerTypes() {
        if (!layersSet) {
            return;
        }
        // Cleared before restoring, so the end that follows a cancel finds nothing to do.
        layersSet = false;
        for (int i = 0; i < views.length; i++) {
            views[i].setLayerType(previousLayerTypes[i], null);
        }
    }
}
