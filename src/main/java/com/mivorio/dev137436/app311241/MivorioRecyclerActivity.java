/*
 * Sets up the screen's single RecyclerView after the base onCreate has set the content view. It
 * installs the subclass's adapter, then a vertical list or a grid sized by screen width, then
 * optional even spacing. The span count is the screen width in dp divided by getLayoutMinSpanSize,
 * capped by the current orientation's maximum and raised to getLayoutMinSpans. swapCursor forwards
 * to the adapter only when it is a ListItemListeners.
 */
package com.mivorio.dev137436.app311241;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A screen whose content is the RecyclerView {@code recycler}, filled by {@link #createAdapter()}
 * and laid out as a list or a grid by the span settings.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {
    private RecyclerView.Adapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must come first, because the base onCreate calls setContentView and without it
        // recycler would not be found.
        super.onCreate(savedInstanceState);
        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        adapter = createAdapter();
        if (getLayoutStyle() == 0) {
            recycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        } else {
            Configuration config = getResources().getConfiguration();
            int max = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
            // Example: 600 dp wide, min span 180 dp and portrait max 3 give 600/180 = 3 spans
            // after truncation; with the default min size 0 the count starts at 1.
            int spans = getLayoutMinSpanSize() > 0 ? (int) (config.screenWidthDp / getLayoutMinSpanSize()) : 1;
            spans = Math.max(getLayoutMinSpans(), Math.min(max, spans));
            // The outer max(1, ...) stops a zero or negative getLayoutMinSpans override from
            // producing a span count the grid rejects.
            recycler.setLayoutManager(new GridLayoutManager(this, Math.max(1, spans)));
        }
        if (getDecorationType() == 1) {
            // Converts dp to pixels: 8 dp at density 2.0 gives 16 px on every side, so
            // neighbouring items end up 32 px apart.
            final int space = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density);
            recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(space, space, space, space);
                }
            });
        }
        recycler.setAdapter(adapter);
    }

    protected abstract RecyclerView.Adapter createAdapter();

    /** Hands the list adapter a new cursor; returns the old one. */
    public Cursor swapCursor(Cursor cursor) {
        // Other adapter types hold no cursor; null then means there is nothing old to close.
        return adapter instanceof ListItemListeners ? ((ListItemListeners) adapter).swapCursor(cursor) : null;
    }

    protected float getDecorationSize() {
        return 0F;
    }

    /** 1 = spacing of getDecorationSize() dp around each item, else none. */
    protected int getDecorationType() {
        return 0;
    }

    public ItemBindingUtils getItemBindingUtils() {
        return null;
    }

    protected int getLayoutColumns() {
        return 1;
    }

    protected boolean getLayoutMatchNaturalSpanSize() {
        return false;
    }

    protected float getLayoutMaxSpanSize() {
        return 0F;
    }

    protected int getLayoutMaxSpansLandscape() {
        return 1;
    }

    protected int getLayoutMaxSpansPortrait() {
        return 1;
    }

    /** Width in dp one span needs. */
    protected float getLayoutMinSpanSize() {
        return 0F;
    }

    protected int getLayoutMinSpans() {
        return 1;
    }

    /** 0 = vertical list, else grid. */
    protected int getLayoutStyle() {
        return 0;
    }
}
