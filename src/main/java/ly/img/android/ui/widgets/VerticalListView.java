package ly.img.android.ui.widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * List that stacks its items in one column, each as wide as its layout asks (match_parent items
 * fill the list width, others are centred), and scrolls vertically.
 */
public class VerticalListView extends RecyclerView {

    public VerticalListView(Context context) {
        this(context, null);
    }

    public VerticalListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutManager(new ColumnLayout());
    }

    private static class ColumnLayout extends LayoutManager {

        @Override
        public int[] onMeasure(RecyclerView list, int widthMeasureSpec, int heightMeasureSpec) {
            int horizontalPadding = list.getPaddingLeft() + list.getPaddingRight();
            int verticalPadding = list.getPaddingTop() + list.getPaddingBottom();
            int availableWidth = availableSize(widthMeasureSpec, horizontalPadding);

            int width = 0;
            int height = 0;
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                LayoutParams lp = child.getLayoutParams();
                child.measure(childMeasureSpec(availableWidth, lp.width),
                        childMeasureSpec(-1, lp.height >= 0 ? lp.height : LayoutParams.WRAP_CONTENT));
                width = Math.max(width, child.getMeasuredWidth());
                height += child.getMeasuredHeight();
            }
            return new int[]{width + horizontalPadding, height + verticalPadding};
        }

        @Override
        public void onLayout(RecyclerView list, int width, int height) {
            int innerWidth = width - list.getPaddingLeft() - list.getPaddingRight();

            int top = list.getPaddingTop();
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                int left = list.getPaddingLeft() + (innerWidth - child.getMeasuredWidth()) / 2;
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
                top += child.getMeasuredHeight();
            }
        }

        @Override
        public boolean canScrollVertically() {
            return true;
        }
    }
}
