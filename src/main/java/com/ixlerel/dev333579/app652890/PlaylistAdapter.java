/*
 * Feeds a RecyclerView from a Playlist. The item count and row data come from the playlist, and
 * each row is inflated from the layout id given at construction. Binding fills in the title and
 * description and shows the state mark only on the current track. Each ViewHolder wires its row
 * once and passes taps and context-menu creation to the two listeners, with the row's adapter
 * position. setPlaylist swaps the data and redraws every row; a null playlist shows an empty list.
 */
package com.ixlerel.dev333579.app652890;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists a playlist's tracks in the row layout a screen names: title, description and, on the
 * current track, a mark for the player's state. A tap and a long press go to the screen's
 * listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null: getItemCount then reports 0, so RecyclerView binds no rows and onBindViewHolder
     * never reads it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the whole list, and with it the current track, may differ.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent still supplies
        // the row's layout parameters.
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        AudioService.PlaybackState state = playlist.playerState;
        // Example: if the row is current and the state is Paused, it shows the pause icon; if it
        // is current in any state but Stopped, the play icon; if Stopped or not current, the mark
        // is hidden.
        if (playlist.isCurrent(position) && state != AudioService.PlaybackState.Stopped) {
            holder.mark.setImageResource(state == AudioService.PlaybackState.Paused
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            holder.mark.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps every row's layout the same. Both branches set
            // visibility because a recycled holder may still show a mark from an earlier row.
            holder.mark.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Not static, so it reaches the adapter's listeners. The row layout must contain views with
     * the ids title, description and mark.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView mark;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            mark = (ImageView) row.findViewById(R.id.mark);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position at tap time, so it follows inserts and
            // moves made since binding.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
