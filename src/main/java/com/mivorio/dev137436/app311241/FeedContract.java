/*
 * Content provider that stores feeds and their items in SQLite. Each Uri is matched to a table,
 * and row Uris (table/id) add an _id condition to the caller's selection and arguments. Queries
 * register on the table Uri, and every successful write notifies that same Uri, whether it came
 * through a table Uri or a row Uri. Inserts ignore unique conflicts: a known feed link gives back
 * its existing row, while a duplicate item gives null.
 */
package com.mivorio.dev137436.app311241;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The RSS store: feeds (one row per feed link) and their items, in SQLite {@code feeds.db}.
 * Queries watch their table, and every change notifies it, so the lists reload.
 */
public final class FeedContract extends ContentProvider {
    static final String AUTHORITY = "com.mivorio.dev137436.app311241.FeedContract";
    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    public static final class FeedsTable {
        static final String NAME = "feeds";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, NAME);

        private FeedsTable() {
        }
    }

    public static final class ItemsTable {
        static final String NAME = "items";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, NAME);

        private ItemsTable() {
        }
    }

    /**
     * Match codes for the table Uris and their numeric-id row forms.
     */
    private static final int FEEDS = 1, FEED = 2, ITEMS = 3, ITEM = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, FeedsTable.NAME, FEEDS);
        // "#" matches only a numeric segment, so a row Uri with a non-numeric id matches nothing
        // and table() throws.
        MATCHER.addURI(AUTHORITY, FeedsTable.NAME + "/#", FEED);
        MATCHER.addURI(AUTHORITY, ItemsTable.NAME, ITEMS);
        MATCHER.addURI(AUTHORITY, ItemsTable.NAME + "/#", ITEM);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "feeds.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // A unique link is what lets insert() find the existing row of a known feed.
                db.execSQL("CREATE TABLE feeds (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, "
                        + "link TEXT UNIQUE, last_update TEXT DEFAULT '')");
                // An item is unique per feed and link, so the same link may appear under two feeds
                // but only once within each.
                db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, "
                        + "title TEXT, summary TEXT, description TEXT, content TEXT, link TEXT, media_link TEXT, "
                        + "pubdate TEXT, _data TEXT, thumb TEXT, last_update TEXT, UNIQUE(channel_id, link))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** Table name of a Uri; throws for a Uri of no table. */
    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case FEEDS:
            case FEED:
                return FeedsTable.NAME;
            case ITEMS:
            case ITEM:
                return ItemsTable.NAME;
            default:
                throw new IllegalArgumentException("Unknown Uri " + uri);
        }
    }

    private static Uri tableUri(Uri uri) {
        // Row Uris map to their table Uri, so notifications and cursors only ever use the two
        // table Uris.
        return table(uri).equals(FeedsTable.NAME) ? FeedsTable.CONTENT_URI : ItemsTable.CONTENT_URI;
    }

    private static boolean isRow(Uri uri) {
        int match = MATCHER.match(uri);
        return match == FEED || match == ITEM;
    }

    /** The selection, narrowed to the row of a row Uri. */
    private static String where(Uri uri, String selection) {
        if (!isRow(uri))
            return selection;
        // Example: items/7 with selection "channel_id=?" gives "(channel_id=?) AND _id=?"; the
        // brackets stop an OR in the caller's selection from escaping the _id condition.
        return TextUtils.isEmpty(selection) ? "_id=?" : "(" + selection + ") AND _id=?";
    }

    /**
     * The id argument goes last, to pair with the _id placeholder that where() appends; for
     * example, args ["3"] on items/7 become ["3", "7"].
     */
    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (!isRow(uri))
            return selectionArgs;
        int n = selectionArgs != null ? selectionArgs.length : 0;
        String[] args = new String[n + 1];
        if (n > 0)
            System.arraycopy(selectionArgs, 0, args, 0, n);
        args[n] = uri.getLastPathSegment();
        return args;
    }

    private void notifyChange(Uri uri) {
        Context context = getContext();
        // With no context there is no resolver, so no one is notified.
        if (context != null)
            context.getContentResolver().notifyChange(tableUri(uri), null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        // Items default to newest insert first; feeds keep SQLite's unspecified order when no sort
        // is given.
        if (sortOrder == null && table.equals(ItemsTable.NAME))
            sortOrder = "_id DESC";
        Cursor cursor = helper.getReadableDatabase().query(table, projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
        // Watching the table Uri means any change to the table, made through any row Uri,
        // refreshes this cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), tableUri(uri));
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Example: items/7 gives "vnd.android.cursor.item/vnd." plus the authority plus ".items";
        // the items table Uri gives the dir form.
        return (isRow(uri) ? "vnd.android.cursor.item/vnd." : "vnd.android.cursor.dir/vnd.") + AUTHORITY + "." + table(uri);
    }

    /** A feed is inserted once per link: inserting a known link returns the existing row. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        // CONFLICT_IGNORE returns -1 instead of throwing when a unique constraint is hit.
        long id = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // On a feed link conflict, the row that already holds the link is looked up and returned
        // without a notification, since nothing changed.
        if (id == -1 && table.equals(FeedsTable.NAME) && values.getAsString("link") != null) {
            Cursor cursor = db.query(table, new String[] {"_id"}, "link=?",
                    new String[] {values.getAsString("link")}, null, null, null);
            try {
                if (cursor.moveToFirst())
                    id = cursor.getLong(0);
            } finally {
                cursor.close();
            }
        } else if (id != -1) {
            notifyChange(uri);
        }
        // Null when nothing was inserted and no existing feed was found, which includes every
        // duplicate item.
        return id != -1 ? ContentUris.withAppendedId(tableUri(uri), id) : null;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String table = table(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = 0;
        // One transaction covers all rows: there is a single commit, and a throw part-way rolls
        // everything back.
        db.beginTransaction();
        try {
            for (ContentValues row : values) {
                // Duplicates are skipped and not counted, so the count is the number of new rows.
                if (db.insertWithOnConflict(table, null, row, SQLiteDatabase.CONFLICT_IGNORE) != -1)
                    count++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The batch notifies once, and only if at least one row was added.
        if (count > 0)
            notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // For a row Uri the selection is narrowed to that _id, so at most one row changes.
        int count = helper.getWritableDatabase().update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0)
            notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // As with update, a row Uri limits the delete to its own _id.
        int count = helper.getWritableDatabase().delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0)
            notifyChange(uri);
        return count;
    }
}
