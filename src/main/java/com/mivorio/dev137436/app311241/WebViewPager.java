/*
 * ViewPager asks canScroll before it starts paging, and this override answers for WebViews from
 * their own scroll state.
 */
package com.mivorio.dev137436.app311241;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

/**
 * A ViewPager that lets a horizontally scrollable WebView scroll before it turns the page.
 */
public class WebViewPager extends ViewPager {
    public WebViewPager(Context context) {
        super(context);
    }

    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // The sign is flipped because a rightward drag (positive dx) scrolls content left; while
        // the page can still scroll that way, the pager leaves the drag to it.
        if (v instanceof WebView)
            return v.canScrollHorizontally(-dx);
        return super.canScroll(v, checkV, dx, x, y);
    }
}
