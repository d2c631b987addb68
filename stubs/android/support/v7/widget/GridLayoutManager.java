/*
 * Stand-in for the support library's GridLayoutManager: rows laid out in spanCount columns by a
 * framework GridView. The constructor calls the overridable setSpanCount, as subclasses expect.
 */
package android.support.v7.widget;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.GridView;

public class GridLayoutManager extends LinearLayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        if (spanCount < 1) {
            throw new IllegalArgumentException("Span count must be at least 1, was " + spanCount);
        }
        this.spanCount = spanCount;
        if (list instanceof GridView) {
            ((GridView) list).setNumColumns(spanCount);
        }
    }

    @Override
    AbsListView createList(Context context) {
        GridView grid = new GridView(context);
        grid.setNumColumns(spanCount);
        return grid;
    }
}
