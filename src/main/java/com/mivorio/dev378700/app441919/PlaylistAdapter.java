/*
 * RecyclerView adapter over a Playlist that may be null, which shows zero rows. Each row is
 * inflated from the given layout, and taps and context-menu requests report the holder's position
 * at that moment to the listeners. Binding fills the title and description. For the cursor row
 * only, it activates the row and picks a marker text from playlist.playbackState.
 */
package com.mivorio.dev378700.app441919;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist in a screen's row layout: title, description and a marker on the current row
 * (playing or paused). A tap and a long press are handed to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * Returns Object, and null when there is no playlist or the position is out of range.
     */
    public Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    /** Shows another list in the same view, which keeps its scroll position. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since changes to the cursor and playback state are not tracked row by
        // row.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(rowLayoutResId, parent, false);
        // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {
        };
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so a recycled row reports its current
                // position. It is RecyclerView.NO_POSITION (-1) while an update is pending, and
                // the listener receives that value as is.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Same position rule as the click: the holder's adapter position when the menu
                // opens, possibly -1.
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // getItemCount reported playlist.size(), so position is in range here and item is
        // non-null.
        AudioItem item = playlist.getItem(position);
        View row = holder.itemView;
        ((TextView) row.findViewById(R.id.row_title)).setText(item.title);
        ((TextView) row.findViewById(R.id.row_description)).setText(item.description);
        TextView marker = (TextView) row.findViewById(R.id.row_marker);
        boolean current = playlist.isCurrentIndex(position);
        // Rows are recycled, so the activated state is set on every bind, clearing it on rows that
        // are no longer current.
        row.setActivated(current);
        // A recycled row may still carry a marker from its earlier position, so non-current rows
        // get an empty one.
        if (!current) {
            marker.setText("");
        } else if (playlist.playbackState == AudioService.State.PLAYING || playlist.playbackState == AudioService.State.PREPARING) {
            marker.setText(R.string.row_playing);
        } else if (playlist.playbackState == AudioService.State.PAUSED) {
            marker.setText(R.string.row_paused);
        } else {
            marker.setText(R.string.row_current);
        }
    }
}
