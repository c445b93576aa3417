/*
 * Exercises the feed list end to end against a local HTTP server that serves whatever the feed
 * field holds and counts each request. Most tests launch Rss83055 through Host and wait until the
 * list adapter reaches the expected row count. They then check the rows, the refresh versus
 * five-minute reuse rule, failure handling, the detail pager and sharing. The remaining tests call
 * DateParser, the content provider's feed and item tables, and RssService.parse directly. JUnit
 * builds a fresh instance per test and the server is started before and stopped after each one, so
 * every test begins with a zero count and the three-item feed.
 */
package com.mivorio.dev137436.app311241;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RssReaderTest {
    /**
     * Incremented on the server thread for every request to /rss.xml; tests compare it to tell
     * whether the app fetched again or reused what it already had.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * Volatile because tests replace it on the test thread while the server thread reads it for
     * each response. The items are listed newest first, about one, two and three hours old.
     */
    private volatile String feed = rss(item("Third", "L3", ago(1)),
            item("Second", "L2", ago(2)), item("First", "L1", ago(3)));
    private HttpServer server;
    private Host host;

    /** An RFC 822 date some hours ago. */
    private static String ago(int hours) {
        // The extra minute back keeps every item slightly older than its whole-hour age, so ago(0)
        // is a minute in the past and never now or in the future.
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).minusHours(hours).plusMinutes(-1));
    }

    private static String item(String title, String link, String date) {
        // The description holds escaped markup. The list row therefore shows it as plain "About
        // <title>", while the pager page keeps it as a bold tag.
        return "<item><title>" + title + "</title><link>" + link + "</link><description>&lt;b&gt;About&lt;/b&gt; "
                + title + "</description><pubDate>" + date + "</pubDate></item>";
    }

    private static String rss(String... items) {
        return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>T</title>" + String.join("", items) + "</channel></rss>";
    }

    @Before
    public void setUp() throws Exception {
        // The feed context is added to the server that Host provides, and only then is the server
        // started.
        server = Host.resourceServer();
        server.createContext("/rss.xml", exchange -> {
            fetches.incrementAndGet();
            byte[] body = feed.getBytes(StandardCharsets.UTF_8);
            // The length sent is the byte count of the UTF-8 body rather than the string length,
            // so it matches what is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        host = new Host();
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
    }

    /**
     * Launches the list and waits up to 10 s for the adapter to hold the expected number of rows.
     * It then runs 200 ms more so the rows get laid out and row() can find their view holders.
     */
    private Rss83055 open(int rows) {
        Rss83055 activity = host.launch(Rss83055.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(host.runUntil(() -> list(activity).getAdapter().getItemCount() == rows, 10000));
        host.run(200);
        return activity;
    }

    private static RecyclerView list(Rss83055 activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View row(Rss83055 activity, int position) {
        // Works only for positions that currently have a laid-out view holder.
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void openingTheListFetchesTheFeedAndListsItsItemsNewestFirst() {
        Rss83055 activity = open(3);
        assertEquals("Third", text(row(activity, 0), R.id.title));
        assertEquals("About Third", text(row(activity, 0), R.id.description));
        // The date column shows a relative age ending in "ago" rather than the raw pubDate text.
        assertTrue(text(row(activity, 0), R.id.date_text).endsWith("ago"));
        assertEquals("Second", text(row(activity, 1), R.id.title));
        assertEquals("First", text(row(activity, 2), R.id.title));
        // A single request was made, for the launch.
        assertEquals(1, fetches.get());
    }

    @Test
    public void refreshFetchesAgainAndAddsNewItemsButReopeningWithinFiveMinutesDoesNot() {
        Rss83055 activity = open(3);
        // Takes the first activity through pause, stop, restart and resume. Coming back within
        // five minutes of the last fetch must not hit the server again.
        host.activities.get(0).pause().stop().restart().resume();
        host.run(500);
        assertEquals(1, fetches.get());

        // The replacement feed adds an item published a minute ago, ahead of the old three.
        feed = rss(item("Fourth", "L4", ago(0)), item("Third", "L3", ago(1)),
                item("Second", "L2", ago(2)), item("First", "L1", ago(3)));
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(host.runUntil(() -> list(activity).getAdapter().getItemCount() == 4, 10000));
        host.run(200);
        // The explicit refresh ignores the five-minute window: the count goes from 1 to 2, and the
        // new item lands at row 0 with the others shifted down.
        assertEquals(2, fetches.get());
        assertEquals("Fourth", text(row(activity, 0), R.id.title));
        assertEquals("Third", text(row(activity, 1), R.id.title));
    }

    @Test
    public void aTruncatedOrUnreachableFeedEndsTheRefreshIndicator() {
        Rss83055 activity = open(3);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        // The body is cut off mid-element, so parsing fails; the indicator must still end and the
        // three stored rows must stay.
        feed = "<rss><channel><item><title>Broken";
        swipe.setRefreshing(true);
        // loadFeed(true) is called directly to force a fetch, the same call a pull or the refresh
        // menu leads to.
        activity.loadFeed(true);
        assertTrue(host.runUntil(() -> !swipe.isRefreshing(), 10000));
        assertEquals(3, list(activity).getAdapter().getItemCount());

        // With the server stopped the connection fails. The activity must stay open rather than
        // finish, and it must still show its stored rows.
        server.stop(0);
        swipe.setRefreshing(true); // what a pull does before it calls its listener
        activity.loadFeed(true);
        assertTrue(host.runUntil(() -> !swipe.isRefreshing(), 10000));
        assertFalse(activity.isFinishing());
        assertEquals(3, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void tappingAnItemOpensThePagerAtItSwipingShowsNeighboursAndShareSendsTitleAndLink() {
        Rss83055 activity = open(3);
        // Row 1 is the middle item, so the pager should open at index 1 with all three items as
        // pages.
        row(activity, 1).performClick();
        host.run(500);
        RSSClassicContentActivity pager = (RSSClassicContentActivity) host.top();
        ViewPager viewPager = (ViewPager) pager.findViewById(R.id.pager);
        assertTrue(host.runUntil(() -> viewPager.getAdapter().getCount() == 3, 5000));
        assertEquals(1, viewPager.getCurrentItem());
        String page = page(viewPager);
        // The page is passed as the failure message so that a mismatch shows the actual HTML.
        assertTrue(page, page.startsWith("<h2>Second</h2><small>") && page.contains(" ago</small>") && page.contains("<b>About</b> Second"));

        viewPager.setCurrentItem(2);
        host.run(200);
        assertTrue(page(viewPager).startsWith("<h2>First</h2>"));
        // a refresh in the background reloads the items; the pager stays on the page swiped to
        int fetched = fetches.get();
        activity.loadFeed(true);
        assertTrue(host.runUntil(() -> fetches.get() > fetched, 10000));
        host.run(500);
        assertEquals(2, viewPager.getCurrentItem());
        shadowOf(pager).clickMenuItem(R.id.share);
        host.step();
        // The share action's intent is the last one started outside the app. Its text is "title:
        // link" of the page now shown, not of the item first tapped.
        Intent send = host.otherStarts.get(host.otherStarts.size() - 1);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("First: L1", send.getStringExtra(Intent.EXTRA_TEXT));

        // Up on a pager opened without an up intent goes back and shares nothing
        Intent noUp = new Intent(pager.getIntent());
        noUp.removeExtra("UP_INTENT");
        RSSClassicContentActivity plain = host.launch(RSSClassicContentActivity.class, noUp);
        host.run(300);
        int starts = host.otherStarts.size();
        shadowOf(plain).clickMenuItem(android.R.id.home);
        host.step();
        assertTrue(plain.isFinishing());
        // No extra start was recorded, so Up only finished the activity.
        assertEquals(starts, host.otherStarts.size());
    }

    private static String page(ViewPager viewPager) {
        // On a FragmentStatePagerAdapter, instantiateItem returns the fragment already held for
        // that position. Its view is the WebView, and the data of its last loadDataWithBaseURL
        // call is the page HTML.
        Fragment fragment = (Fragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());
        return shadowOf((WebView) fragment.getView()).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void shareFromTheListSendsTitleAndLink() {
        Rss83055 activity = open(3);
        row(activity, 2).findViewById(R.id.share).performClick();
        host.step();
        // From the list, sharing goes through a chooser that wraps the ACTION_SEND intent; the
        // pager's share above is started as a plain ACTION_SEND.
        Intent chooser = host.otherStarts.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("First: L1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void dateParserReadsFeedDatesAndItsOwnFormat() {
        // Each of the next six strings names the same instant. They cover RFC 822 with or without
        // a weekday, with or without seconds, with a numeric offset or a zone name (EST is five
        // hours behind), and ISO 8601 with an offset or with fractional seconds.
        long t = Instant.parse("2026-12-15T16:30:00Z").toEpochMilli();
        assertEquals(t, DateParser.parse("Tue, 15 Dec 2026 16:30:00 +0000").getTime());
        assertEquals(t, DateParser.parse("15 Dec 2026 16:30:00 GMT").getTime());
        assertEquals(t, DateParser.parse("Tue, 15 Dec 2026 17:30 +0100").getTime());
        assertEquals(t, DateParser.parse("15 Dec 2026 11:30:00 EST").getTime());
        assertEquals(t, DateParser.parse("2026-12-15T17:30:00+01:00").getTime());
        assertEquals(t + 250, DateParser.parse("2026-12-15T16:30:00.250Z").getTime());
        // A bare date is read as midnight UTC.
        assertEquals(Instant.parse("2026-12-15T00:00:00Z").toEpochMilli(), DateParser.parse("2026-12-15").getTime());
        // formatNow writes ISO 8601 in UTC to whole seconds, and parsing that text back lands
        // within 2 s of the clock.
        String now = DateParser.formatNow();
        assertTrue(now.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        assertTrue(Math.abs(DateParser.parse(now).getTime() - System.currentTimeMillis()) < 2000);
        // Unreadable text, an empty string, an out-of-range month and day, and null all give null
        // rather than throwing.
        assertNull(DateParser.parse("yesterday"));
        assertNull(DateParser.parse(""));
        assertNull(DateParser.parse("2026-13-45"));
        assertNull(DateParser.parse(null));
    }

    @Test
    public void feedInsertIsIdempotentPerLinkAndItemsListNewestRowFirst() {
        ContentResolver resolver = host.app.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("title", "A");
        values.put("link", "http://a/");
        // Inserting identical values a second time returns the first row's URI and leaves a single
        // row.
        Uri first = resolver.insert(FeedContract.FeedsTable.CONTENT_URI, values);
        assertEquals(first, resolver.insert(FeedContract.FeedsTable.CONTENT_URI, values));
        try (Cursor feeds = resolver.query(FeedContract.FeedsTable.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, feeds.getCount());
        }
        for (String link : new String[] {"L1", "L2"}) {
            ContentValues item = new ContentValues();
            item.put("channel_id", 1);
            item.put("link", link);
            resolver.insert(FeedContract.ItemsTable.CONTENT_URI, item);
        }
        // With no sort order given, the provider lists the last inserted item first.
        try (Cursor items = resolver.query(FeedContract.ItemsTable.CONTENT_URI, new String[] {"link"}, null, null, null)) {
            items.moveToFirst();
            assertEquals("L2", items.getString(0));
        }
    }

    @Test
    public void parsesRssAndAtomWithContentEnclosuresAndThumbnails() throws Exception {
        String rssFeed = "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\" "
                + "xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>C</title><link>http://c/</link><item>"
                + "<title>R</title><link>http://r/</link><description>D</description>"
                + "<content:encoded><![CDATA[<p>Full</p>]]></content:encoded><pubDate>Tue, 15 Dec 2026 16:30:00 GMT</pubDate>"
                + "<enclosure url=\"http://r/a.mp3\" type=\"audio/mpeg\"/><media:thumbnail url=\"http://r/t.jpg\"/></item></channel></rss>";
        // The second argument turns enclosure reading on: with false, the same item comes back
        // without a media_link.
        List<ContentValues> rssItems = RssService.parse(new ByteArrayInputStream(rssFeed.getBytes(StandardCharsets.UTF_8)), true);
        assertEquals(1, rssItems.size());
        ContentValues r = rssItems.get(0);
        assertEquals("R", r.getAsString("title"));
        assertEquals("http://r/", r.getAsString("link"));
        assertEquals("D", r.getAsString("description"));
        // CDATA in content:encoded is kept as raw markup under "content", apart from
        // "description". The pubdate is stored as the feed's own text.
        assertEquals("<p>Full</p>", r.getAsString("content"));
        assertEquals("Tue, 15 Dec 2026 16:30:00 GMT", r.getAsString("pubdate"));
        assertEquals("http://r/a.mp3", r.getAsString("media_link"));
        assertEquals("http://r/t.jpg", r.getAsString("thumb"));
        assertNull(RssService.parse(new ByteArrayInputStream(rssFeed.getBytes(StandardCharsets.UTF_8)), false)
                .get(0).getAsString("media_link"));

        String atomFeed = "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>F</title><link href=\"http://f/\"/>"
                + "<entry><title>A</title><link rel=\"alternate\" href=\"http://a/\"/>"
                + "<link rel=\"enclosure\" href=\"http://a/e.mp3\"/><updated>2026-12-15T16:30:00Z</updated>"
                + "<summary>S</summary><content type=\"html\">&lt;p&gt;C&lt;/p&gt;</content></entry></feed>";
        // Atom entries fill the same keys. The alternate link goes to link, the enclosure link to
        // media_link, updated to pubdate, the escaped HTML content is unescaped into content, and
        // summary keeps its own key.
        ContentValues a = RssService.parse(new ByteArrayInputStream(atomFeed.getBytes(StandardCharsets.UTF_8)), true).get(0);
        assertEquals("A", a.getAsString("title"));
        assertEquals("http://a/", a.getAsString("link"));
        assertEquals("S", a.getAsString("summary"));
        assertEquals("<p>C</p>", a.getAsString("content"));
        assertEquals("2026-12-15T16:30:00Z", a.getAsString("pubdate"));
        assertEquals("http://a/e.mp3", a.getAsString("media_link"));
    }
}
