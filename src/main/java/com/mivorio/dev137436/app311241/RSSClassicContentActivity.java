/*
 * Supplies the concrete detail screen for feed items: a pager whose adapter turns each item row
 * into an RSSContentFragment with its title, link, body text and a relative publication time.
 * RSSContentActivity drives loading and paging, while this class picks the layout, the pager view
 * and which options menu fits the page being shown.
 */
package com.mivorio.dev137436.app311241;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {

    public final class ClassicContentAdapter extends ContentPagerAdapter {


        public ClassicContentAdapter(Context context, FragmentManager fm) {
            super(context,fm);
        }

        /**
         * The body uses getItemBody's content, description and summary fallback; timeAgo stays
         * empty when pubdate is missing or cannot be parsed, and otherwise measures from the
         * publication date to the current time.
         */
        @Override
        public final Fragment createFragment(Cursor item) {

            String title = item.getString(item.getColumnIndexOrThrow("title"));
            String link = item.getString(item.getColumnIndexOrThrow("link"));
            String content = RSSClassicContentActivity.getItemBody(item);

            String timeAgo = "";
            String pubDate = item.getString(item.getColumnIndexOrThrow("pubdate"));

                if (pubDate != null && !pubDate.equals("")) {
                    Date postDate = DateParser.parse(pubDate);
                    Date now = new Date();
                    if (postDate != null)
                        timeAgo = DateParser.timeAgo(postDate, now);
                }


            return RSSContentFragment.newInstance(title, link, content, timeAgo, openLinkInApp);
        }
    }

    @Override
    protected final ContentPagerAdapter createAdapter() {
        return new ClassicContentAdapter(this, getSupportFragmentManager());
    }

    /**
     * The pager view in the layout must be a WebViewPager, or this cast fails.
     */
    @Override
    protected final ViewPager createViewPager() {
        // Set the view. Contains a view pager.
        return (WebViewPager) findViewById(R.id.pager);
    }

    /**
     * Before the loader delivers a cursor the url stays empty, so the menu without refresh is
     * chosen; the menu with refresh is used only when links open in the app and the current page's
     * item has a non-empty link.
     */
    @Override
    protected final int getMenuResId() {

        String url = "";
        Cursor items = pagerAdapter.getCursor();
        if (items != null && viewPager != null) {

            items.moveToPosition(viewPager.getCurrentItem());
            url = items.getString(items.getColumnIndexOrThrow("link"));
        }

        if (openLinkInApp && !url.equals(""))
            return R.menu.rss_content_options_menu;
        else
            return R.menu.rss_content_options_menu_no_refresh;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS Content";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[] {};
    }
    @Override
    protected boolean isDetailActivity() {
        return true;
    }
    @Override
    protected boolean isParentReachable() {
        return true;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.rss_details_main);
    }
}
