/*
 * Shows the items of one feed channel in a swipeable pager, starting at the item the list screen
 * passed in. onCreate reads the launching intent's extras, asks the subclass for the pager and
 * adapter, and starts a cursor loader whose results are swapped into the adapter. The selected
 * page is tracked through onPageSelected and restored after every load. The options menu adds a
 * share action and sends the home button to the supplied up intent when there is one.
 */
package com.mivorio.dev137436.app311241;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public abstract class RSSContentActivity extends MivorioActivity implements LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener {

    protected ViewPager viewPager;

    String activityTitle = "";
    boolean openLinkInApp = false;
    protected ContentPagerAdapter pagerAdapter;
    int lastPosition = -1;
    /**
     * Stays 0 when the intent has no extras, but becomes -1 when extras exist without CHANNELID.
     */
    private long channelId = 0;
    /**
     * Page to show: first the POSITION extra, then whatever onPageSelected reports, and reapplied
     * after each load.
     */
    private int position = -1;
    private boolean onlyShowItemsInFeed = false;
    private boolean suppressAdMob;
    private boolean suppressAds;
    private Intent upIntent;

    /**
     * Falls back from content to description to summary, treating null and empty alike, and never
     * returns null; for example, empty content, null description and summary S give S.
     */
    protected static String getItemBody(Cursor itemCursor) {

        String content = itemCursor.getString(itemCursor.getColumnIndexOrThrow("content"));

        if (content == null || content.equals("")) {
            // content is empty. Grab the description.
            content = itemCursor.getString(itemCursor.getColumnIndexOrThrow("description"));
        }

        if (content == null || content.equals("")) {
            // description is empty. Grab the summary.
            content = itemCursor.getString(itemCursor.getColumnIndexOrThrow("summary"));

            if (content == null)
                content = "";
        }

        return content;
    }
    @Override
    public final void onPageSelected(int position) {
        this.position = position;
    }
    @Override
    public final void onPageScrolled(int position, float offset, int offsetPixels) {
    }
    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    protected abstract ContentPagerAdapter createAdapter();
    protected abstract ViewPager createViewPager();
    protected abstract int getMenuResId();
    @Override
    protected String getActivityTitleForAnalytics() {
        return activityTitle;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View v) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Get the intent that started this activity.
        Intent intent = getIntent();

        // Set the data from the extras in this intent.
        Bundle extras = intent.getExtras();
        if (extras != null) {

            position = extras.getInt("POSITION", 0);
            channelId = extras.getLong("CHANNELID", -1);
            activityTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
            openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
            suppressAdMob = extras.getBoolean("SUPPRESS_ADMOB", false);
            suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
            upIntent = extras.getParcelable("UP_INTENT");
            onlyShowItemsInFeed = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);

        }

        if (activityTitle == null) {
            activityTitle = "";
        }

        // Set the title on the app bar (action bar).
        setToolbarTitle(activityTitle);

        // Create the ui
        viewPager = createViewPager();
        // Keeps two pages on each side of the current one alive, so neighbouring fragments are
        // built before the user swipes to them.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = createAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        getSupportLoaderManager().initLoader(1, null, this);

        if (!suppressAds) {
            ActivityLifecycleHelper.loadAdWithOptions(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdAlignment.NONE, suppressAdMob);
        }
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String sFields[] = new String[] {
                "_id",
                "title",
                "summary",
                "description",
                "content",
                "link",
                "media_link",
                "pubdate",
                "_data",
                "thumb"
        };

        String feedId = Long.toString(channelId);
        String sSelection = "channel_id = ?";
        String[] sSelectionArgs = new String[] {feedId};

        // Items are further limited to those whose last_update is at or after the date stored
        // under this channel id in the RssRefreshDates preferences; with no stored date the
        // channel filter alone applies.
        if (onlyShowItemsInFeed) {
            String lastUpdate = null;
            SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app311241.RssRefreshDates", Context.MODE_PRIVATE);
            if (prefs != null) {
                lastUpdate = prefs.getString(feedId, null);
            }

            if (lastUpdate != null) {

                sSelection += " AND last_update >= ?";
                // The argument array is rebuilt so its order matches the two placeholders.
                sSelectionArgs = new String[]{feedId, lastUpdate};
            }
        }

        return new android.support.v4.content.CursorLoader(this, FeedContract.ItemsTable.CONTENT_URI,
                sFields, sSelection, sSelectionArgs, null);
    }

    /**
     * The subclass chooses the menu resource; the share item is then added in code as an
     * always-visible action and handled in onOptionsItemSelected by its R.id.share id.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(getMenuResId(), menu);

        MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
        if (item != null) {


            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null) {

                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);


                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        if (!suppressAds) {
            ActivityLifecycleHelper.loadAdWithOptions(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdAlignment.NONE, suppressAdMob);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        Cursor cursor = (Cursor) data;

        switch (loader.getId()) {
            case 1:
                // The page last selected, at first the launching intent's position, is set again
                // after every load.
                if (pagerAdapter != null)
                    pagerAdapter.swapCursor(cursor);

                if (viewPager != null)
                    viewPager.setCurrentItem(position, false);

                break;
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        // Drops the adapter's cursor so it no longer refers to the released one.
        pagerAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // Home goes to the up intent from the list screen when one was passed; otherwise the
        // superclass handles it.
        if (id == android.R.id.home) {



            if (upIntent != null) {
                ActivityLauncher.launch(this, upIntent);
                return true;
            }
            return super.onOptionsItemSelected(item);
        } else if (id != R.id.share) {
            return super.onOptionsItemSelected(item);
        }

        // Share reads the title and link of the current page's row and sends "title: link", or
        // only the link for an empty title, with ACTION_SEND and no chooser.
        int position = viewPager.getCurrentItem();

        Intent sendIntent = null;

        Cursor cursor = pagerAdapter.getCursor();

        if (position >= 0 && cursor != null && cursor.getCount() > 0) {

            cursor.moveToPosition(position);

            String title = String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));

            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");

            if (!title.equals(""))
                title += ": ";

            title += link;

            sendIntent.putExtra(Intent.EXTRA_TEXT, title);
        }

        // Nothing to share when there is no current item.
        if (sendIntent != null) {
            startActivity(sendIntent);
        }


        // Share is reported handled even when there was no item to send.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
