/*
 * Grid layout manager that, when the theme turns on a column grid, replaces the requested span
 * count with the count whose column width comes closest to a theme-derived target. The requested
 * base count is kept in spanCount, and the computed count goes only to the superclass. The
 * attached RecyclerView is read through a weak reference that is set on attach and cleared on
 * detach. If the view has no width yet, a one-shot layout listener repeats the calculation after
 * layout.
 */
package com.mivorio.dev897117.app1027671;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Base count as requested through setSpanCount; internal calls use super.setSpanCount, so a
     * computed count never overwrites it.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef;

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The listener removes itself first so it fires once, then applies a count computed
            // from the base count.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    protected final int calculateSpanCount(int spanCount)
    {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            return spanCount;

        // Wait for layout and widths to be set and valid
        if (recyclerView.getWidth() == 0) {
            // Add a listener and then redo this method
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            // The base count is returned for now, and the listener applies the real count after
            // layout.
            vto.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
        }
        else
        {
            Context context = recyclerView.getContext();

            boolean isColumnGrid = ThemeUtils.usesColumnGrid(context);
            if (isColumnGrid)
            {
                int rvWidth = recyclerView.getWidth();

                // Example: theme width 900 and base 3 give a target of 300. With rvWidth 1440, 3
                // gives 480 (diff 180), 4 gives 360 (60), 5 gives 288 (12), and 6 gives 240 (60,
                // larger than 12, so the loop stops); the result is 5.
                int targetWidth = ThemeUtils.getColumnGridWidth(context) / spanCount;


                int previousDiff = Integer.MAX_VALUE;
                int bestSpanCount = spanCount;
                int bestDifference = Integer.MAX_VALUE;
                // Try up to 9 span counts, keeping the one whose column width is closest to the target
                for (int i = 0; i < 9; i++)
                {
                    int newSpanCount = spanCount + i;
                    int averageWidth = rvWidth / newSpanCount;
                    int diff = Math.abs(averageWidth - targetWidth);

                    // Average width falls as the count rises, so once the difference grows the
                    // columns have passed below the target and more counts only move further away.
                    if (diff < bestDifference) {
                        bestSpanCount = newSpanCount;
                        bestDifference = diff;
                    }
                    else if (diff > previousDiff) {
                        // No use going further
                        break;
                    }
                    previousDiff = diff;
                }
                return  bestSpanCount;
            }
            recyclerView.getWidth();
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The reference is set before the calculation so that it can see the new view.
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The base count is kept apart from the applied count, so each attach starts from the same base.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Clearing the reference lets the view be collected and makes calculateSpanCount return
        // the base count until the next attach.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        // The count is applied directly and recorded as the base, so the next attach recomputes
        // from it.
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
