/*
 * Stand-in for the support library's LinearLayoutManager: rows in one vertical column, shown by a
 * framework ListView without dividers.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    @Override
    AbsListView createList(Context context) {
        ListView listView = new ListView(context);
        listView.setDivider(null);
        return listView;
    }

    /** The first row whose whole height is on screen, or NO_POSITION (-1) if none is. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (list == null) {
            return RecyclerView.NO_POSITION;
        }
        int top = list.getPaddingTop();
        int bottom = list.getHeight() - list.getPaddingBottom();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /** Brings the row to the top; kept until the list and its adapter exist. */
    public void scrollToPosition(int position) {
        pendingPosition = position;
        applyPendingScroll();
    }
}
