/*
 * Binds each playlist item to a row. The title falls back to a numbered or default name, and a
 * detail line joins the date, the duration and, when a cache lookup is set, the cache status and
 * the saved position. Setting a new playlist or lookup rebinds all rows. Clicks and context-menu
 * requests are passed on with the row's adapter position, and the current item gets a marker icon
 * that matches the playlist's playback state.
 */
package com.mivorio.dev137436.app311241;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

/**
 * Adapter for podcast episode rows: title, then a line with the relative date, the duration, the
 * download status and the resume position. A null cache lookup shows no cache state.
 */
public class EpisodeAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final AdapterListener listener;
    private final AdapterCallbacks callbacks;
    /**
     * Null means an empty list; getItemCount and the bind both allow it.
     */
    private Playlist playlist;
    private CacheLookup lookup;

    public interface AdapterListener {
        void onItemClick(int position);
    }

    public interface AdapterCallbacks {
        void showContextMenu(ContextMenu menu, int position);
    }

    public EpisodeAdapter(Context context, AdapterListener listener, AdapterCallbacks callbacks, Playlist playlist, CacheLookup lookup) {
        this.context = context;
        this.listener = listener;
        this.callbacks = callbacks;
        this.playlist = playlist;
        this.lookup = lookup;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheLookup(CacheLookup lookup) {
        this.lookup = lookup;
        notifyDataSetChanged();
    }

    /**
     * The position refers to the playlist as bound; the result is null when there is no playlist.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    final class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;
        final ImageView playMarker;

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
            titleView = (TextView)itemView.findViewById(R.id.title);
            descriptionView = (TextView)itemView.findViewById(R.id.description);
            playMarker = (ImageView)itemView.findViewById(R.id.play_marker);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, not stored at bind time, so it reflects moves
            // made since the bind.
            listener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            callbacks.showContextMenu(menu, getAdapterPosition());
        }
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.audio_list_row_radio64555, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder)viewHolder;
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        // A missing item clears both texts, so a recycled row shows no stale title or detail line.
        if (item == null) {
            holder.titleView.setText("");
            holder.descriptionView.setText("");
            return;
        }
        // Example: an untitled item at position 2 of a five-item list shows track_n with 3; the
        // same item alone in its list shows the single-track title.
        if (item.title != null && item.title.length() > 0)
            holder.titleView.setText(item.title);
        else if (getItemCount() > 1)
            holder.titleView.setText(context.getString(R.string.track_n, position + 1));
        else
            holder.titleView.setText(R.string.single_track_default_title);

        StringBuilder line = new StringBuilder();
        // The date is stored as text and parsed on each bind; text that cannot be parsed just
        // leaves the date out.
        Date date = item.date != null ? DateParser.parse(item.date) : null;
        if (date != null)
            append(line, DateParser.timeAgo(date, new Date()));
        if (item.duration > 0)
            append(line, TimeFormat.formatSeconds(item.duration));
        // The label is empty for statuses that have no label, and append skips it.
        if (lookup != null) {
            append(line, lookup.getEntry(item.uri).getLabel(context));
            int index = lookup.getIndex(item.uri);
            // The index is a position in milliseconds; zero means there is no saved position, so
            // nothing is shown.
            if (index > 0)
                append(line, TimeFormat.formatMillis(index));
        }
        holder.descriptionView.setText(line);
        // GONE collapses the line when no part was added, leaving only the title.
        holder.descriptionView.setVisibility(line.length() > 0 ? View.VISIBLE : View.GONE);

        // The playlist is non-null here, because a null playlist already returned at the item
        // check above.
        if (playlist.isCurrent(position)) {
            if (playlist.state == AudioService.PlaybackState.Stopped)
                holder.playMarker.setImageResource(R.drawable.ic_stop_black_24dp);
            else if (playlist.state == AudioService.PlaybackState.Paused)
                holder.playMarker.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
            else
                holder.playMarker.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
            holder.playMarker.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the marker's space, so rows line up whether or not they are current.
            holder.playMarker.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Joins parts with a middle dot, drops empty or null parts, and puts no separator before the
     * first part; for example, a date and a duration with no lookup give "date · duration".
     */
    private static void append(StringBuilder line, CharSequence part) {
        if (part == null || part.length() == 0)
            return;
        if (line.length() > 0)
            line.append(" \u00b7 ");
        line.append(part);
    }
}
