/*
 * Shows a Playlist in a RecyclerView, one TextView row per track, with the current track's row set
 * activated. The adapter reads the Playlist on every bind and keeps no copy, so after the playlist
 * changes, setPlaylist or a notify call must run before rows refresh. Each RowHolder registers
 * itself for clicks and context menus on its row. It forwards them, with the row's position at
 * that moment, to the two listeners given at construction.
 */
package com.rennono.RatSounds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** A row per track of the playlist; the current track's row is activated. */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    interface OnItemClickListener {
        void onItemClick(int position);
    }

    interface OnCreateContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnCreateContextMenuListener menuListener;
    private Playlist playlist;

    PlaylistAdapter(Context context, OnItemClickListener clickListener, OnCreateContextMenuListener menuListener,
            Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    /**
     * Replaces the whole data set. notifyDataSetChanged rebinds every visible row, so the
     * activated row is recomputed too.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when no playlist is set. Otherwise the result for any position comes from
     * Playlist.getItem.
     */
    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero with no playlist, so RecyclerView binds no rows then and onBindViewHolder only runs
        // while a playlist is set.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout's root must be a TextView, as the cast assumes. attachToRoot is false because
        // RecyclerView adds the view itself.
        return new RowHolder((TextView) LayoutInflater.from(context).inflate(R.layout.audio_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // Only reached when getItemCount is above zero, which needs a non-null playlist.
        holder.title.setActivated(playlist.isCurrentIndex(position));
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;

        RowHolder(TextView title) {
            super(title);
            this.title = title;
            title.setOnClickListener(this);
            title.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is read at click time, not at bind time, so it follows inserts
            // and moves. During a pending layout change it can be RecyclerView.NO_POSITION (-1),
            // and that value is passed on unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Same position rule as onClick: the listener gets the live adapter position, which
            // can be NO_POSITION.
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
