package ly.img.android.sdk.models.chunk;

import android.animation.TypeEvaluator;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import java.math.BigDecimal;

/**
 * A matrix made of scale, rotation, horizontal flip and translation. The flip is taken to act
 * after the rotation, as in the transform stage: a flipped matrix reads as rotate, then mirror.
 */
public class Transformation extends Matrix {

    /**
     * Animates between two transformations by their scale, rotation (the short way round) and
     * translation; the flip changes at the middle. Each call returns a new instance.
     */
    public static final TypeEvaluator<Transformation> EVALUATOR = new TypeEvaluator<Transformation>() {
        @Override
        public Transformation evaluate(float fraction, Transformation start, Transformation end) {
            float[] startValues = new float[9];
            float[] endValues = new float[9];
            start.getValues(startValues);
            end.getValues(endValues);

            float startRotation = start.getRotation();
            // Takes the shortest way round, in -180 to 180. Java's % keeps the sign, so 540 is
            // added before the second %. For 170 to -170: (-340 % 360 + 540) % 360 - 180 = 20, not
            // -340.
            float rotationDiff = ((end.getRotation() - startRotation) % 360f + 540f) % 360f - 180f;

            Transformation result = new Transformation();
            float scale = start.getScale() + (end.getScale() - start.getScale()) * fraction;
            // This follows the order of setTransform (scale, rotate, flip), so getRotation and
            // getScale read the result back the same way.
            result.postScale(scale, scale);
            result.postRotate(startRotation + rotationDiff * fraction);
            // A flip cannot be blended, so it switches at the midpoint.
            if ((fraction < 0.5f ? start : end).isFlipped()) {
                result.postScale(-1, 1);
            }
            result.postTranslate(
                    startValues[MTRANS_X] + (endValues[MTRANS_X] - startValues[MTRANS_X]) * fraction,
                    startValues[MTRANS_Y] + (endValues[MTRANS_Y] - startValues[MTRANS_Y]) * fraction
            );
            return result;
        }
    };

    public Transformation() {
        super();
    }

    /**
     * @param src the matrix to copy
     */
    public Transformation(Matrix src) {
        super(src);
    }

    /**
     * Sets the matrix that shows the point center of the image at pivot, zoomed by scale, rotated
     * by rotation degrees and, if flipHorizontal, mirrored.
     *
     * @param scale          zoom factor
     * @param rotation       rotation in degrees
     * @param flipHorizontal mirror horizontally after the rotation
     * @param center         {x, y} in the source coordinates
     * @param pivot          {x, y} in the target coordinates, where center lands
     */
    public void setTransform(float scale, float rotation, boolean flipHorizontal, float[] center, float[] pivot) {
        // The center is moved to the origin first, so scale and rotation turn about it. The flip
        // comes after the rotation, which getRotation relies on.
        setTranslate(-center[0], -center[1]);
        postScale(scale, scale);
        postRotate(rotation);
        if (flipHorizontal) {
            postScale(-1, 1);
        }
        postTranslate(pivot[0], pivot[1]);
    }

    /**
     * @return the rotation in degrees, -180 to 180, with a horizontal flip taken out.
     */
    public float getRotation() {
        float[] values = new float[9];
        getValues(values);
        // With the flip applied last, only the x column changes sign. For 30° flipped, MSCALE_X is
        // -s·cos30, and negating it gives back 30°.
        float scaleX = isFlipped() ? -values[MSCALE_X] : values[MSCALE_X];
        return (float) Math.toDegrees(Math.atan2(values[MSKEW_Y], scaleX));
    }

    /**
     * @return the zoom factor: the length a unit line along x gets.
     */
    public float getScale() {
        float[] values = new float[9];
        getValues(values);
        // This is the length of the first column, which rotation and flip leave unchanged. Scale 2
        // rotated 90° gives (0, 2), so the result is 2.
        return (float) Math.hypot(values[MSCALE_X], values[MSKEW_Y]);
    }

    /**
     * @return a new transformation that undoes this one. It is the identity when this one cannot
     * be inverted (zero scale).
     */
    public Transformation getInverted() {
        Transformation inverted = new Transformation();
        // The result of invert is not checked. A singular matrix leaves the fresh identity in
        // place.
        invert(inverted);
        return inverted;
    }

    /**
     * Same as {@link #getInverted()}.
     */
    public Transformation inverted() {
        return getInverted();
    }

    /**
     * @return a plain copy of this matrix.
     */
    public Matrix getMatrix() {
        return new Matrix(this);
    }

    /**
     * @param rect the rect to map
     * @return a new rect: the bounding box of the mapped rect.
     */
    public MultiRect getTransformedRect(Rect rect) {
        MultiRect mapped = new MultiRect(new RectF(rect));
        mapRect(mapped);
        return mapped;
    }

    /**
     * Fits target to rect: target takes the size of the bounding box of rect mapped by this matrix
     * and keeps its own center.
     *
     * @param target the rect to change
     * @param rect   the rect to map, left unchanged
     */
    public void fitRect(RectF target, MultiRect rect) {
        // The mapping is done on a copy, so rect stays unchanged.
        RectF mapped = new RectF(rect);
        mapRect(mapped);
        float centerX = target.centerX();
        float centerY = target.centerY();
        // For a target centered at (50, 50) and a mapped box of 20x10, the target becomes (40, 45,
        // 60, 55).
        target.set(
                centerX - mapped.width() / 2f,
                centerY - mapped.height() / 2f,
                centerX + mapped.width() / 2f,
                centerY + mapped.height() / 2f
        );
    }

    /**
     * Maps rect to the bounding box of its mapped corners. With an aspect ratio (width / height)
     * the box is then narrowed around its center to that ratio; null keeps the box.
     *
     * @param rect   the rect to map in place
     * @param aspect the width to height ratio of the result, or null
     */
    public void mapRectWithAspect(RectF rect, BigDecimal aspect) {
        mapRect(rect);
        // An aspect of zero or less, or an empty box, is left as mapped. This also keeps the
        // divisions below away from zero.
        if (aspect != null && aspect.signum() > 0 && rect.width() > 0 && rect.height() > 0) {
            float ratio = aspect.floatValue();
            float width = rect.width();
            float height = rect.height();
            // The box only ever shrinks, on one side. For 200x100 at ratio 1, it becomes 100x100.
            // For 300x300 at ratio 4/3, it becomes 300x225.
            if (width / height > ratio) {
                width = height * ratio;
            } else {
                height = width / ratio;
            }
            float centerX = rect.centerX();
            float centerY = rect.centerY();
            rect.set(centerX - width / 2f, centerY - height / 2f, centerX + width / 2f, centerY + height / 2f);
        }
    }

    /**
     * Maps rect with this matrix applied about center, and sets it to the bounding box.
     *
     * @param rect   the rect to map in place
     * @param center {x, y} the point that stays where it is
     */
    public void rotateRect(RectF rect, float[] center) {
        Matrix aroundCenter = new Matrix();
        // Moving center to the origin, applying this matrix and moving back makes center a fixed
        // point of the mapping.
        aroundCenter.setTranslate(-center[0], -center[1]);
        aroundCenter.postConcat(this);
        aroundCenter.postTranslate(center[0], center[1]);
        aroundCenter.mapRect(rect);
    }

    /**
     * Maps a rect in place.
     *
     * @param rect      the rect to map
     * @param keepShape true maps only the center and scales the sides by {@link #getScale()}, so
     *                  the rect keeps its shape and a rotation does not grow it; false sets it to
     *                  the bounding box of the mapped corners
     */
    public void mapRect(MultiRect rect, boolean keepShape) {
        if (keepShape) {
            float[] center = {rect.centerX(), rect.centerY()};
            mapPoints(center);
            // With rotation 45° and scale 1, a 100x50 rect stays 100x50. The bounding box would
            // grow to about 106x106.
            float scale = getScale();
            float halfWidth = rect.width() * scale / 2f;
            float halfHeight = rect.height() * scale / 2f;
            rect.set(center[0] - halfWidth, center[1] - halfHeight, center[0] + halfWidth, center[1] + halfHeight);
        } else {
            mapRect(rect);
        }
    }

    /**
     * @return true when the matrix mirrors (negative determinant).
     */
    private boolean isFlipped() {
        float[] values = new float[9];
        getValues(values);
        // A negative determinant means the matrix mirrors. Rotation and scale alone keep it
        // positive.
        return values[MSCALE_X] * values[MSCALE_Y] - values[MSKEW_X] * values[MSKEW_Y] < 0;
    }
}
