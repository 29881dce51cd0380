/*
 * Shows a Playlist in a RecyclerView, one inflated row per item. The adapter reads items and the
 * current index and playback state from the Playlist each time a row is bound. It does not copy
 * them, so after the playlist changes, setPlaylist or a notify call is needed before rows update.
 * Each RowHolder registers itself for clicks and context menus and forwards both to the screen's
 * listeners with its current adapter position.
 */
package com.cymelin.moksaib;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: title (or uri), description, and a play or pause mark on the current track.
 * A tap and the row's context menu are handed to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateRowContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Layout inflated for every row; it must contain row_title, row_subtitle and row_indicator,
     * which RowHolder looks up by id.
     */
    private final int rowLayoutRes;
    /**
     * May be null, in which case the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Replacing the playlist can change every row and the row count, so the whole list is
        // invalidated rather than single items.
        notifyDataSetChanged();
    }

    /**
     * Returns null when no playlist is set; otherwise the lookup is delegated to Playlist.getItem.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RowHolder row = (RowHolder) holder;
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // An empty or null title falls back to the item's uri, so a row never shows a blank title.
        row.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        boolean hasDescription = item.description != null && item.description.length() > 0;
        row.subtitle.setText(hasDescription ? item.description : "");
        // GONE removes the subtitle's space, so rows without a description collapse to the title
        // alone.
        row.subtitle.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        // Zero means no mark; only the current track gets a drawable, and only in the Playing,
        // Preparing or Paused state.
        int mark = 0;
        if (playlist.isCurrentIndex(position)) {
            switch (playlist.playbackState) {
                case Playing:
                case Preparing:
                    mark = R.drawable.ic_play_arrow_black_24dp;
                    break;
                case Paused:
                    mark = R.drawable.ic_pause_black_24dp;
                    break;
                default:
                    break;
            }
        }
        if (mark != 0) {
            row.indicator.setImageResource(mark);
            row.indicator.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the indicator's space, so titles stay aligned whether or not a row
            // carries a mark.
            row.indicator.setVisibility(View.INVISIBLE);
        }
    }

    private class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView subtitle;
        final ImageView indicator;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            subtitle = (TextView) itemView.findViewById(R.id.row_subtitle);
            indicator = (ImageView) itemView.findViewById(R.id.row_indicator);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION while a row is being removed, and
            // it is passed on unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The menu is built by the screen, which gets the row position for its item handlers.
            menuListener.onCreateRowContextMenu(menu, getAdapterPosition());
        }
    }
}
