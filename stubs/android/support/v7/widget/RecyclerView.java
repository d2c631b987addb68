/*
 * Stand-in for the support library's RecyclerView: a FrameLayout hosting a framework list that
 * really shows the adapter's rows. The layout manager picks the list (LinearLayoutManager: a
 * ListView; GridLayoutManager: a GridView with spanCount columns) and nothing shows until one is
 * set, as in the real class. The adapter's view holders are created and bound through a framework
 * BaseAdapter, so rows are recycled (per view type) and scroll as in a ListView.
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecyclerView extends FrameLayout {
    public static final int NO_POSITION = -1;

    private final Recycler recycler = new Recycler();
    private Adapter<?> adapter;
    private Rows rows;
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Nothing to do: the framework list is sized by its parent, never by its rows. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layout == layoutManager) {
            return;
        }
        if (layoutManager != null) {
            if (isAttachedToWindow()) {
                layoutManager.onDetachedFromWindow(this, recycler);
            }
            layoutManager.list.setAdapter(null);
            removeView(layoutManager.list);
            layoutManager.list = null;
        }
        layoutManager = layout;
        if (layout == null) {
            return;
        }
        // A layout manager still held by another RecyclerView is taken over without a check; the
        // support library throws IllegalArgumentException in that case.
        AbsListView list = layout.createList(getContext());
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setAdapter(rows);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        layout.list = list;
        if (isAttachedToWindow()) {
            layout.onAttachedToWindow(this);
        }
        layout.applyPendingScroll();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    @SuppressWarnings("rawtypes")
    public void setAdapter(Adapter adapter) {
        if (rows != null) {
            this.adapter.observers.remove(rows);
        }
        this.adapter = adapter;
        rows = adapter == null ? null : new Rows(adapter);
        if (rows != null) {
            this.adapter.observers.add(rows);
        }
        if (layoutManager != null) {
            layoutManager.list.setAdapter(rows);
            layoutManager.applyPendingScroll();
        }
    }

    /** Same as setAdapter here: the old rows are dropped either way. Accepts null. */
    @SuppressWarnings("rawtypes")
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        setAdapter(adapter);
    }

    @SuppressWarnings("rawtypes")
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layoutManager != null) {
            layoutManager.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layoutManager != null) {
            layoutManager.onDetachedFromWindow(this, recycler);
        }
    }

    /**
     * Like the real class, each layout pass reads the adapter's current item count, even when a
     * change was not announced with notifyDataSetChanged.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (rows != null && rows.count != rows.source.getItemCount()) {
            rows.refresh();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** Shows an Adapter through the framework list's BaseAdapter. */
    private final class Rows extends BaseAdapter {
        /** View types the framework list recycles separately; further types are not recycled. */
        private static final int TYPE_SLOTS = 8;

        final Adapter<ViewHolder> source;
        int count;
        private final List<Integer> types = new ArrayList<>();
        private final Map<View, ViewHolder> holders = new HashMap<>();

        @SuppressWarnings("unchecked")
        Rows(Adapter<?> source) {
            this.source = (Adapter<ViewHolder>) source;
            count = source.getItemCount();
        }

        /** Called by Adapter.notifyDataSetChanged: bound positions are stale until rebound. */
        void refresh() {
            for (ViewHolder holder : holders.values()) {
                holder.position = NO_POSITION;
            }
            count = source.getItemCount();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_SLOTS;
        }

        @Override
        public int getItemViewType(int position) {
            int slot = types.indexOf(source.getItemViewType(position));
            // The support library pools every view type; here a type first seen after eight others
            // gets IGNORE_ITEM_VIEW_TYPE and a newly created holder each time.
            if (slot < 0 && types.size() < TYPE_SLOTS) {
                types.add(source.getItemViewType(position));
                slot = types.size() - 1;
            }
            return slot < 0 ? IGNORE_ITEM_VIEW_TYPE : slot;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = source.getItemViewType(position);
            ViewHolder holder = convertView == null ? null : holders.get(convertView);
            if (holder == null || holder.viewType != viewType) {
                holder = source.onCreateViewHolder(RecyclerView.this, viewType);
                holder.viewType = viewType;
                holders.put(holder.itemView, holder);
            }
            holder.position = position;
            source.onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final List<Rows> observers = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /** Redraws every row shown. Call on the main thread. */
        public final void notifyDataSetChanged() {
            for (Rows rows : new ArrayList<>(observers)) {
                rows.refresh();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int viewType;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /** The row this holder was last bound to; NO_POSITION when unbound or after a change. */
        public final int getAdapterPosition() {
            return position;
        }
    }

    /** Only a parameter type here: the framework list recycles the rows itself. */
    public static final class Recycler {
        private Recycler() {
        }
    }

    /**
     * Base of the layout managers. Subclasses in this package choose the framework list
     * (createList); the public hooks are called when the RecyclerView attaches to or detaches from
     * the window.
     */
    public abstract static class LayoutManager {
        AbsListView list;
        int pendingPosition = NO_POSITION;

        abstract AbsListView createList(Context context);

        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }

        /** Scrolls to a position asked for before the list or its rows existed. */
        void applyPendingScroll() {
            if (pendingPosition != NO_POSITION && list != null && list.getAdapter() != null) {
                list.setSelection(pendingPosition);
                pendingPosition = NO_POSITION;
            }
        }
    }
}
