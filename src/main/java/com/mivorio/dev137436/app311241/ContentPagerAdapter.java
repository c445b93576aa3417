/*
 * Pages a ViewPager over a cursor: swapCursor installs new data and triggers a full rebuild, and
 * getItem moves the shared cursor before asking the subclass for a page.
 */
package com.mivorio.dev137436.app311241;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * One page per row of a cursor; the subclass builds the page of a row.
 */
public abstract class ContentPagerAdapter extends FragmentStatePagerAdapter {
    private Cursor cursor;

    public ContentPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    /** The page of the row the cursor is on. */
    public abstract Fragment createFragment(Cursor item);

    @Override
    public Fragment getItem(int position) {
        // The cursor is shared, so createFragment must read the row now, because the next call
        // moves the cursor on.
        cursor.moveToPosition(position);
        return createFragment(cursor);
    }

    @Override
    public int getCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    /** Rebuilds the pages from a new cursor; returns the old one (not closed). */
    public Cursor swapCursor(Cursor newCursor) {
        // The same cursor means there is nothing to rebuild, and null tells the caller there is
        // nothing to close.
        if (newCursor == cursor)
            return null;
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return old;
    }

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes every existing page be recreated after notifyDataSetChanged, so no
        // page keeps showing a row of an old cursor.
        return POSITION_NONE;
    }
}
