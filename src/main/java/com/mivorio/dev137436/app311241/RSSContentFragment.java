package com.mivorio.dev137436.app311241;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * One RSS item in a WebView: its web page when links open in the app, else its title, time ago,
 * content and link; links of the content open in the browser.
 */
public class RSSContentFragment extends Fragment {
    private WebView webView;

    public static RSSContentFragment newInstance(String title, String link, String content, String timeAgo, boolean openLinkInApp) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("content", content);
        args.putString("timeAgo", timeAgo);
        args.putBoolean("openLinkInApp", openLinkInApp);
        RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        String link = args.getString("link");
        webView = new WebView(getActivity());
        if (args.getBoolean("openLinkInApp") && !TextUtils.isEmpty(link)) {
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(link);
        } else {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        BrowserLauncher.openUrl(view.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        // no browser
                    }
                    return true;
                }
            });
            String html = "<h2>" + encode(args.getString("title")) + "</h2><small>" + encode(args.getString("timeAgo"))
                    + "</small><div>" + (args.getString("content") != null ? args.getString("content") : "") + "</div>"
                    + (TextUtils.isEmpty(link) ? "" : "<p><a href=\"" + encode(link) + "\">" + encode(link) + "</a></p>");
            webView.loadDataWithBaseURL(link, html, "text/html", "UTF-8", null);
        }
        return webView;
    }

    private static String encode(String text) {
        return text != null ? TextUtils.htmlEncode(text) : "";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh && webView != null) {
            webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        webView = null;
    }
}
