/*
 * Shows an RSS feed whose URL and title come from string resources, by filling in the hooks of
 * RSSActivityBase: grid layout numbers, item decoration, the adapter, the detail screen and the up
 * navigation. A pull-to-refresh container, if present in the layout, starts a forced feed reload
 * and follows the base class's refresh start and stop callbacks. The item binding helper and the
 * parent reachability checker are static and shared by all instances.
 */
package com.mivorio.dev137436.app311241;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss83055 extends RSSActivityBase {
    /**
     * Created on the first call to getItemBindingUtils and reused afterwards by every instance.
     */
    private static ItemBindingHelper itemBindingUtils;
    private static MivorioActivity.ParentReachabilityChecker parentReachabilityChecker;

    static {
        parentReachabilityChecker = new MivorioActivity.ParentReachabilityChecker();
    }

    private SwipeRefreshLayout swipeContainer;
    /**
     * Selected items open with RSS content shown, in the activity given by getDetailActivityClass.
     */
    ContentOpenMode contentMode = ContentOpenMode.SHOW_RSS_CONTENT;
    private boolean mediaSupported =  true;

    @Override
    protected final ContentOpenMode getOpenMode() { return contentMode; }
    @Override
    protected final String getFeedUrl() { return getString(R.string.Rss83055_rss_feed_url); }
    @Override
    protected final boolean isMediaSupported() { return mediaSupported; }
    @Override
    protected RecyclerView.Adapter createAdapter() { return new ListItemListeners(this, this, this, this.mediaSupported, "16:9"); }
    @Override
    protected final String getAnalyticsType() { return "RSS"; }
    @Override
    protected final String getAnalyticsTitle() { return getString(R.string.Rss83055_activity_title); }
    /**
     * Null-guarded because the refresh container may be absent from the layout.
     */
    @Override
    protected final void onRefreshStopped() { if (swipeContainer != null) { swipeContainer.setRefreshing(false); } }
    @Override
    protected final void onRefreshStarting() { if (swipeContainer != null) { swipeContainer.setRefreshing(true); } }
    @Override
    protected float getDecorationSize() { return 4F; }
    @Override
    protected int getDecorationType() { return 1; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if (itemBindingUtils == null) {
            itemBindingUtils = new ItemBindingHelper();
        }
        return itemBindingUtils;
    }
    @Override
    protected int getLayoutColumns() { return 4; }
    @Override
    protected boolean getLayoutMatchNaturalSpanSize() { return true; }
    @Override
    protected float getLayoutMaxSpanSize() { return 0.0F; }
    @Override
    protected int getLayoutMaxSpansLandscape() { return 5; }
    @Override
    protected int getLayoutMaxSpansPortrait() { return 4; }
    @Override
    protected float getLayoutMinSpanSize() { return 180.0F; }
    @Override
    protected int getLayoutMinSpans() { return 4; }
    @Override
    protected int getLayoutStyle() { return 0; }
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected final Class<?> getDetailActivityClass() { return RSSClassicContentActivity.class; }
    /**
     * Up navigation reopens this same activity with NEW_TASK and CLEAR_TOP and marks the intent
     * with HomeAsUp set to true.
     */
    @Override
    protected final Intent getUpIntent() { Intent intent = new Intent(this, Rss83055.class); intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); intent.putExtra("HomeAsUp", true); return intent; }
    @Override
    protected boolean isParentReachable() { return parentReachabilityChecker.isReachable(this, "material"); }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Rss83055_activity_title);
        // findViewById returns null if rss_main has no swipe_container, in which case no refresh
        // listener is set.
        this.swipeContainer = ((SwipeRefreshLayout) findViewById(R.id.swipe_container));
        if (this.swipeContainer != null) this.swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // Passing true asks the base class for a forced reload of the feed.
            public final void onRefresh() { Rss83055.this.loadFeed(true); }
        });
    }

    public boolean onCreateOptionsMenu(Menu menu) { this.getMenuInflater().inflate(R.menu.rss_list_options_menu, menu); return super.onCreateOptionsMenu(menu); }
    protected void onRestoreInstanceState(Bundle savedInstanceState) { super.onRestoreInstanceState(savedInstanceState); }
    public void onResume() { super.onResume(); }
    public void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); }
    /**
     * Supplies the rss_main layout through the base class's setContentView hook.
     */
    protected void setContentView() { setContentView(R.layout.rss_main); }
}
