package ly.img.android.ui.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Container that opens upwards: a handle bar above the content. The view keeps the height of the
 * handle plus the content; closing slides the content down out of its bottom edge and the handle
 * with it, so only the handle stays visible at the bottom and touches elsewhere pass through.
 * Opening and closing change no layout. Dragging the handle opens or closes it, a tap on the
 * handle toggles it; on release it settles open or closed.
 */
public class DraggableExpandView extends ViewGroup {

    private static final int HANDLE_HEIGHT_DP = 24;
    private static final int GRIP_WIDTH_DP = 32;
    private static final int GRIP_HEIGHT_DP = 4;
    /**
     * The duration of a full open or close; partial moves take their share of it.
     */
    private static final long FULL_ANIMATION_DURATION = 300;

    private final float density;
    private final int handleHeight;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final Paint handlePaint;
    private final Paint gripPaint;
    private final RectF gripRect = new RectF();

    /**
     * 0 = closed, 1 = open.
     */
    private float openFraction = 0f;
    private int contentHeight = 0;
    private int appliedOffset = 0;
    private ValueAnimator animator;
    private VelocityTracker velocityTracker;
    private float downY;
    private float dragStartFraction;
    private boolean dragging;

    public DraggableExpandView(Context context) {
        this(context, null);
    }

    public DraggableExpandView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DraggableExpandView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;
        // 24 dp, e.g. 72 px at density 3.
        handleHeight = Math.round(HANDLE_HEIGHT_DP * density);

        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();

        handlePaint = new Paint();
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setColor(0xCC000000);

        gripPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gripPaint.setStyle(Paint.Style.FILL);
        gripPaint.setColor(0x99FFFFFF);

        // ViewGroups skip onDraw by default, and the handle is drawn there.
        setWillNotDraw(false);
    }

    /**
     * Closes the view with an animation.
     */
    public void collapse() {
        animateTo(0f);
    }

    /**
     * Opens the view with an animation.
     */
    public void expand() {
        animateTo(1f);
    }

    private void animateTo(float target) {
        // Cancelled first, so two animations never drive openFraction together.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // Already at the target: no zero-length animation.
        if (openFraction == target) {
            return;
        }

        animator = ValueAnimator.ofFloat(openFraction, target);
        // E.g. from 0.6 to 0: 0.6 × 300 = 180 ms.
        animator.setDuration(Math.round(FULL_ANIMATION_DURATION * Math.abs(target - openFraction)));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOpenFraction((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void setOpenFraction(float fraction) {
        // Clamped, as a drag can overshoot either end.
        fraction = Math.max(0f, Math.min(1f, fraction));
        if (fraction != openFraction) {
            openFraction = fraction;
            applyOffset();
        }
    }

    /**
     * @return how far the handle and the content are moved down from their open place
     */
    private int closedOffset() {
        // E.g. content 400 px, open 0.25: round(400 × 0.75) = 300 px down.
        return Math.round(contentHeight * (1f - openFraction));
    }

    /**
     * Moves the content by its place, not its translation, which stays free for the panels'
     * animations.
     */
    private void applyOffset() {
        int offset = closedOffset();
        for (int i = 0; i < getChildCount(); i++) {
            // offsetTopAndBottom is relative, so only the change since the last applied offset is
            // moved.
            getChildAt(i).offsetTopAndBottom(offset - appliedOffset);
        }
        appliedOffset = offset;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        // The handle's height is counted like padding, so children measure in the space left below
        // it.
        int verticalPadding = getPaddingTop() + getPaddingBottom() + handleHeight;

        int contentWidth = 0;
        contentHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                LayoutParams lp = child.getLayoutParams();
                child.measure(getChildMeasureSpec(widthMeasureSpec, horizontalPadding, lp.width),
                        getChildMeasureSpec(heightMeasureSpec, verticalPadding, lp.height));
                contentWidth = Math.max(contentWidth, child.getMeasuredWidth());
                contentHeight = Math.max(contentHeight, child.getMeasuredHeight());
            }
        }

        int width = resolveSize(Math.max(contentWidth + horizontalPadding, getSuggestedMinimumWidth()), widthMeasureSpec);
        // Always the full open height; closing changes no size.
        int height = resolveSize(verticalPadding + contentHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The content is laid out open below the handle; the offset moves the part of it that is
        // closed past the bottom edge, where it is clipped away.
        int top = getPaddingTop() + handleHeight;
        // layout() has put the children back at their open place, so no offset is applied now.
        appliedOffset = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                int left = getPaddingLeft();
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
        }
        applyOffset();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The handle moves down with the content; when closed it sits just above the bottom
        // padding.
        float handleTop = getPaddingTop() + closedOffset();
        canvas.drawRect(0, handleTop, getWidth(), handleTop + handleHeight, handlePaint);

        float gripWidth = GRIP_WIDTH_DP * density;
        float gripHeight = GRIP_HEIGHT_DP * density;
        float centerY = handleTop + handleHeight / 2f;
        gripRect.set(getWidth() / 2f - gripWidth / 2f, centerY - gripHeight / 2f,
                getWidth() / 2f + gripWidth / 2f, centerY + gripHeight / 2f);
        canvas.drawRoundRect(gripRect, gripHeight / 2f, gripHeight / 2f, gripPaint);
    }

    /**
     * A half-open range, so a point on the handle's lower edge belongs to the content.
     */
    private boolean isOnHandle(float y) {
        float handleTop = getPaddingTop() + closedOffset();
        return y >= handleTop && y < handleTop + handleHeight;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touches beside the handle that the content does not take pass through.
                if (!isOnHandle(event.getY())) {
                    return false;
                }
                // Grabbing the handle stops a running animation where it is.
                if (animator != null) {
                    animator.cancel();
                    animator = null;
                }
                downY = event.getY();
                // The drag is measured from this fraction, so it can start half open.
                dragStartFraction = openFraction;
                dragging = false;
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                }
                // Positive when the finger moves up, which opens.
                float distance = downY - event.getY();
                if (!dragging && Math.abs(distance) > touchSlop) {
                    dragging = true;
                    // Past the slop it is a drag, and the parent may no longer take the gesture,
                    // e.g. to scroll.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging && contentHeight > 0) {
                    // Moving the full content height opens or closes completely: 200 px up on 400
                    // px content adds 0.5.
                    setOpenFraction(dragStartFraction + distance / contentHeight);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A release without moving past the slop counts as a tap.
                if (!dragging) {
                    // A tap on the handle toggles.
                    animateTo(dragStartFraction > 0.5f ? 0f : 1f);
                } else {
                    float velocity = 0;
                    if (velocityTracker != null) {
                        velocityTracker.addMovement(event);
                        // Pixels per second, the unit of minFlingVelocity.
                        velocityTracker.computeCurrentVelocity(1000);
                        velocity = velocityTracker.getYVelocity();
                    }
                    if (Math.abs(velocity) > minFlingVelocity) {
                        // Flinging upwards (negative velocity) opens.
                        animateTo(velocity < 0 ? 1f : 0f);
                    } else {
                        // A slow release settles at the nearer end; exactly half counts as open.
                        animateTo(openFraction >= 0.5f ? 1f : 0f);
                    }
                }
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture settles like a slow release.
                animateTo(openFraction >= 0.5f ? 1f : 0f);
                endTouch();
                return true;
        }
        return false;
    }

    private void endTouch() {
        dragging = false;
        if (velocityTracker != null) {
            // VelocityTrackers come from a pool; each obtain needs one recycle.
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Settles at the animation's end state, so no animator runs for a detached view.
        if (animator != null) {
            animator.end();
            animator = null;
        }
    }
}
