package ly.img.android.sdk.models.chunk;

import android.graphics.Rect;
import android.graphics.RectF;

import java.math.BigDecimal;
import java.math.MathContext;

import ly.img.android.sdk.models.constant.RectEdge;

/**
 * A RectF that can hold a fixed aspect ratio (width / height) and a minimum side length. Both are
 * honoured when a corner is set, the size is scaled or the rect is limited to bounds.
 */
public class MultiRect extends RectF {
    private BigDecimal fixedAspectRatio = null;
    private float minSize = 0;

    /**
     * @param rect the rect to copy; a MultiRect also hands on its aspect ratio and minimum size.
     */
    public MultiRect(RectF rect) {
        super(rect);
        if (rect instanceof MultiRect) {
            // BigDecimal is immutable, so both rects can share the ratio object.
            fixedAspectRatio = ((MultiRect) rect).fixedAspectRatio;
            minSize = ((MultiRect) rect).minSize;
        }
    }

    private MultiRect(float left, float top, float right, float bottom) {
        super(left, top, right, bottom);
    }

    /**
     * @return a rect of the aspect of width and height, as large as fits into the box from 0,0 to
     * boxWidth,boxHeight, centered in it.
     */
    public static MultiRect createFitRect(float width, float height, float boxWidth, float boxHeight) {
        // Example: 400 x 300 in a 200 x 200 box scales by 0.5 to 200 x 150, at left 0 and top 25.
        float scale = Math.min(boxWidth / width, boxHeight / height);
        float fitWidth = width * scale;
        float fitHeight = height * scale;
        float left = (boxWidth - fitWidth) / 2f;
        float top = (boxHeight - fitHeight) / 2f;
        return new MultiRect(left, top, left + fitWidth, top + fitHeight);
    }

    /**
     * @return a new Rect with each side rounded to the nearest integer.
     */
    public Rect getRounded() {
        Rect rect = new Rect();
        round(rect);
        return rect;
    }

    /**
     * @return a new Rect rounded outwards, so it covers every touched pixel.
     */
    public Rect getRoundedOut() {
        Rect rect = new Rect();
        roundOut(rect);
        return rect;
    }

    /**
     * @return a new {x, y} array with the position of the corner.
     */
    public float[] getCorner(RectEdge edge) {
        return new float[]{isLeft(edge) ? left : right, isTop(edge) ? top : bottom};
    }

    /**
     * Moves one corner to the point while the opposite corner stays. The new size honours the
     * fixed aspect ratio (the rect is narrowed to fit the point) and the minimum size.
     */
    public void setCorner(RectEdge edge, float[] point) {
        setCornerXY(edge, point[0], point[1]);
    }

    /**
     * Same as {@link #setCorner(RectEdge, float[])}.
     */
    public void setCornerXY(RectEdge edge, float x, float y) {
        // The corner opposite the moved one stays fixed.
        float oppositeX = isLeft(edge) ? right : left;
        float oppositeY = isTop(edge) ? bottom : top;
        // Dragging past the opposite corner gives a negative size. constrainSize raises it to 0
        // and then to the minimum size.
        float[] size = constrainSize(
                isLeft(edge) ? oppositeX - x : x - oppositeX,
                isTop(edge) ? oppositeY - y : y - oppositeY
        );
        // Example: for 0,0,100,100 with ratio 2, BOTTOM_RIGHT dragged to 150,50 gives size 150 x
        // 50. That is narrowed to 100 x 50, so the rect becomes 0,0,100,50.
        float newLeft = isLeft(edge) ? oppositeX - size[0] : oppositeX;
        float newTop = isTop(edge) ? oppositeY - size[1] : oppositeY;
        set(newLeft, newTop, newLeft + size[0], newTop + size[1]);
    }

    /**
     * Moves the whole rect, without changing its size, so that the corner lands on the point.
     */
    public void moveCornerTo(RectEdge edge, float[] point) {
        float[] corner = getCorner(edge);
        offset(point[0] - corner[0], point[1] - corner[1]);
    }

    /**
     * Fixes the aspect ratio; the rect is narrowed around its center to it at once. Null releases
     * it.
     *
     * @param aspectRatio width / height, or null
     */
    public void setFixedAspectRatio(BigDecimal aspectRatio) {
        // A zero or negative ratio counts as none.
        fixedAspectRatio = aspectRatio != null && aspectRatio.signum() > 0 ? aspectRatio : null;
        // An empty rect is left as it is. The ratio applies at the next resize.
        if (fixedAspectRatio != null && width() > 0 && height() > 0) {
            setSizeAroundCenter(constrainSize(width(), height()));
        }
    }

    /**
     * @return the fixed aspect ratio, null when none is set.
     */
    public BigDecimal getFixedAspectRatio() {
        return fixedAspectRatio;
    }

    /**
     * @return the current width / height, null when the rect has no height.
     */
    public BigDecimal getAspectRatio() {
        if (height() <= 0) {
            return null;
        }
        // DECIMAL64 keeps 16 digits, so 100 / 30 gives 3.333333333333333.
        return BigDecimal.valueOf(width()).divide(BigDecimal.valueOf(height()), MathContext.DECIMAL64);
    }

    /**
     * Sets the minimum length of both sides; a smaller rect grows around its center at once.
     */
    public void setMinSize(float minSize) {
        this.minSize = minSize;
        // A rect that is already large enough is not touched.
        if (width() < minSize || height() < minSize) {
            setSizeAroundCenter(constrainSize(width(), height()));
        }
    }

    /**
     * Scales width and height by the factor around the center, at least to the minimum size.
     */
    public void scaleSize(float factor) {
        // A negative factor gives a size of 0, which is then raised to the minimum.
        setSizeAroundCenter(constrainSize(width() * factor, height() * factor));
    }

    /**
     * Moves the rect, without changing its size, so that its center lands on x, y.
     */
    public void setCenter(float x, float y) {
        offset(x - centerX(), y - centerY());
    }

    /**
     * Brings the rect inside bounds. Without a fixed aspect ratio the rect is clipped to them.
     * With one it is shrunk evenly, about the kept corner when that lies inside bounds, else about
     * its center, and then moved inside.
     *
     * @param bounds the bounds to stay in
     * @param keep   the corner to keep steady, or null
     */
    public void limitTo(RectF bounds, RectEdge keep) {
        // Each side is clamped on its own. A rect wholly outside bounds collapses onto their edge
        // with no width or height.
        if (fixedAspectRatio == null) {
            set(
                    clamp(left, bounds.left, bounds.right),
                    clamp(top, bounds.top, bounds.bottom),
                    clamp(right, bounds.left, bounds.right),
                    clamp(bottom, bounds.top, bounds.bottom)
            );
            return;
        }

        float width = width();
        float height = height();
        float[] anchor = keep != null ? getCorner(keep) : null;
        // The kept corner counts only when it lies on or inside bounds.
        boolean anchorInside = anchor != null
                && anchor[0] >= bounds.left && anchor[0] <= bounds.right
                && anchor[1] >= bounds.top && anchor[1] <= bounds.bottom;

        float maxWidth = bounds.width();
        float maxHeight = bounds.height();
        if (anchorInside) {
            // Example: keeping TOP_LEFT at 50,50 in bounds 0,0,150,150 allows at most 100 x 100.
            maxWidth = isLeft(keep) ? bounds.right - anchor[0] : anchor[0] - bounds.left;
            maxHeight = isTop(keep) ? bounds.bottom - anchor[1] : anchor[1] - bounds.top;
        }

        float factor = 1f;
        // width > 0 keeps the division from dividing by zero.
        if (width > maxWidth && width > 0) {
            factor = maxWidth / width;
        }
        // Tested against height * factor, so the shrink already needed for the width counts. Only
        // a stronger shrink replaces it.
        if (height * factor > maxHeight && height > 0) {
            factor = maxHeight / height;
        }
        // Example: 200 x 100 in 150 x 150 bounds without an anchor gets factor 0.75, giving 150 x
        // 75.
        width *= factor;
        height *= factor;

        if (anchorInside) {
            float newLeft = isLeft(keep) ? anchor[0] : anchor[0] - width;
            float newTop = isTop(keep) ? anchor[1] : anchor[1] - height;
            set(newLeft, newTop, newLeft + width, newTop + height);
        } else {
            setSizeAroundCenter(new float[]{width, height});
        }

        // Move inside; the rect is no larger than bounds now.
        float dx = left < bounds.left ? bounds.left - left : (right > bounds.right ? bounds.right - right : 0);
        // As the rect fits, at most one side per axis is out, and one shift brings it back.
        float dy = top < bounds.top ? bounds.top - top : (bottom > bounds.bottom ? bounds.bottom - bottom : 0);
        offset(dx, dy);
    }

    /**
     * Same as {@link #limitTo(RectF, RectEdge)} with no corner to keep.
     */
    public void limitTo(RectF bounds) {
        limitTo(bounds, null);
    }

    /**
     * Multiplies every side by the factor.
     */
    public void scale(float factor) {
        // Scaling is about 0,0, so the rect moves too: 10,10,20,20 times 2 gives 20,20,40,40.
        left *= factor;
        top *= factor;
        right *= factor;
        bottom *= factor;
    }

    /**
     * Divides every side by the factor.
     *
     * @return this rect
     */
    public MultiRect scaleDown(int factor) {
        // A float divided by an int is float division: 0,0,400,300 divided by 4 gives 0,0,100,75.
        // Returns this so calls can be chained.
        left /= factor;
        top /= factor;
        right /= factor;
        bottom /= factor;
        return this;
    }

    /**
     * Sets the width, keeping the left side.
     */
    public void setWidth(float width) {
        // Neither the fixed aspect ratio nor the minimum size is applied here.
        right = left + width;
    }

    /**
     * Grows each side outwards by the margin.
     */
    public void addMargin(float margin) {
        // A negative margin shrinks the rect.
        inset(-margin, -margin);
    }

    private static boolean isLeft(RectEdge edge) {
        // Any other edge constant counts as right, and in isTop as bottom.
        return edge == RectEdge.TOP_LEFT || edge == RectEdge.BOTTOM_LEFT;
    }

    private static boolean isTop(RectEdge edge) {
        return edge == RectEdge.TOP_LEFT || edge == RectEdge.TOP_RIGHT;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * @return {width, height} narrowed to the fixed aspect ratio, then grown to the minimum size.
     */
    private float[] constrainSize(float width, float height) {
        width = Math.max(width, 0);
        height = Math.max(height, 0);
        if (fixedAspectRatio != null) {
            float ratio = fixedAspectRatio.floatValue();
            // The side that is too long is narrowed. With height 0 the else branch derives the
            // height from the width, so 100 x 0 at ratio 2 becomes 100 x 50.
            if (height > 0 && width / height > ratio) {
                width = height * ratio;
            } else {
                height = width / ratio;
            }
        }
        if (width < minSize || height < minSize) {
            if (fixedAspectRatio != null && width > 0 && height > 0) {
                // The larger factor brings both sides to the minimum: ratio 2, minimum 10 and 8 x
                // 4 grow by 2.5 to 20 x 10.
                float factor = Math.max(minSize / width, minSize / height);
                width *= factor;
                height *= factor;
            } else if (fixedAspectRatio != null) {
                // Nothing left to scale: start over from the minimum, in the fixed ratio.
                float ratio = fixedAspectRatio.floatValue();
                // Example: ratio 0.5 with minimum 10 gives 10 x 20.
                width = ratio >= 1 ? minSize * ratio : minSize;
                height = ratio >= 1 ? minSize : minSize / ratio;
            } else {
                // Without a ratio, each side is raised on its own.
                width = Math.max(width, minSize);
                height = Math.max(height, minSize);
            }
        }
        return new float[]{width, height};
    }

    private void setSizeAroundCenter(float[] size) {
        // The center is taken before set replaces the sides.
        float centerX = centerX();
        float centerY = centerY();
        set(centerX - size[0] / 2f, centerY - size[1] / 2f, centerX + size[0] / 2f, centerY + size[1] / 2f);
    }
}
