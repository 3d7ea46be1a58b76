/*
 * Binds each track of a Playlist to an inflated row showing its title, with the current track in
 * bold and its row activated. The ViewHolder passes taps and context-menu creation to the two
 * listener interfaces, keyed by adapter position. With no playlist the list has zero rows, and
 * setPlaylist swaps the playlist and redraws every row.
 */
package com.rennono.CockatielSoundsOffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks a row each, the current track marked. A tap plays a row, a long press
 * opens its context menu; both go to the screen by position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    interface ItemClickListener {
        void onItemClick(int position);
    }

    interface ItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final LayoutInflater inflater;
    private Playlist playlist;

    PlaylistAdapter(ItemClickListener clickListener, Context context, ItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
    }

    Object getItem(int position) {
        // Returns null instead of failing when no playlist is set.
        return playlist != null ? playlist.getItem(position) : null;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ in size and in its current track.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Not attached here: RecyclerView adds the row itself, and parent only supplies its layout
        // params.
        return new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, which is 0 without a playlist, so
        // playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // Both states are set because rows are recycled; without the NORMAL branch a reused row
        // could stay bold or activated.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setActivated(current);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.item_title);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the tap happens rather than at bind time, so it follows
            // rows moved since binding.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }
}
