/*
 * Builds a RecyclerView whose layout manager is fixed at construction to a vertical
 * LinearLayoutManager.
 */
package ly.img.android.ui.widgets;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * List that stacks its items in one column and scrolls vertically.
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
        // Every constructor ends here, so views made in code and from XML get the same manager;
        // false keeps the items in top-to-bottom order.
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
    }
}
