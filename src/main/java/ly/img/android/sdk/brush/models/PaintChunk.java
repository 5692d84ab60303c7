package ly.img.android.sdk.brush.models;

import java.util.Arrays;

/**
 * One stroke of a painting: the brush and the points it was drawn through. Points may be added on
 * one thread while another draws, so they are read as a copy.
 */
public class PaintChunk {
    private final Brush brush;
    /**
     * 64 floats hold 32 points. The capacity doubles when full, so the 33rd point grows it to 128.
     */
    private float[] points = new float[64];
    private int pointCoordCount = 0;

    PaintChunk(Brush brush) {
        this.brush = brush;
    }

    public Brush getBrush() {
        return brush;
    }

    /**
     * Synchronized with getPoints, so a copy never holds an x without its y.
     */
    synchronized void addPoint(float x, float y) {
        if (pointCoordCount + 2 > points.length) {
            points = Arrays.copyOf(points, points.length * 2);
        }
        points[pointCoordCount++] = x;
        points[pointCoordCount++] = y;
    }

    /**
     * @return a copy of the points as x, y pairs
     */
    public synchronized float[] getPoints() {
        return Arrays.copyOf(points, pointCoordCount);
    }
}
