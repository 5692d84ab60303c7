package ly.img.android.sdk.utils;

/**
 * Geometry helpers on lines given by two points, {x0, y0, x1, y1}.
 */
public class RectMatrixUtilities {

    /**
     * Returns the x where the line through the two points crosses the given y. A horizontal line
     * never crosses another y: the result is then infinite or NaN.
     *
     * @param line {x0, y0, x1, y1}
     * @param y    the y to meet
     * @return the x on the line at y
     */
    public static float getLineXAtY(float[] line, float y) {
        float x0 = line[0], y0 = line[1], x1 = line[2], y1 = line[3];
        // Example: line {0, 0, 10, 20} at y 5 gives 0 + 5 * 10 / 20 = 2.5.
        return x0 + (y - y0) * (x1 - x0) / (y1 - y0);
    }

    /**
     * Returns the y where the line through the two points crosses the given x. A vertical line
     * never crosses another x: the result is then infinite or NaN.
     *
     * @param line {x0, y0, x1, y1}
     * @param x    the x to meet
     * @return the y on the line at x
     */
    public static float getLineYAtX(float[] line, float x) {
        float x0 = line[0], y0 = line[1], x1 = line[2], y1 = line[3];
        // Example: line {0, 0, 10, 20} at x 5 gives 0 + 5 * 20 / 10 = 10. Two equal points give
        // NaN.
        return y0 + (x - x0) * (y1 - y0) / (x1 - x0);
    }
}
