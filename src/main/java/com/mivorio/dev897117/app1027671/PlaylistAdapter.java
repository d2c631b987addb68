/*
 * Adapts a Playlist to a RecyclerView. Item count and row texts come straight from the playlist,
 * and the row at its current index is shown activated. Click and context-menu listeners are
 * attached once per holder and read the holder's adapter position when the event fires, so a
 * recycled row reports the row it shows now. setPlaylist swaps the data and redraws every row.
 * Changing the current index without setPlaylist or another notify call leaves the highlight on
 * the old row.
 */
package com.mivorio.dev897117.app1027671;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list of an audio page: one row per playlist item, the current track activated; a tap
 * plays the row, a long press opens the page's context menu for it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder>
{
    /** Told when a row is tapped. */
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    /** Fills the context menu of a long-pressed row. */
    public interface TrackClickListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final TrackClickListener trackClickListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           TrackClickListener trackClickListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.trackClickListener = trackClickListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The AudioItem at the position, or null when there is none. */
    public Object getItem(int position) {
        return (playlist != null && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
        final TrackHolder holder = new TrackHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition returns -1 (NO_POSITION) while a layout is pending or after
                // the row was removed, and the listener then receives -1.
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                trackClickListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // Needs a non-null playlist; when it is null getItemCount returns 0, so nothing is bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The flag is set both ways because holders are reused; otherwise a recycled row would
        // keep the previous row's highlight.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }

    static final class TrackHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;

        TrackHolder(View itemView) {
            super(itemView);
            // The row layout must contain TextViews with these ids; otherwise a field is null and
            // binding fails.
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
        }
    }
}
