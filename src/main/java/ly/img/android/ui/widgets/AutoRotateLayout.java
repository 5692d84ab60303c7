/*
 * A RelativeLayout that rotates itself, and with it all of its children, to follow the screen
 * orientation from OrientationSensor. Attaching snaps it to the current rotation and, outside the
 * layout editor, adds it as a sensor listener; detaching removes that listener. Each orientation
 * change runs a 400 ms rotation animation that takes the shorter way around, with
 * SetHardwareAnimatedViews as its listener.
 */
package ly.img.android.ui.widgets;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import ly.img.android.sdk.utils.SetHardwareAnimatedViews;
import ly.img.android.ui.utilities.OrientationSensor;

public class AutoRotateLayout extends RelativeLayout implements OrientationSensor.OrientationListener
{
    public AutoRotateLayout(Context context) {
        super(context);
    }

    public AutoRotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoRotateLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onOrientationChanged(OrientationSensor.ScreenOrientation screenOrientation) {
        final int targetRotation = screenOrientation.getRotation();

        // The remainder stays within (-360, 360), keeping the start angle close to the target
        // range.
        float rotation = getRotation() % 360;
        float endRotation;

        // Take the shorter way around the circle
        if (Math.abs(rotation - targetRotation) <= 180) {
            endRotation = targetRotation;
        } else if (rotation > targetRotation) {
            // For example, from 270 to a target of 0 the animation ends at 360, a +90 turn.
            endRotation = targetRotation + 360;
        } else {
            // For example, from 0 to a target of 270 the animation ends at -90, turning backwards
            // by 90.
            endRotation = targetRotation - 360;
        }

        // Skips the animation when the layout is already exactly at the target angle.
        if (getRotation() != targetRotation) {
            AnimatorSet animatorSet = new AnimatorSet();
            ObjectAnimator rotationAnim = ObjectAnimator.ofFloat(this, "rotation", rotation, endRotation);

            animatorSet.playTogether(rotationAnim);
            animatorSet.addListener(new SetHardwareAnimatedViews(this));
            animatorSet.setDuration(400);
            animatorSet.start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Applies the current screen rotation directly, without animation.
        this.setRotation(OrientationSensor.getScreenOrientation().getRotation());

        // In the layout editor the sensor isn't used, so no listener is added.
        if (!isInEditMode()) {
            OrientationSensor.getInstance().addListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Mirrors the edit-mode check on attach, so only a listener actually added is removed.
        if (!isInEditMode()) {
            OrientationSensor.getInstance().removeListener(this);
        }
    }

}
