/*
 * Stand-in for the support library's LinearLayoutManager: places the items of a RecyclerView one
 * after another in a row or a column from the padding's corner, and lets the list scroll along
 * it. Only the unreversed layout the project asks for is made.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final int orientation;

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        this.orientation = orientation;
    }

    /**
     * Items side by side across the orientation; the GridLayoutManager has more.
     */
    int spanCount() {
        return 1;
    }

    @Override
    int[] measure(RecyclerView list, int widthMeasureSpec, int heightMeasureSpec) {
        boolean vertical = orientation == VERTICAL;
        int crossSpec = vertical ? widthMeasureSpec : heightMeasureSpec;
        int crossPadding = vertical ? list.getPaddingLeft() + list.getPaddingRight() : list.getPaddingTop() + list.getPaddingBottom();
        int span = View.MeasureSpec.getMode(crossSpec) == View.MeasureSpec.UNSPECIFIED ? -1
                : Math.max(0, View.MeasureSpec.getSize(crossSpec) - crossPadding) / spanCount();

        int widest = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            int cross = childMeasureSpec(span, vertical ? lp.width : lp.height);
            int main = childMeasureSpec(-1, vertical ? lp.height : lp.width);
            child.measure(vertical ? cross : main, vertical ? main : cross);
            widest = Math.max(widest, vertical ? child.getMeasuredWidth() : child.getMeasuredHeight());
        }
        return place(list, span >= 0 ? span : widest, false);
    }

    /**
     * Fixed sizes are exact; match_parent fills the span and wrap_content may take up to it, or
     * anything where the span is unbounded (-1).
     */
    private static int childMeasureSpec(int span, int childDimension) {
        if (childDimension >= 0) {
            return View.MeasureSpec.makeMeasureSpec(childDimension, View.MeasureSpec.EXACTLY);
        }
        if (span < 0) {
            return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        return View.MeasureSpec.makeMeasureSpec(span, childDimension == ViewGroup.LayoutParams.MATCH_PARENT
                ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST);
    }

    @Override
    void layout(RecyclerView list, int width, int height) {
        int cross = orientation == VERTICAL ? width - list.getPaddingLeft() - list.getPaddingRight()
                : height - list.getPaddingTop() - list.getPaddingBottom();
        place(list, cross / spanCount(), true);
    }

    /**
     * Puts the children line after line along the orientation, spanCount to a line, each at the
     * start of its span; lays them out when layout is true.
     *
     * @return the size the children take, padding included, as {width, height}
     */
    private int[] place(RecyclerView list, int span, boolean layout) {
        boolean vertical = orientation == VERTICAL;
        int main = vertical ? list.getPaddingTop() : list.getPaddingLeft();
        int crossStart = vertical ? list.getPaddingLeft() : list.getPaddingTop();
        int crossEnd = crossStart;
        for (int first = 0; first < list.getChildCount(); first += spanCount()) {
            int lineSize = 0;
            for (int i = first; i < Math.min(first + spanCount(), list.getChildCount()); i++) {
                View child = list.getChildAt(i);
                int width = child.getMeasuredWidth();
                int height = child.getMeasuredHeight();
                int cross = crossStart + (i - first) * span;
                if (layout && vertical) {
                    child.layout(cross, main, cross + width, main + height);
                } else if (layout) {
                    child.layout(main, cross, main + width, cross + height);
                }
                crossEnd = Math.max(crossEnd, cross + (vertical ? width : height));
                lineSize = Math.max(lineSize, vertical ? height : width);
            }
            main += lineSize;
        }
        crossEnd += vertical ? list.getPaddingRight() : list.getPaddingBottom();
        main += vertical ? list.getPaddingBottom() : list.getPaddingRight();
        return vertical ? new int[]{crossEnd, main} : new int[]{main, crossEnd};
    }

    @Override
    boolean canScrollHorizontally() {
        return orientation == HORIZONTAL;
    }

    @Override
    boolean canScrollVertically() {
        return orientation == VERTICAL;
    }
}
