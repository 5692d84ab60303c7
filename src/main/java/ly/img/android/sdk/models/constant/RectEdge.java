package ly.img.android.sdk.models.constant;

/**
 * The four corners of a rect, in clockwise order starting at the top left.
 */
public enum RectEdge {
    /**
     * The switches below end in a default arm that stands for BOTTOM_LEFT, so a new constant would
     * silently take BOTTOM_LEFT's result.
     */
    TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT;

    /**
     * @return the corner diagonally across the rect, e.g. BOTTOM_RIGHT for TOP_LEFT
     */
    public RectEdge getOpposite() {
        // The opposite corner is the horizontal neighbor of the vertical neighbor: TOP_LEFT to
        // BOTTOM_LEFT to BOTTOM_RIGHT.
        switch (this) {
            case TOP_LEFT:
                return BOTTOM_RIGHT;
            case TOP_RIGHT:
                return BOTTOM_LEFT;
            case BOTTOM_RIGHT:
                return TOP_LEFT;
            default:
                return TOP_RIGHT;
        }
    }

    /**
     * @return the corner on the same horizontal side, e.g. TOP_RIGHT for TOP_LEFT
     */
    public RectEdge getHorizontalNeighbor() {
        switch (this) {
            case TOP_LEFT:
                return TOP_RIGHT;
            case TOP_RIGHT:
                return TOP_LEFT;
            case BOTTOM_RIGHT:
                return BOTTOM_LEFT;
            default:
                return BOTTOM_RIGHT;
        }
    }

    /**
     * @return the corner on the same vertical side, e.g. BOTTOM_LEFT for TOP_LEFT
     */
    public RectEdge getVerticalNeighbor() {
        switch (this) {
            case TOP_LEFT:
                return BOTTOM_LEFT;
            case TOP_RIGHT:
                return BOTTOM_RIGHT;
            case BOTTOM_RIGHT:
                return TOP_RIGHT;
            default:
                return TOP_LEFT;
        }
    }
}
