/*
 * Stand-in for the support library's RecyclerView: a small working list view. At the layout pass
 * after a data change it creates and binds one holder per adapter item, keeps unused holders for
 * reuse by view type, lets its LayoutManager place the item views (without one, like the library,
 * it shows nothing) and scrolls by drag and fling along the axis the layout allows.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {

    private final ArrayList<ViewHolder> holders = new ArrayList<>();
    private final ArrayList<ViewHolder> scrapHolders = new ArrayList<>();
    private final OverScroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    private Adapter adapter;
    private LayoutManager layoutManager;
    private VelocityTracker velocityTracker;
    private int contentWidth;
    private int contentHeight;
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    private boolean dragging;
    private boolean itemsDirty;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        scroller = new OverScroller(context);
    }

    /**
     * Shows the items of the adapter, replacing those of the previous one, and scrolls back to the
     * start.
     */
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.observers.remove(this);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.observers.add(this);
        }
        scrapHolders.clear();
        holders.clear();
        removeAllViews();
        scroller.forceFinished(true);
        scrollTo(0, 0);
        rebuildItems();
    }

    /**
     * Sets how the item views are placed; without a LayoutManager the list shows no items.
     */
    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        requestLayout();
    }

    /**
     * @return the holder of a child of this list, or null for any other view.
     */
    public ViewHolder getChildViewHolder(View child) {
        int index = indexOfChild(child);
        return index >= 0 && index < holders.size() ? holders.get(index) : null;
    }

    /**
     * The view added to the list for a holder: an adapter may host its item view inside wrapper
     * views, then the outermost wrapper is the list's child.
     */
    private static View rootViewOf(ViewHolder holder) {
        View view = holder.itemView;
        ViewParent parent = view.getParent();
        while (parent instanceof View && !(parent instanceof RecyclerView)) {
            view = (View) parent;
            parent = view.getParent();
        }
        return view;
    }

    private ViewHolder obtainHolder(int viewType) {
        for (int i = 0; i < scrapHolders.size(); i++) {
            if (scrapHolders.get(i).itemViewType == viewType) {
                return scrapHolders.remove(i);
            }
        }
        @SuppressWarnings("unchecked")
        ViewHolder holder = adapter.onCreateViewHolder(this, viewType);
        holder.itemViewType = viewType;
        return holder;
    }

    /**
     * Rebinds every item at the next layout pass, as the real list does.
     */
    private void rebuildItems() {
        itemsDirty = true;
        requestLayout();
        invalidate();
    }

    /**
     * Binds every item; holders of the old items are reused for items of the same view type.
     */
    @SuppressWarnings("unchecked")
    private void bindItems() {
        itemsDirty = false;
        scrapHolders.addAll(holders);
        holders.clear();
        removeAllViews();

        if (adapter != null) {
            int count = adapter.getItemCount();
            for (int position = 0; position < count; position++) {
                ViewHolder holder = obtainHolder(adapter.getItemViewType(position));
                adapter.onBindViewHolder(holder, position);
                holders.add(holder);
                addView(rootViewOf(holder));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void rebindItem(int position) {
        if (itemsDirty || adapter == null || position < 0 || position >= holders.size() || position >= adapter.getItemCount()) {
            rebuildItems();
            return;
        }

        ViewHolder holder = holders.get(position);
        int viewType = adapter.getItemViewType(position);
        if (holder.itemViewType != viewType) {
            removeViewAt(position);
            scrapHolders.add(holder);
            holder = obtainHolder(viewType);
            holders.set(position, holder);
            addView(rootViewOf(holder), position);
        }
        adapter.onBindViewHolder(holder, position);

        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (layoutManager == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        if (itemsDirty) {
            bindItems();
        }
        int[] size = layoutManager.measure(this, widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(resolveSize(Math.max(size[0], getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(size[1], getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (layoutManager == null) {
            return;
        }
        layoutManager.layout(this, r - l, b - t);

        contentWidth = 0;
        contentHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            contentWidth = Math.max(contentWidth, child.getRight());
            contentHeight = Math.max(contentHeight, child.getBottom());
        }
        contentWidth += getPaddingRight();
        contentHeight += getPaddingBottom();

        // Content that got smaller keeps no empty space scrolled into view.
        scrollTo(clampScrollX(getScrollX()), clampScrollY(getScrollY()));
    }

    private int maxScrollX() {
        return layoutManager != null && layoutManager.canScrollHorizontally() ? Math.max(0, contentWidth - getWidth()) : 0;
    }

    private int maxScrollY() {
        return layoutManager != null && layoutManager.canScrollVertically() ? Math.max(0, contentHeight - getHeight()) : 0;
    }

    private int clampScrollX(int x) {
        return Math.max(0, Math.min(x, maxScrollX()));
    }

    private int clampScrollY(int y) {
        return Math.max(0, Math.min(y, maxScrollY()));
    }

    private boolean isScrollable() {
        return maxScrollX() > 0 || maxScrollY() > 0;
    }

    /**
     * @return true when the move from the touch down point is a drag along a scroll axis.
     */
    private boolean isDragMove(float x, float y) {
        return (maxScrollX() > 0 && Math.abs(x - downX) > touchSlop)
                || (maxScrollY() > 0 && Math.abs(y - downY) > touchSlop);
    }

    private void startDrag() {
        dragging = true;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    private void trackVelocity(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                releaseVelocityTracker();
                trackVelocity(event);
                // A touch during a fling stops it and belongs to the list.
                dragging = !scroller.isFinished();
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(event);
                if (!dragging && isDragMove(event.getX(), event.getY())) {
                    lastX = event.getX();
                    lastY = event.getY();
                    startDrag();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                releaseVelocityTracker();
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!isScrollable()) {
                    return false;
                }
                downX = lastX = x;
                downY = lastY = y;
                releaseVelocityTracker();
                trackVelocity(event);
                scroller.forceFinished(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(event);
                if (!dragging && isDragMove(x, y)) {
                    lastX = x;
                    lastY = y;
                    startDrag();
                }
                if (dragging) {
                    scrollTo(clampScrollX(getScrollX() + Math.round(lastX - x)),
                            clampScrollY(getScrollY() + Math.round(lastY - y)));
                    lastX = x;
                    lastY = y;
                }
                return true;
            case MotionEvent.ACTION_UP:
                trackVelocity(event);
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocityX = maxScrollX() > 0 ? Math.round(-velocityTracker.getXVelocity()) : 0;
                    int velocityY = maxScrollY() > 0 ? Math.round(-velocityTracker.getYVelocity()) : 0;
                    if (Math.abs(velocityX) > minFlingVelocity || Math.abs(velocityY) > minFlingVelocity) {
                        scroller.fling(getScrollX(), getScrollY(), velocityX, velocityY,
                                0, maxScrollX(), 0, maxScrollY());
                        postInvalidateOnAnimation();
                    }
                }
                dragging = false;
                releaseVelocityTracker();
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                releaseVelocityTracker();
                return true;
        }
        return dragging;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(clampScrollX(scroller.getCurrX()), clampScrollY(scroller.getCurrY()));
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return direction < 0 ? getScrollX() > 0 : getScrollX() < maxScrollX();
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return direction < 0 ? getScrollY() > 0 : getScrollY() < maxScrollY();
    }

    /**
     * Provides the item views of a list and binds the items to them.
     *
     * @param <VH> the holder type the adapter creates
     */
    public static abstract class Adapter<VH extends ViewHolder> {

        private final List<RecyclerView> observers = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /**
         * Holders are only reused for items of the same view type.
         */
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Rebinds all items of every list showing this adapter.
         */
        public final void notifyDataSetChanged() {
            for (RecyclerView list : new ArrayList<>(observers)) {
                list.rebuildItems();
            }
        }

        /**
         * Rebinds the item at the position in every list showing this adapter.
         */
        public final void notifyItemChanged(int position) {
            for (RecyclerView list : new ArrayList<>(observers)) {
                list.rebindItem(position);
            }
        }
    }

    /**
     * Holds the view of one item.
     */
    public static abstract class ViewHolder {

        public final View itemView;
        private int itemViewType;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }

    /**
     * Measures and places the children of a list: the library's LinearLayoutManager and
     * GridLayoutManager.
     */
    public static abstract class LayoutManager {

        /**
         * @return the size the measured children take, padding included, as {width, height}
         */
        abstract int[] measure(RecyclerView list, int widthMeasureSpec, int heightMeasureSpec);

        /**
         * Places the measured children; they may lie beyond the list, which scrolls to them.
         */
        abstract void layout(RecyclerView list, int width, int height);

        abstract boolean canScrollHorizontally();

        abstract boolean canScrollVertically();
    }
}
