/*
 * Stand-in for the support library's GridLayoutManager: a vertical LinearLayoutManager with
 * spanCount items to a row, each at the start of an equal share of the list's width.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {

    private final int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context, VERTICAL, false);
        // Accepts spanCount below 1; library throws.
        this.spanCount = spanCount;
    }

    @Override
    int spanCount() {
        return spanCount;
    }
}
