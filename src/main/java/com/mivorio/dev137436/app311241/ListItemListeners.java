/*
 * Binds one list row per cursor row: the title, the description or else the summary as plain text,
 * a relative publish time, and a thumbnail sized from the configured ratio when media is on. The
 * cursor is shared, mutable state. swapCursor replaces it and redraws every row, and each bind or
 * click first moves the cursor to the wanted position before reading any column. Click handlers
 * look up the holder's position when tapped and pass the positioned cursor to the listeners.
 */
package com.mivorio.dev137436.app311241;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Date;

/**
 * The RSS list adapter: one {@code rss_list_row} per item of the cursor (title, summary, time ago,
 * thumbnail when media is supported); a row click and the share button report to the listeners.
 */
public class ListItemListeners extends RecyclerView.Adapter<ListItemListeners.RowHolder> {
    private final Context context;
    private final RecyclerListeners.ItemClickListener clickListener;
    private final RecyclerListeners.ShareListener shareListener;
    private final boolean mediaSupported;
    /** Thumbnail height / width, from the "W:H" ratio. */
    private final float aspectRatio;
    private Cursor cursor;

    public ListItemListeners(Context context, RecyclerListeners.ItemClickListener clickListener,
            RecyclerListeners.ShareListener shareListener, boolean mediaSupported, String aspectRatio) {
        this.context = context;
        this.clickListener = clickListener;
        this.shareListener = shareListener;
        this.mediaSupported = mediaSupported;
        // The ratio is height over width: the default 16:9 gives 9/16 = 0.5625, "4:3" gives 0.75,
        // and a missing or non-numeric value keeps the default.
        float ratio = 9F / 16F;
        String[] parts = aspectRatio != null ? aspectRatio.split(":") : new String[0];
        if (parts.length == 2) {
            try {
                ratio = Float.parseFloat(parts[1]) / Float.parseFloat(parts[0]);
            } catch (NumberFormatException e) {
                // keep 16:9
            }
        }
        this.aspectRatio = ratio;
    }

    /** Shows the rows of a new cursor; returns the old one (not closed). */
    public Cursor swapCursor(Cursor newCursor) {
        // Passing the cursor already shown is a no-op that returns null, so a caller that closes
        // the returned cursor never closes the one in use.
        if (newCursor == cursor)
            return null;
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return old;
    }

    @Override
    public int getItemCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(R.layout.rss_list_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time because a bound position can be stale after a
                // data change; NO_POSITION (-1) fails moveTo, so the tap is ignored.
                int position = holder.getAdapterPosition();
                if (clickListener != null && moveTo(position))
                    clickListener.onItemClick(cursor, position);
            }
        });
        holder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (shareListener != null && moveTo(position))
                    shareListener.shareItem(cursor, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // If the cursor cannot reach this row, the recycled holder keeps its previous content.
        if (!moveTo(position))
            return;
        holder.title.setText(text("title"));
        String summary = text("description");
        if (summary.equals(""))
            summary = text("summary");
        // Markup is flattened to plain text and trimmed before display.
        holder.description.setText(Html.fromHtml(summary).toString().trim());
        Date date = DateParser.parse(text("pubdate"));
        // An unparseable date clears the field instead of leaving a recycled row's old time.
        holder.date.setText(date != null ? DateParser.timeAgo(date, new Date()) : "");

        String thumb = text("thumb");
        if (mediaSupported && !thumb.equals("")) {
            holder.thumb.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = holder.thumb.getLayoutParams();
            // Height is the layout width times the ratio, e.g. width 320 px at 16:9 gives 180.
            params.height = Math.round(params.width * aspectRatio);
            holder.thumb.setLayoutParams(params);
            Glide.with(context).load(thumb).centerCrop().into(holder.thumb);
        } else {
            // Clearing cancels a load still pending for a recycled view, so an older image cannot
            // land in a row without media.
            Glide.clear(holder.thumb);
            holder.thumb.setVisibility(View.GONE);
        }
    }

    private boolean moveTo(int position) {
        // This is the single guard for cursor access: a null cursor, a negative position or a
        // failed move all mean there is no row.
        return cursor != null && position >= 0 && cursor.moveToPosition(position);
    }

    /** The column's text at the cursor's row, "" when absent. */
    private String text(String column) {
        // A missing column and a NULL value both read as "", so the equals("") checks cover both
        // cases.
        int index = cursor.getColumnIndex(column);
        String value = index >= 0 ? cursor.getString(index) : null;
        return value != null ? value : "";
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final TextView title;
        final TextView description;
        final TextView date;
        final View share;

        RowHolder(View view) {
            super(view);
            thumb = (ImageView) view.findViewById(R.id.thumb);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            date = (TextView) view.findViewById(R.id.date_text);
            share = view.findViewById(R.id.share);
        }
    }
}
