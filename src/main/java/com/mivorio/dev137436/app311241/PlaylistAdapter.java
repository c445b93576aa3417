/*
 * RecyclerView adapter that shows the items of a Playlist, one row per item, using a fixed row
 * layout. onBindViewHolder fills each row's title, description and play marker from the AudioItem
 * at that position. The current item gets an icon that follows the playlist's playback state. Row
 * clicks and context-menu creation are passed to the two listeners given to the constructor,
 * together with the row's position. setPlaylist replaces the data and rebinds every row; a null
 * playlist shows an empty list.
 */
package com.mivorio.dev137436.app311241;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public final class PlaylistAdapter extends RecyclerView.Adapter {
    private Playlist playlist;
    private final int layoutId;
    private LayoutInflater inflater;
    private ItemClickListener clickListener;
    private ContextMenuListener contextMenuListener;
    private String trackLabel;
    /**
     * When true, descriptions are parsed as HTML and shown as plain text. Otherwise they are shown
     * as written.
     */
    private boolean useHtml;

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener, Playlist list) {
        inflater = LayoutInflater.from(context);
        this.playlist = list;
        this.layoutId = R.layout.audio_list_row_radio64555;
        // Format string for untitled items. It is filled with the one-based track number.
        this.trackLabel = context.getResources().getString(R.string.track_n);

        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
    }

    public interface ContextMenuListener {
        void showContextMenu(ContextMenu menu, int position);
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist newList) {
        this.playlist = newList;
        notifyDataSetChanged();
    }

    public final class ItemViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        TextView titleView = null;
        TextView descriptionView = null;
        ImageView playMarker = null;

        public ItemViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);

            titleView = (TextView)itemView.findViewById(R.id.title);
            descriptionView = (TextView)itemView.findViewById(R.id.description);
            playMarker = (ImageView)itemView.findViewById(R.id.play_marker);
        }

        @Override
        public void onClick(View v) {
            // The position is read when the click happens, so it follows the row's current place
            // in the adapter, not the place it had when bound.
            final int pos = getAdapterPosition();
            clickListener.onItemClick(pos);
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            int pos = getAdapterPosition();
            contextMenuListener.showContextMenu(contextMenu, pos);
        }
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    /**
     * Ids are positions, so an item's id changes when items are added or removed before it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ItemViewHolder holder = (ItemViewHolder)viewHolder;
        if (playlist == null || holder == null)
            return;

        final AudioItem item = playlist.getItem(position);
        // A null item still overwrites both texts. Without this, a recycled row would keep the
        // previous item's text.
        if (item == null) {
            if (holder.titleView != null) {
                holder.titleView.setText("Error: item " + position + " is null");
            }
            if (holder.descriptionView != null) {
                holder.descriptionView.setText("");
            }
            return;
        }

        // Each view is null-checked, so row layouts that lack one of the ids still bind.
        if (holder.titleView != null) {
            final String title = item.title;

            if (title != null && title.length() > 0) {
                holder.titleView.setText(title);
            }
            else {
                // With several items, an untitled one gets a numbered label: position 2 becomes
                // "Track 3" under the fallback format. A single untitled item gets the one default
                // title instead.
                if (getItemCount() > 1) {
                    holder.titleView.setText(String.format(trackLabel != null
                                    ? trackLabel : "Track %d", position + 1));
                }
                else {
                    holder.titleView.setText(R.string.single_track_default_title);
                }
            }
        }

        if (holder.descriptionView != null) {
            if (useHtml) {
                if (item.description != null && item.description.length() > 0) {
                    // fromHtml followed by toString removes tags and entities and keeps only the
                    // text.
                    holder.descriptionView.setText(Html.fromHtml(item.description).toString());
                    holder.descriptionView.setVisibility(View.VISIBLE);
                }
                else {
                    holder.descriptionView.setText("");
                    // GONE removes the space an empty description would take, so rows with only a
                    // title are shorter.
                    holder.descriptionView.setVisibility(View.GONE);
                }
            }
            else {
                if (item.description != null && item.description.length() > 0) {
                    holder.descriptionView.setText(item.description);
                    holder.descriptionView.setVisibility(View.VISIBLE);
                }
                else {
                    holder.descriptionView.setText("");
                    holder.descriptionView.setVisibility(View.GONE);
                }
            }
        }
        if (holder.playMarker != null) {
            // States other than Stopped and Paused show the play icon. Other rows use INVISIBLE,
            // which keeps the marker's space so titles stay lined up across rows.
            if (playlist.isCurrent(position)) {
                if (playlist.state == AudioService.PlaybackState.Stopped)
                    holder.playMarker.setImageResource(R.drawable.ic_stop_black_24dp);
                else if (playlist.state == AudioService.PlaybackState.Paused)
                    holder.playMarker.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                else
                    holder.playMarker.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
                holder.playMarker.setVisibility(View.VISIBLE);
            } else {
                holder.playMarker.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating against the parent without attaching gives the row the parent's layout params,
        // and RecyclerView attaches the row itself.
        View row = inflater.inflate(layoutId, parent, false);
        return new ItemViewHolder(row);
    }
}
