/*
 * Lists the items of one RSS feed and keeps them fresh. On create and on each resume it inserts
 * the feed URL into the feeds table and takes the row id as the channel id. It starts RssService
 * when the row's last_update is missing or more than five minutes old, or when the user forces a
 * refresh. FEED_STARTING broadcasts turn the refresh spinner on; FEED_PROCESSED turns it off and
 * stores the completion time that the next check reads. A cursor loader fills the list with the
 * channel's items, and subclasses supply the feed URL, open mode, detail class, up intent and
 * refresh hooks.
 */
package com.mivorio.dev137436.app311241;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase
        extends MivorioRecyclerActivity
        implements LoaderManager.LoaderCallbacks, RecyclerListeners.ItemClickListener, RecyclerListeners.ShareListener {

    /**
     * SHOW_RSS_CONTENT and OPEN_LINK_IN_APP both open getDetailActivityClass() and differ only in
     * the OPEN_LINK_IN_APP extra; OPEN_LINK_IN_BROWSER hands the link to BrowserLauncher and
     * builds no intent.
     */
    public enum ContentOpenMode {SHOW_RSS_CONTENT, OPEN_LINK_IN_APP, OPEN_LINK_IN_BROWSER};

    int selectedIndex = -1;
    /**
     * Non-null exactly while the FEED_STARTING receiver is registered, so registerStartReceiver
     * can skip a second registration and onPause knows what to unregister.
     */
    private RSSStartReceiver startReceiver;
    /**
     * Non-null while a refresh started by loadFeed awaits FEED_PROCESSED; loadFeed does nothing
     * while it is set, so a second refresh cannot start until the response arrives or onPause
     * drops it.
     */
    private RSSResponseReceiver responseReceiver;
    /**
     * Set by onCreate from getFeedUrl(). Both receivers compare broadcast URLs against it.
     */
    private String feedUrl;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a startRefreshing call made before the options menu existed, so
     * onCreateOptionsMenu can show the spinner once refreshMenuItem is found.
     */
    private boolean refreshPending;
    /**
     * Row id of this feed, set by loadFeed from the insert result; it stays -1 if that row could
     * not be read, and both the item query and the detail intent use it.
     */
    private long channelId = -1;

    /**
     * This is called to determine how an item is opened when it is clicked.
     * @return The open mode
     */
    protected abstract ContentOpenMode getOpenMode();


    /**
     * Negative positions are ignored. The in-app modes build an intent carrying the extras that
     * RSSContentActivity.onCreate reads; the browser mode leaves the intent null, so the method
     * returns after BrowserLauncher, showing a toast if no activity can open the link.
     */
    @Override
    public final void onItemClick(Cursor item, int position) {

        if (position >= 0) {
            String url = item.getString(item.getColumnIndexOrThrow("link"));
            Intent intent = null;
            switch (getOpenMode()) {
                case SHOW_RSS_CONTENT:

                    intent = new Intent(RSSActivityBase.this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    intent.putExtra("OPEN_LINK_IN_APP", false);

                    break;

                case OPEN_LINK_IN_APP:

                    intent = new Intent(RSSActivityBase.this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    intent.putExtra("OPEN_LINK_IN_APP", true);
                    break;

                case OPEN_LINK_IN_BROWSER:
                    try {
                        BrowserLauncher.openUrl(this, url);
                    }catch(ActivityNotFoundException ex){
                        Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                    }

                    break;
            }

            if (intent != null) {

                // Set the data in the intent arguments
                intent.putExtra("POSITION", position);
                // The detail activity runs the same channel_id query with no sort order, so
                // POSITION picks the same row there only while both queries return rows in the
                // same order.
                intent.putExtra("CHANNELID", channelId);
                intent.putExtra("FEED_LIST_ACTIVITY_TITLE", AppUtils.getActivityTitle(this, selectedIndex));
                intent.putExtra("SUPPRESS_ADMOB", false);
                intent.putExtra("SUPPRESS_ADS", false);
                intent.putExtra("UP_INTENT", getUpIntent());
                intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss83055);
            } else
                return;

            // Launch the details activity.
            try {
                ActivityLauncher.launch(this, intent);
            }catch(ActivityNotFoundException ex){

            }

        }

    }



    /**
     * Does nothing while a refresh awaits its response or when there is no feed URL. force skips
     * the five-minute freshness check and the onRefreshStarting hook; the refresh menu item passes
     * true, onCreate and onResume pass false.
     */
    public final void loadFeed(boolean force) {

        if (responseReceiver == null && feedUrl != null && !feedUrl.equals("")) {
            Uri uri;


            ContentResolver resolver = getContentResolver();

            ContentValues values = new ContentValues();
            values.put("title", feedUrl);
            values.put("link", feedUrl);

            // Insert the feed url into the database.
            uri = resolver.insert(FeedContract.FeedsTable.CONTENT_URI, values);

            boolean refreshNeeded = false;

            String now = DateParser.formatNow();

            // Check if we need to refresh the feed. Only do so if it hasn't been updated for 5 minutes.
            Cursor cursor = resolver.query(uri,  null, null, null, null);

            // A null cursor or an empty result leaves refreshNeeded false, so no refresh starts
            // and channelId keeps its previous value.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    channelId = ContentUris.parseId(uri);
                    refreshNeeded = true;

                    String lastUpdate = null;

                    if (!force) {
                        lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));

                        Date lastUpdateDate;

                        // An empty, missing or unparseable last_update skips the check and leaves
                        // refreshNeeded true.
                        if (lastUpdate != null && !lastUpdate.equals("") && (lastUpdateDate = DateParser.parse(lastUpdate)) != null) {

                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(lastUpdateDate);
                            // Example: a last update at 10:00 gives a deadline of 10:05; at 10:03
                            // the deadline is not before now, so compare is positive and the
                            // refresh is skipped, while at 10:06 it goes ahead.
                            calendar.add(Calendar.MINUTE, 5); // 5 min

                            Date deadline;
                            Date nowDate;
                            int compare;
                            if ((deadline = calendar.getTime()) == null || (nowDate = DateParser.parse(now)) == null) {
                                compare = -1;
                            } else {
                                compare = deadline.compareTo(nowDate);
                            }

                            if (compare >= 0) {
                                refreshNeeded = false;
                            }

                        }
                    }
                }

                cursor.close();
            }


            if (refreshNeeded) {

                if (!force) {
                    onRefreshStarting();
                }


                // Registering the response receiver before the service starts means its
                // FEED_PROCESSED broadcast cannot arrive unheard, and the non-null field now
                // blocks further loadFeed calls.
                IntentFilter responseFilter = new IntentFilter("com.mivorio.dev137436.app311241.intent.action.FEED_PROCESSED");
                responseFilter.addCategory(Intent.CATEGORY_DEFAULT);
                responseReceiver = new RSSResponseReceiver();
                registerReceiver(responseReceiver, responseFilter);

                ContentValues clearedLastUpdate = new ContentValues();
                clearedLastUpdate.put("last_update", "");
                // With last_update empty, a later non-forced loadFeed finds no date and refreshes
                // again rather than waiting five minutes, for example after onPause drops the
                // receiver mid-refresh, until FEED_PROCESSED writes a new time.
                resolver.update(FeedContract.FeedsTable.CONTENT_URI, clearedLastUpdate, "_id=?", new String[] {channelId + ""});

                // Start the service that will get and process the RSS feed.
                Intent service = new Intent(this, RssService.class);

                service.putExtra("URL", feedUrl);
                service.putExtra("CHANNEL_ID", channelId);
                service.putExtra("MEDIA_SUPPORT", isMediaSupported());
                service.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
                startService(service);

            }
            else {
                unregisterResponseReceiver();
            }
        }
    }

    private void registerStartReceiver() {
        if (startReceiver == null) {
            IntentFilter startFilter = new IntentFilter("com.mivorio.dev137436.app311241.intent.action.FEED_STARTING");
            startFilter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new RSSStartReceiver();
            registerReceiver(startReceiver, startFilter);
        }
    }

    /**
     * This is called to get the feed url
     * @return The feed url
     */
    protected abstract String getFeedUrl();

    @Override
    public final void shareItem(Cursor item, int position) {
        if (position >= 0) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");

            String shareText = item.getString(item.getColumnIndexOrThrow("title"));
            if (!shareText.equals(""))
                shareText += ": ";
            shareText += item.getString(item.getColumnIndexOrThrow("link"));

            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_using)));
        }
    }

    /**
     * Reacts only when the URL extra equals this activity's feedUrl, so refreshes of other feeds
     * leave this screen's spinner alone.
     */
    public class RSSStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String url = intent.getStringExtra("URL");
            if (url != null && url.equals(feedUrl)) {
                startRefreshing();
            }
        }
    }


    /**
     * Whether retrieving media is supported or not
     * @return true if media is supported
     */
    protected abstract boolean isMediaSupported();

    /**
     * Get the type string used for analytics.
     * @return The type name
     */
    protected abstract String getAnalyticsType();

    /**
     * Get the title used for analytics.
     * @return The analytics title
     */
    protected abstract String getAnalyticsTitle();

    /**
     * This is called when the last refresh has finished
     */
    protected abstract void onRefreshStopped();

    /**
     * This is called just before refreshing the feed
     */
    protected abstract void onRefreshStarting();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getAnalyticsTitle();
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return getAnalyticsType();
    }

    /**
     * Get the class of the RSS content activity
     * @return The class object
     */
    protected abstract Class<?> getDetailActivityClass();
    protected abstract Intent getUpIntent();
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * For this feed's URL, a STARTING extra of true shows the spinner; otherwise the refresh is
     * over, so it hides the spinner, unregisters itself and records the current time as
     * last_update for loadFeed's next five-minute check.
     */
    public class RSSResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String url = intent.getStringExtra("URL");
            boolean starting =  intent.getBooleanExtra("STARTING", false);

            if (intent.getAction().equals("com.mivorio.dev137436.app311241.intent.action.FEED_STARTING")) {
                startRefreshing();
            }
            else if (url != null && url.equals(feedUrl)) {

                if (!starting) {
                    stopRefreshing();

                    unregisterResponseReceiver();

                    String now = DateParser.formatNow();
                    ContentResolver resolver = getContentResolver();

                    ContentValues values = new ContentValues();
                    values.put("last_update", now);

                    resolver.update(FeedContract.FeedsTable.CONTENT_URI, values, "_id=?", new String[] {channelId + ""});
                } else {
                    startRefreshing();
                }
            }
        }
    }

    /**
     * Nulling the field reopens loadFeed, whose guard requires it to be null.
     */
    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    /**
     * Before onCreateOptionsMenu has run refreshMenuItem is null, so the request is kept in
     * refreshPending and replayed when the menu is built.
     */
    protected final void startRefreshing() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            pending = false;
        }

        refreshPending = pending;
    }

    /**
     * Also called from onPause, so onRefreshStopped fires even when no refresh was running.
     */
    protected final void stopRefreshing() {


        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
        }

        onRefreshStopped();

        refreshPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        feedUrl = getFeedUrl();


        registerStartReceiver();

        // loadFeed must run before initLoader because it sets channelId, which onCreateLoader puts
        // into the item query.
        loadFeed(false);

        if (feedUrl != null && !feedUrl.equals("")) {

            // Start loading the list of items in the database.
            getSupportLoaderManager().initLoader(1, null, this);
        }

        ActivityLifecycleHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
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

        String sSelection = "channel_id = ?";
        String[] sSelectionArgs = new String[] {Long.toString(channelId)};

        return new android.support.v4.content.CursorLoader(this, FeedContract.ItemsTable.CONTENT_URI,
                sFields, sSelection, sSelectionArgs, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (refreshPending)
            startRefreshing();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        ActivityLifecycleHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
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
                this.swapCursor(cursor);

                break;
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        this.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {

            // A forced load ignores the five-minute limit but still does nothing while an earlier
            // refresh awaits its response.
            loadFeed(true);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering both receivers and stopping RssService leaves no refresh tied to this
        // screen; the spinner is cleared, and onResume registers again and calls loadFeed(false).
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        unregisterResponseReceiver();

        stopRefreshing();

        // Make sure the service is stopped.
        Intent intent = new Intent(this, RssService.class);
        stopService(intent);
    }

    @Override
    public void onResume() {
        super.onResume();


        // On the first start this repeats onCreate's calls; the null check and loadFeed's guard
        // stop a second registration or a second refresh while one is pending.
        registerStartReceiver();

        loadFeed(false);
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
