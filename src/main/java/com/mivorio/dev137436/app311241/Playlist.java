/*
 * Holds AudioItems in order with a current index that next and previous move through, plus display
 * and source fields copied from its Builder. Builder fills the items from parallel arrays on the
 * calling thread. It fetches feeds and remote playlists over HTTP and parses RSS/Atom, M3U, PLS
 * and XSPF, and it reports progress through a volatile status that another thread may set to
 * CANCELLED. PlaylistLoader writes and reads one playlist as a tagged JSON file in the app's files
 * dir. Both jobs copy streams through read(), which stops once their isCancelled turns true.
 */
package com.mivorio.dev137436.app311241;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

/**
 * An ordered list of audio items with a current index, the play settings of the screen that owns it
 * and the playback state the audio service stamps on it. Built by {@link Builder}, persisted by
 * {@link PlaylistLoader}.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    /** MANUAL is a user's next/previous; AUTOMATIC is the audio service moving on after a track ends. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum PlaylistType { MANUAL, AUTOMATIC }

    /**
     * Identity for isSameAs; two playlists with null ids are never the same.
     */
    public String id;
    public String title;
    /** Asset sub-folder of the items, may be "". */
    public String folder = "";
    /**
     * Fully qualified class of the detail screen, or "" when none was given.
     */
    public String activityClassName = "";
    /** Never null. */
    public String activityName = "";
    public PlaylistType type = PlaylistType.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    /** Never null. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public String protocol, host, basePath, contentPath;
    public String creator, info, annotation, image;

    /**
     * -1 means no current item. setCurrentIndex stores any value unchecked, so readers go through
     * getItem, which turns out-of-range indexes into null.
     */
    private int currentIndex = -1;
    private final List<AudioItem> items = new ArrayList<>();
    private static final Random random = new Random();

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    /** Null, never an exception, for a bad index. */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by AudioItem.isSameAs, not by reference; the first match wins.
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int i) {
        return i == currentIndex;
    }

    public boolean isAvailable(int i) {
        return getItem(i) != null;
    }

    /** The same logical list: equal non-null ids. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same object, or a playlist with an equal id and the same item uris in order. */
    public boolean isEqualTo(Object o) {
        if (o == this)
            return true;
        // The cheap checks come first (type, id, size) before the uris are compared pairwise.
        if (!(o instanceof Playlist) || !isSameAs((Playlist) o) || ((Playlist) o).size() != size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            // Order matters: the same uris in another order make the lists unequal.
            if (!items.get(i).uri.equals(((Playlist) o).items.get(i).uri))
                return false;
        }
        return true;
    }

    public void previous() {
        // Wraps backwards. From 0, from -1 or from any index past the end it lands on the last
        // item; e.g. size 3 and index 0 give 2.
        if (!items.isEmpty())
            currentIndex = currentIndex > 0 && currentIndex <= items.size() ? currentIndex - 1 : items.size() - 1;
    }

    /**
     * MANUAL moves to the next item, wrapping. AUTOMATIC follows the repeat mode (ONE_TRACK stays,
     * ALL_TRACKS wraps, OFF stops at the end) and the order (SHUFFLE picks another index at random).
     * Returns whether there is a track to play next.
     */
    public boolean next(AdvanceMode mode) {
        int n = items.size();
        if (n == 0)
            return false;
        if (mode == AdvanceMode.AUTOMATIC) {
            // ONE_TRACK keeps the index so the same track plays again; with no valid current item
            // it falls through to the rules below.
            if (repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
                return true;
            // A single item cannot be shuffled to another, so it takes the sequential path below.
            if (playbackOrder == PlaybackOrder.SHUFFLE && n > 1) {
                // Draws from n-1 slots when there is a current item and shifts draws at or above
                // it up by one. The pick is therefore uniform and never repeats the current track;
                // e.g. n=4, current 1, draw 1 gives 2.
                int i = random.nextInt(isValidIndex(currentIndex) ? n - 1 : n);
                currentIndex = isValidIndex(currentIndex) && i >= currentIndex ? i + 1 : i;
                return true;
            }
            // At the last item with repeat OFF, automatic play ends and the index does not move.
            if (currentIndex + 1 >= n && repeatMode == RepeatMode.OFF)
                return false;
        }
        // Wraps to 0 past the end and starts at 0 from -1; e.g. with size 3, index 2 goes to 0 and
        // index 0 goes to 1. MANUAL always gets here, ignoring repeat and order.
        currentIndex = currentIndex + 1 >= n || currentIndex < 0 ? 0 : currentIndex + 1;
        return true;
    }

    /** True when an entry of the track-types array is a feed or a playlist to fetch. */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Returns at the first FEED or PLAYLIST entry; plain tracks alone, or an empty array, give
        // false.
        for (String type : context.getResources().getStringArray(typesArrayRes)) {
            AudioItem.TrackType t = AudioItem.TrackType.fromString(type);
            if (t == AudioItem.TrackType.FEED || t == AudioItem.TrackType.PLAYLIST)
                return true;
        }
        return false;
    }

    /**
     * Builds a playlist from the track arrays, fetching feeds and playlist files on the way. A long
     * job: {@link #cancel()} may be called from another thread while addTracks runs.
     */
    public static class Builder implements Job {
        /**
         * When key is set it wins over id as the source of the playlist's asset folder.
         */
        public String id, key, title;
        public PlaylistType type = PlaylistType.MANUAL;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Class name of the screen that shows one item. */
        public String detailActivity;
        public String protocol, host, basePath, contentPath;
        public String creator, info, annotation, image;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel() writes it from another thread while addTracks and the parsers
         * read it between entries, events and chunks.
         */
        private volatile PlaylistLoader.LoaderStatus status = PlaylistLoader.LoaderStatus.PENDING;
        /**
         * The connection in flight, published so that cancel() can disconnect it and break a
         * blocking read.
         */
        private volatile HttpURLConnection connection;

        public Builder(Context context) {
        }

        public Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            android.content.res.Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** One item per entry; a FEED entry gives its audio episodes, a PLAYLIST entry its tracks. */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A job cancelled before it starts stays CANCELLED instead of being switched to
            // RUNNING.
            if (isCancelled())
                return this;
            status = PlaylistLoader.LoaderStatus.RUNNING;
            // The arrays are parallel by index; titles, descriptions and types may be shorter and
            // then yield null through at().
            for (int i = 0; files != null && i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType trackType = AudioItem.TrackType.fromString(at(types, i));
                try {
                    if (trackType == AudioItem.TrackType.FEED)
                        parseFeed(fetch(files[i]));
                    else if (trackType == AudioItem.TrackType.PLAYLIST)
                        parsePlaylist(files[i], fetch(files[i]));
                    else
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), trackType));
                } catch (IOException | XmlPullParserException e) {
                    // The first failure ends the build. Items already added stay, but build() then
                    // returns null. A failure caused by cancel() is not reported as FAILED.
                    if (!isCancelled()) {
                        e.printStackTrace();
                        status = PlaylistLoader.LoaderStatus.FAILED;
                    }
                    return this;
                }
            }
            // FINISHED never overwrites CANCELLED, so a late cancel stays visible to the caller.
            if (!isCancelled())
                status = PlaylistLoader.LoaderStatus.FINISHED;
            return this;
        }

        /** The playlist, or null when a feed or playlist could not be fetched or read. */
        public Playlist build() {
            // Only FAILED gives null; after a cancel the playlist holds whatever items were
            // gathered up to that point.
            if (status == PlaylistLoader.LoaderStatus.FAILED)
                return null;
            Playlist p = new Playlist();
            p.id = id;
            p.title = title;
            String source = key != null ? key : id;
            // The folder is the text before the first slash, e.g. "news/daily" gives "news"; a
            // leading slash or no slash gives "".
            p.folder = source != null && source.indexOf('/') > 0 ? source.substring(0, source.indexOf('/')) : "";
            p.activityClassName = detailActivity != null ? detailActivity : "";
            // The simple class name, e.g. "a.b.Detail" gives "Detail"; without a detail screen it
            // falls back to id, then to "", keeping activityName non-null.
            p.activityName = detailActivity != null ? detailActivity.substring(detailActivity.lastIndexOf('.') + 1)
                    : id != null ? id : "";
            p.type = type;
            p.playbackOrder = playbackOrder;
            p.repeatMode = repeatMode;
            p.protocol = protocol;
            p.host = host;
            p.basePath = basePath;
            p.contentPath = contentPath;
            p.creator = creator;
            p.info = info;
            p.annotation = annotation;
            p.image = image;
            // The items are copied into the playlist's own list, so later Builder changes do not
            // reach it.
            p.items.addAll(items);
            return p;
        }

        public boolean isPending() {
            return status == PlaylistLoader.LoaderStatus.PENDING;
        }

        public boolean isRunning() {
            return status == PlaylistLoader.LoaderStatus.RUNNING;
        }

        /** Stops the job; a network read in progress is aborted. */
        public void cancel() {
            // Status is set before disconnecting so that the read failing next is taken as a
            // cancel, not as a failure.
            status = PlaylistLoader.LoaderStatus.CANCELLED;
            // Reads the volatile once, since fetch may clear it at the same time.
            HttpURLConnection c = connection;
            if (c != null)
                c.disconnect();
        }

        public boolean isCancelled() {
            return status == PlaylistLoader.LoaderStatus.CANCELLED;
        }

        private static String at(String[] array, int i) {
            // Null for a null array or an index past its end, instead of an exception for a short
            // array.
            return array != null && i < array.length ? array[i] : null;
        }

        private String fetch(String url) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect and 15 s per read, so a stalled server fails the entry instead of
            // blocking the job indefinitely.
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            // Published before the cancel check, so a racing cancel() is either seen by the check
            // or disconnects this connection.
            connection = c;
            try {
                if (isCancelled())
                    throw new IOException("cancelled");
                // Any status other than 200 fails the whole build through the IOException.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
                return read(c.getInputStream(), this);
            } finally {
                // Cleared before disconnecting, so a later cancel() finds nothing to close.
                connection = null;
                c.disconnect();
            }
        }

        /** RSS items or Atom entries with an audio enclosure, one item each. */
        private void parseFeed(String text) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, prefixed tags keep names like "itunes:duration", which the
            // checks below compare against.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(text));
            String album = null;
            AudioItem item = null;
            // Cancellation is checked on every parse event; a cancel keeps the items found so far.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                 event = parser.next()) {
                String name = parser.getName();
                // On a closing item or entry, the item is kept only if an audio enclosure gave it
                // a uri, and the feed title becomes its album.
                if (event == XmlPullParser.END_TAG && item != null && ("item".equals(name) || "entry".equals(name))) {
                    if (item.uri.length() > 0) {
                        item.album = album;
                        items.add(item);
                    }
                    item = null;
                }
                if (event != XmlPullParser.START_TAG)
                    continue;
                if ("item".equals(name) || "entry".equals(name)) {
                    item = new AudioItem();
                } else if (item == null) {
                    if ("title".equals(name) && album == null)
                        album = parser.nextText().trim();
                } else if ("enclosure".equals(name) || "link".equals(name) && "enclosure".equals(parser.getAttributeValue(null, "rel"))) {
                    String type = parser.getAttributeValue(null, "type");
                    String url = parser.getAttributeValue(null, "enclosure".equals(name) ? "url" : "href");
                    if (url != null && item.uri.length() == 0 && type != null && type.startsWith("audio/"))
                        item.uri = url.trim();
                } else if ("title".equals(name)) {
                    item.title = parser.nextText().trim();
                } else if ("description".equals(name) || "summary".equals(name) || "content".equals(name)) {
                    // The first of description, summary or content wins, so a later long content
                    // block does not replace a summary.
                    if (item.description == null)
                        item.description = parser.nextText().trim();
                } else if ("pubDate".equals(name) || "updated".equals(name) || "published".equals(name)) {
                    // The first of pubDate, updated or published is kept, as raw text.
                    if (item.date == null)
                        item.date = parser.nextText().trim();
                } else if ("itunes:duration".equals(name)) {
                    // itunes:duration may be plain seconds or colon-separated; parseDuration
                    // handles both.
                    item.duration = parseDuration(parser.nextText());
                } else if ("itunes:author".equals(name)) {
                    item.artist = parser.nextText().trim();
                }
            }
        }

        /** M3U, PLS or XSPF, told apart by their content. */
        private void parsePlaylist(String url, String text) throws IOException, XmlPullParserException {
            String trimmed = text.trim();
            // A leading "<" means XSPF, a "[playlist]" header in any case means PLS, and anything
            // else is read as M3U; the URL's extension plays no part.
            if (trimmed.startsWith("<"))
                parseXspf(trimmed);
            else if (trimmed.toLowerCase(java.util.Locale.US).startsWith("[playlist]"))
                parsePls(url, trimmed);
            else
                parseM3u(url, trimmed);
        }

        private void parseM3u(String base, String text) throws IOException {
            String title = null;
            int duration = 0;
            // An #EXTINF line sets duration and title for the next non-comment line only; other
            // lines starting with # are skipped.
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // E.g. "#EXTINF:-1,Radio" gives duration -1 (a stream) and title "Radio";
                    // without a comma the whole rest is the duration and the title is null.
                    duration = parseInt(line.substring(8, comma > 0 ? comma : line.length()));
                    title = comma > 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    // base is the playlist's own URL, so relative lines resolve against it; a line
                    // that is not a valid URL throws and fails the build.
                    addEntry(base, line, title, duration);
                    title = null;
                    duration = 0;
                }
            }
        }

        private void parsePls(String base, String text) throws IOException {
            // Integer keys keep entries in number order, so File2 comes before File10 whatever the
            // line order.
            TreeMap<Integer, String[]> entries = new TreeMap<>();
            for (String line : text.split("\r?\n")) {
                int eq = line.indexOf('=');
                // Keys are lower-cased, so File1 and FILE1 are the same field; lines without "="
                // or starting with "=" are ignored.
                String k = eq > 0 ? line.substring(0, eq).trim().toLowerCase(java.util.Locale.US) : "";
                // 0 is file, 1 is title, 2 is length; keys such as NumberOfEntries or Version
                // match none and are skipped.
                int field = k.startsWith("file") ? 0 : k.startsWith("title") ? 1 : k.startsWith("length") ? 2 : -1;
                if (field < 0)
                    continue;
                // The number after the prefix, e.g. "title3" gives 3; a key with no number, such
                // as a bare "file", gives 0.
                int n = parseInt(k.substring(field == 0 ? 4 : field == 1 ? 5 : 6));
                String[] entry = entries.get(n);
                if (entry == null)
                    entries.put(n, entry = new String[3]);
                // Only the first "=" splits the line, so values containing "=" stay whole; a
                // repeated key overwrites the earlier value.
                entry[field] = line.substring(eq + 1).trim();
            }
            for (String[] entry : entries.values()) {
                // Entries without a file line are dropped, and a missing length counts as 0.
                if (entry[0] != null)
                    addEntry(base, entry[0], entry[1], entry[2] != null ? parseInt(entry[2]) : 0);
            }
        }

        /** Duration -1 marks a live stream in M3U and PLS. */
        private void addEntry(String base, String location, String title, int duration) throws IOException {
            // A negative duration marks a stream and is stored as 0; e.g. -1 gives STREAM with
            // duration 0.
            AudioItem.TrackType trackType = duration < 0 ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE;
            AudioItem item = new AudioItem(new URL(new URL(base), location).toString(), title, null, trackType);
            item.duration = Math.max(duration, 0);
            items.add(item);
        }

        private void parseXspf(String text) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(text));
            AudioItem item = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                 event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.END_TAG && "track".equals(name) && item != null) {
                    if (item.uri.length() > 0)
                        items.add(item);
                    item = null;
                }
                if (event != XmlPullParser.START_TAG)
                    continue;
                if ("track".equals(name)) {
                    item = new AudioItem();
                } else if (item == null) {
                    // Before the first track, the header tags fill the Builder's own fields. Title
                    // is taken only when none was set, so a title given to the Builder is kept,
                    // while creator, info, annotation and image are overwritten from the file.
                    if ("title".equals(name) && title == null)
                        title = parser.nextText().trim();
                    else if ("creator".equals(name))
                        creator = parser.nextText().trim();
                    else if ("info".equals(name))
                        info = parser.nextText().trim();
                    else if ("annotation".equals(name))
                        annotation = parser.nextText().trim();
                    else if ("image".equals(name))
                        image = parser.nextText().trim();
                } else if ("location".equals(name) && item.uri.length() == 0) {
                    item.uri = parser.nextText().trim();
                } else if ("title".equals(name)) {
                    item.title = parser.nextText().trim();
                } else if ("creator".equals(name)) {
                    item.artist = parser.nextText().trim();
                } else if ("album".equals(name)) {
                    item.album = parser.nextText().trim();
                } else if ("annotation".equals(name)) {
                    item.description = parser.nextText().trim();
                } else if ("duration".equals(name)) {
                    // XSPF durations are in milliseconds; integer division gives whole seconds,
                    // e.g. 215500 gives 215.
                    item.duration = parseInt(parser.nextText()) / 1000;
                }
            }
        }

        /** Seconds from "SS", "MM:SS" or "HH:MM:SS". */
        private static int parseDuration(String text) {
            // Each part multiplies the running total by 60, e.g. "1:02:03" gives (1*60+2)*60+3 =
            // 3723; negative parts count as 0.
            int seconds = 0;
            for (String part : text.trim().split(":"))
                seconds = seconds * 60 + Math.max(parseInt(part), 0);
            return seconds;
        }

        private static int parseInt(String text) {
            try {
                // Decimals are truncated, e.g. "12.9" gives 12; blank or non-numeric text gives 0.
                return (int) Double.parseDouble(text.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /** A long job that can be cancelled from another thread. */
    private interface Job {
        boolean isCancelled();
    }

    /** Reads a stream as UTF-8 text, giving up when the job is cancelled. */
    private static String read(InputStream in, Job job) throws IOException {
        // Cancellation is checked after each chunk of up to 8 KB arrives; a blocked read ends only
        // through the connection's timeout or disconnect.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                if (job.isCancelled())
                    throw new IOException("cancelled");
                out.write(buffer, 0, n);
            }
            // Decoding the whole body at once means a multi-byte character split across chunks is
            // still read correctly.
            return out.toString("UTF-8");
        } finally {
            // Closes the stream on every path, including the cancel exception.
            in.close();
        }
    }

    /** Saves a playlist as JSON in the app's files dir, or loads one, with the time it was written. */
    public static class PlaylistLoader implements Job {
        public enum LoaderStatus { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Checked on load, so a JSON file of another kind fails instead of being misread.
         */
        private static final String FORMAT = "com.mivorio.dev137436.app311241.Playlist";

        /** When the file was written, epoch ms. */
        public long timestamp;
        /**
         * Public and volatile, so another thread can set CANCELLED directly; load then stops
         * reading and leaves the status as it is.
         */
        public volatile LoaderStatus status = LoaderStatus.PENDING;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file; unreadable content makes it failed. */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled())
                return;
            status = LoaderStatus.RUNNING;
            // I/O errors, including a missing file, reach the caller as exceptions; only
            // unreadable content sets FAILED.
            String text = read(new FileInputStream(new File(context.getFilesDir(), filename)), this);
            try {
                JSONObject o = new JSONObject(text);
                // A file of another format fails here even when it is valid JSON.
                if (!FORMAT.equals(o.getString("format")))
                    throw new JSONException("not a playlist file");
                timestamp = o.getLong("timestamp");
                playlist = fromJson(o.getJSONObject("playlist"));
            } catch (JSONException | IllegalArgumentException e) {
                if (!isCancelled())
                    status = LoaderStatus.FAILED;
                return;
            }
            if (!isCancelled())
                status = LoaderStatus.FINISHED;
        }

        /** The loaded playlist, null unless the load finished. */
        public Playlist getPlaylist(Context context) {
            // Also null while running, failed or cancelled, so callers need not check the status
            // first.
            return status == LoaderStatus.FINISHED ? playlist : null;
        }

        /** Writes the file atomically (temporary file, then rename) with the time now. */
        public void save(Context context, String filename) throws IOException {
            // Does not look at an earlier cancel; every run ends FINISHED or FAILED.
            status = LoaderStatus.RUNNING;
            File file = new File(context.getFilesDir(), filename);
            File temp = new File(context.getFilesDir(), filename + ".tmp");
            try {
                // Taken before serializing, so the file and this field hold the same time.
                timestamp = System.currentTimeMillis();
                JSONObject o = new JSONObject();
                o.put("format", FORMAT);
                o.put("timestamp", timestamp);
                o.put("playlist", toJson(playlist));
                try (FileOutputStream out = new FileOutputStream(temp)) {
                    out.write(o.toString().getBytes("UTF-8"));
                    // sync() forces the bytes to disk before the rename, so the file the rename
                    // exposes already has its contents stored.
                    out.getFD().sync();
                }
                // On the device's file system the rename replaces an existing file in one step, so
                // load sees either the old content or the new.
                if (!temp.renameTo(file))
                    throw new IOException("cannot write " + file);
                status = LoaderStatus.FINISHED;
            } catch (JSONException | IOException e) {
                status = LoaderStatus.FAILED;
                // The partial temp file is removed and the previous playlist file is left
                // untouched.
                temp.delete();
                // JSONException is wrapped, so callers handle only IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isPending() {
            return status == LoaderStatus.PENDING;
        }

        public boolean isRunning() {
            return status == LoaderStatus.RUNNING;
        }

        public boolean isCancelled() {
            return status == LoaderStatus.CANCELLED;
        }

        public boolean isFailed() {
            return status == LoaderStatus.FAILED;
        }

        /** Every field but the playback state, which belongs to the running service. */
        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            // Putting a null value drops the key; fromJson reads such fields back through text()
            // as null.
            o.put("id", p.id).put("title", p.title).put("folder", p.folder)
                    .put("activityClassName", p.activityClassName).put("activityName", p.activityName)
                    .put("type", p.type.name()).put("repeatMode", p.repeatMode.name())
                    .put("playbackOrder", p.playbackOrder.name()).put("protocol", p.protocol).put("host", p.host)
                    .put("basePath", p.basePath).put("contentPath", p.contentPath).put("creator", p.creator)
                    .put("info", p.info).put("annotation", p.annotation).put("image", p.image)
                    .put("currentIndex", p.currentIndex);
            JSONArray array = new JSONArray();
            for (AudioItem item : p.items) {
                array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist).put("album", item.album)
                        .put("date", item.date).put("year", item.year).put("duration", item.duration)
                        .put("type", item.type.name()));
            }
            return o.put("items", array);
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            Playlist p = new Playlist();
            p.id = text(o, "id");
            p.title = text(o, "title");
            // folder, the activity names, the enums, currentIndex and each item's uri, type and
            // duration are required; a missing one throws JSONException and the load fails.
            p.folder = o.getString("folder");
            p.activityClassName = o.getString("activityClassName");
            p.activityName = o.getString("activityName");
            p.type = PlaylistType.valueOf(o.getString("type"));
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.playbackOrder = PlaybackOrder.valueOf(o.getString("playbackOrder"));
            p.protocol = text(o, "protocol");
            p.host = text(o, "host");
            p.basePath = text(o, "basePath");
            p.contentPath = text(o, "contentPath");
            p.creator = text(o, "creator");
            p.info = text(o, "info");
            p.annotation = text(o, "annotation");
            p.image = text(o, "image");
            // Not checked against the item count; getItem returns null for an index out of range.
            p.currentIndex = o.getInt("currentIndex");
            JSONArray array = o.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject j = array.getJSONObject(i);
                AudioItem item = new AudioItem(j.getString("uri"), text(j, "title"), text(j, "description"),
                        AudioItem.TrackType.valueOf(j.getString("type")));
                item.artist = text(j, "artist");
                item.album = text(j, "album");
                item.date = text(j, "date");
                item.year = text(j, "year");
                item.duration = j.getInt("duration");
                p.items.add(item);
            }
            return p;
        }

        /** A string field that may be absent (null values are not stored). */
        private static String text(JSONObject o, String name) throws JSONException {
            // isNull is true both for an absent key and for JSON null, so either reads back as
            // null.
            return o.isNull(name) ? null : o.getString(name);
        }
    }
}
