package ly.img.android.ui.widgets;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import ly.img.android.ui.viewholder.SpaceFillViewHolder;

/**
 * List that places its items side by side in one row and scrolls horizontally. When the items
 * leave free width, the space fill items share it in proportion to their own width.
 */
public class HorizontalListView extends RecyclerView {

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Items sit in one row, so the fill pass below only has to move children sideways.
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
    }

    /**
     * Widens the space fill items the layout manager has placed by their share of the free width
     * and moves the items after them along.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int freeWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int fillWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            freeWidth -= child.getWidth();
            if (isSpaceFill(child)) {
                // A zero-width fill item still weighs 1, so it also gets a share.
                fillWidth += Math.max(1, child.getWidth());
            }
        }
        // Nothing to share when the items already fill or overflow the row, or no fill item is
        // attached.
        if (freeWidth <= 0 || fillWidth == 0) {
            return;
        }

        int fillSeen = 0;
        int freeGiven = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int share = 0;
            if (isSpaceFill(child)) {
                // Shares are cut from the running total, so they add up to the free width.
                fillSeen += Math.max(1, child.getWidth());
                // The long cast keeps freeWidth * fillSeen in range. Free width 100, fill widths
                // 10 and 20: 100*10/30 = 33, then 100*30/30 - 33 = 67.
                share = (int) ((long) freeWidth * fillSeen / fillWidth) - freeGiven;
            }
            // Each child moves right by what earlier fills took; a fill item also widens by its
            // own share.
            child.layout(child.getLeft() + freeGiven, child.getTop(), child.getRight() + freeGiven + share, child.getBottom());
            freeGiven += share;
        }
    }

    private boolean isSpaceFill(View child) {
        return getChildViewHolder(child) instanceof SpaceFillViewHolder;
    }
}
