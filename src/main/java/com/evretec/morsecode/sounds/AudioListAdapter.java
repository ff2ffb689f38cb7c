/*
 * RecyclerView adapter that shows a Playlist as two-line rows with the current track highlighted.
 * Each row's holder turns a tap into OnTrackClickListener.onTrackSelected and builds the row's
 * context menu, then lets ContextMenuPopulator add more items. The playlist can be swapped at any
 * time through setPlaylist, which redraws every row.
 */
package com.evretec.morsecode.sounds;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, with the current track marked. A tap selects a
 * track; a long press opens the track's context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackSelected(int pos);
    }

    public interface ContextMenuPopulator {
        void populateContextMenu(ContextMenu menu, int pos);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final ContextMenuPopulator menuPopulator;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
            ContextMenuPopulator menuPopulator, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuPopulator = menuPopulator;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new list may differ in size and in its current track.
        notifyDataSetChanged();
    }

    /**
     * The track at pos, or null when there is none.
     */
    public Object getItem(int pos) {
        return playlist != null ? playlist.getItem(pos) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist the count is 0, so onBindViewHolder is never called and does not need
        // its own null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // The row shows the track's title and description; artist, album and year are not shown.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // A colour of 0 is transparent, which clears the highlight from a recycled row that was
        // once the current track.
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_track) : 0);
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(android.R.id.text1);
            description = itemView.findViewById(android.R.id.text2);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is passed on unchanged; it is RecyclerView.NO_POSITION (-1) when the
            // row has just been removed and the layout is not yet updated.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        /**
         * Each item's group is the number of the activity's handler for it and its id is the row,
         * as Audio366376.onContextItemSelected reads them. Download items are only for remote
         * tracks that are not live streams.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The row's position is read when the menu opens, so the menu reflects the list as it
            // is at the long press.
            int pos = getAdapterPosition();
            AudioItem item = playlist != null ? playlist.getItem(pos) : null;
            if (item == null) {
                return;
            }
            // Every item has order 0, so items appear in the order they are added here.
            menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            menu.add(14, pos, 0, R.string.audio_context_menu_play);
            menu.add(16, pos, 0, R.string.audio_context_menu_pause);
            menu.add(17, pos, 0, R.string.audio_context_menu_stop);
            menu.add(18, pos, 0, R.string.audio_context_menu_reset);
            // A plain remote track gets the four download items; live streams and asset or file
            // tracks do not.
            if (item.isRemote() && !item.type.isLiveStream()) {
                menu.add(11, pos, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, pos, 0, R.string.audio_context_menu_download);
                menu.add(13, pos, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, pos, 0, R.string.audio_context_menu_delete_download);
            }
            // The populator adds its items after the adapter's own, with the same row position.
            menuPopulator.populateContextMenu(menu, pos);
        }
    }
}
