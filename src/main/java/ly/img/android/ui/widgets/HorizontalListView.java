package ly.img.android.ui.widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import ly.img.android.ui.viewholder.SpaceFillViewHolder;

/**
 * List that places its items side by side in one row, vertically centred, and scrolls
 * horizontally. When the items leave free width, the space fill items share it in proportion to
 * their own width.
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
        setLayoutManager(new RowLayout());
    }

    private static class RowLayout extends LayoutManager {

        @Override
        public int[] onMeasure(RecyclerView list, int widthMeasureSpec, int heightMeasureSpec) {
            int horizontalPadding = list.getPaddingLeft() + list.getPaddingRight();
            int verticalPadding = list.getPaddingTop() + list.getPaddingBottom();
            int availableHeight = availableSize(heightMeasureSpec, verticalPadding);

            int width = 0;
            int height = 0;
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                LayoutParams lp = child.getLayoutParams();
                child.measure(childMeasureSpec(-1, lp.width >= 0 ? lp.width : LayoutParams.WRAP_CONTENT),
                        childMeasureSpec(availableHeight, lp.height));
                width += child.getMeasuredWidth();
                height = Math.max(height, child.getMeasuredHeight());
            }
            return new int[]{width + horizontalPadding, height + verticalPadding};
        }

        @Override
        public void onLayout(RecyclerView list, int width, int height) {
            int innerHeight = height - list.getPaddingTop() - list.getPaddingBottom();

            int itemsWidth = 0;
            int fillWidth = 0;
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                itemsWidth += child.getMeasuredWidth();
                if (isSpaceFill(list, child)) {
                    fillWidth += Math.max(1, child.getMeasuredWidth());
                }
            }

            int freeWidth = width - list.getPaddingLeft() - list.getPaddingRight() - itemsWidth;
            int left = list.getPaddingLeft();
            int fillSeen = 0;
            int freeGiven = 0;
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                int childWidth = child.getMeasuredWidth();
                if (freeWidth > 0 && fillWidth > 0 && isSpaceFill(list, child)) {
                    // Shares are cut from the running total, so they add up to the free width.
                    fillSeen += Math.max(1, childWidth);
                    int share = (int) ((long) freeWidth * fillSeen / fillWidth) - freeGiven;
                    freeGiven += share;
                    childWidth += share;
                    child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(), MeasureSpec.EXACTLY));
                }
                int top = list.getPaddingTop() + (innerHeight - child.getMeasuredHeight()) / 2;
                child.layout(left, top, left + childWidth, top + child.getMeasuredHeight());
                left += childWidth;
            }
        }

        private static boolean isSpaceFill(RecyclerView list, View child) {
            return list.getChildViewHolder(child) instanceof SpaceFillViewHolder;
        }

        @Override
        public boolean canScrollHorizontally() {
            return true;
        }
    }
}
