/*
 * Binds a Playlist's tracks to RecyclerView rows and sends row taps and long presses to two
 * listeners as adapter positions. The row count and each row's content are read from the playlist
 * field, which setPlaylist can replace. Each RowHolder looks up its views once and registers
 * itself on its row, so both listeners are reached from every row the adapter creates.
 */
package com.Pelbero.sansinternet;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows: title and description, with the current track marked. A
 * tap reports the row to the click listener, a long press opens the row's context menu through
 * the menu listener.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    interface OnItemClickListener {
        void onItemClicked(int position);
    }

    interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener menuListener;
    /**
     * Layout inflated for each row; it must hold views with ids row_title, row_description and
     * row_icon, which RowHolder looks up and onBindViewHolder uses without a null check.
     */
    private final int rowLayoutRes;
    /**
     * May be null, which shows an empty list.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** The track at a position, or null without a playlist or for a position out of range. */
    @Override
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the count, the tracks and the current mark may all differ with
        // the new playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getCount() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        if (item == null)
            return;

        // A null or empty title falls back to the uri; for example, an untagged file shows its
        // uri.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(hasDescription ? item.description : "");
        // GONE rather than empty text, so a row without a description takes no space for it.
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

        // The current track's title is bold and its icon shows the player's state.
        boolean current = playlist.isCurrentIndex(position);
        // playlist is non-null here, because getItem returned a track, and it does so only when
        // there is a playlist.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.icon.setImageResource(current ? stateIcon(playlist.playerState) : R.drawable.ic_track);
    }

    /**
     * Preparing shows the play icon like Playing; any other state gives the plain track icon, so
     * the current track then differs from other rows only by its bold title.
     */
    private static int stateIcon(AudioService.State state) {
        switch (state) {
            case Playing:
            case Preparing:
                return R.drawable.ic_play;
            case Paused:
                return R.drawable.ic_pause;
            default:
                return R.drawable.ic_track;
        }
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView icon;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            icon = (ImageView) row.findViewById(R.id.row_icon);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row's position is
            // unknown after a data change, and that value goes to the listener unchanged.
            clickListener.onItemClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
