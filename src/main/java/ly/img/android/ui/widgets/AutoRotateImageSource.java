/*
 * An ImageSourceView that turns itself to match the screen orientation reported by
 * OrientationSensor. On attach it snaps to the current rotation and, outside the layout editor,
 * subscribes to the sensor; on detach it unsubscribes. Each orientation change animates the
 * rotation property over 400 ms in the shorter direction, with SetHardwareAnimatedViews attached
 * as the animator listener.
 */
package ly.img.android.ui.widgets;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;

import ly.img.android.sdk.utils.SetHardwareAnimatedViews;
import ly.img.android.ui.utilities.OrientationSensor;

public class AutoRotateImageSource extends ImageSourceView implements OrientationSensor.OrientationListener
{

    public AutoRotateImageSource(Context context) {
        super(context);
    }

    public AutoRotateImageSource(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoRotateImageSource(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onOrientationChanged(OrientationSensor.ScreenOrientation screenOrientation) {
        final int targetRotation = screenOrientation.getRotation();

        // The modulo keeps the start angle within (-360, 360), so the gap to the target stays
        // comparable.
        float rotation = getRotation() % 360;
        float endRotation;

        // Take the shorter way around the circle
        if (Math.abs(rotation - targetRotation) <= 180) {
            endRotation = targetRotation;
        } else if (rotation > targetRotation) {
            // For example, going from 270 to 0 has a gap of 270, so the animation ends at 360 and
            // turns +90 instead of -270.
            endRotation = targetRotation + 360;
        } else {
            // For example, going from 0 to 270 ends at -90, a 90-degree turn backwards.
            endRotation = targetRotation - 360;
        }

        // No animation starts when the view already sits exactly at the target angle.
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

        // Sets the rotation directly, without animation, so the view starts at the current screen
        // rotation.
        this.setRotation(OrientationSensor.getScreenOrientation().getRotation());

        // The layout editor skips the sensor subscription, as the isInEditMode check shows.
        if (!isInEditMode()) {
            OrientationSensor.getInstance().addListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Only a subscription made on attach is removed, since both use the same edit-mode check.
        if (!isInEditMode()) {
            OrientationSensor.getInstance().removeListener(this);
        }
    }

}
