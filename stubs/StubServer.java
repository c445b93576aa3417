/*
 * StubServer: the stand-in for the outside servers the app's resources name (a feed host, a
 * podcast host and a SHOUTcast v1 radio server). Not part of the app; JDK only, one file:
 *
 *     java stubs/StubServer.java [www-dir]
 *
 * Listens on 127.0.0.1:18089 and serves
 *   - the files under stubs/www (rss.xml, podcast.xml, ...), GET and HEAD, with Range support;
 *   - /audio/<name>.mp3 for every episode enclosure the feeds in stubs/www name: silent MPEG-1
 *     Layer III frames made here, as many bytes as the enclosure's length attribute says, sent at
 *     EPISODE_BYTES_PER_SECOND (a modest connection: a download takes a few seconds);
 *   - /stream1 and /stream2: SHOUTcast-compatible streams ("ICY 200 OK", icy-name, icy-br, ...,
 *     in-band StreamTitle metadata when the client sends "Icy-MetaData: 1"), endless silent MPEG
 *     audio sent at the stream's bitrate; each stream's current track title changes every
 *     TITLE_SECONDS;
 *   - /7.html: SHOUTcast v1 status "<html><body>current,status,peak,max,unique,bitrate,songtitle
 *     </body></html>", computed here: current = open stream connections, status = 1, peak = most
 *     connections open at once, max = MAX_LISTENERS, unique = distinct client addresses of the
 *     open connections, bitrate and song title of the stream opened last (stream1 when none is).
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Serves HTTP on the loopback address, one daemon thread per connection. handle reads the request
 * head and routes it: station paths go to stream, /7.html to status, and episode paths (collected
 * by findEpisodes before the accept loop starts) to paced silent MP3 bodies. Everything else goes
 * to serveFile. listeners, peak and lastOpened are shared between connection threads and only
 * touched under the listeners lock: stream adds and removes its own socket, and status reads them.
 */
public class StubServer {
    static final int PORT = 18089;
    static final int MAX_LISTENERS = 32;
    static final int TITLE_SECONDS = 20;
    static final int META_INT = 8192;
    static final int EPISODE_BYTES_PER_SECOND = 16000;

    /** One radio station: its ICY headers, bitrate and the titles it cycles through. */
    record Station(String path, String name, String genre, int kbps, String[] titles) {
        String title() {
            long slot = (System.currentTimeMillis() - START) / 1000 / TITLE_SECONDS;
            return titles[(int) (slot % titles.length)];
        }
    }

    static final long START = System.currentTimeMillis();
    static final Map<String, Station> STATIONS = new LinkedHashMap<>();
    static {
        STATIONS.put("/stream1", new Station("/stream1", "Loopback Jazz", "Jazz", 64, new String[] {
                "The Loopback Quartet - Blue Localhost", "Ada Byte Trio - Round Trip, Take 2", "Port 18089 Ensemble - Late Night Packets"}));
        STATIONS.put("/stream2", new Station("/stream2", "Loopback Talk", "Talk", 32, new String[] {
                "Morning Desk - Headlines", "Interview: The People Behind the Radio", "Call-in Hour, Part 1"}));
    }

    /** Open stream connections: socket -> station. */
    static final Map<Socket, Station> listeners = new LinkedHashMap<>();
    static int peak;
    static Station lastOpened = STATIONS.get("/stream1");

    static Path www;
    /** /audio/<name>.mp3 -> byte length, from the enclosures of the feeds in www. */
    static final Map<String, Long> episodes = new HashMap<>();

    public static void main(String[] args) throws IOException {
        www = Paths.get(args.length > 0 ? args[0] : Files.isDirectory(Paths.get("stubs/www")) ? "stubs/www" : "www").toAbsolutePath();
        findEpisodes();
        ServerSocket server;
        try {
            server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            System.err.println("StubServer: cannot listen on 127.0.0.1:" + PORT + ": " + e.getMessage());
            System.exit(1);
            return;
        }
        System.out.println("StubServer on http://127.0.0.1:" + PORT + "/ serving " + www + ", streams "
                + STATIONS.keySet() + ", episodes " + episodes.keySet());
        while (true) {
            Socket socket = server.accept();
            Thread thread = new Thread(() -> handle(socket), "client");
            thread.setDaemon(true);
            thread.start();
        }
    }

    static void findEpisodes() throws IOException {
        if (!Files.isDirectory(www))
            return;
        Pattern enclosure = Pattern.compile("<enclosure\\b[^>]*>");
        Pattern url = Pattern.compile("url=\"https?://127\\.0\\.0\\.1:" + PORT + "(/audio/[A-Za-z0-9_.-]+\\.mp3)\"");
        Pattern length = Pattern.compile("length=\"(\\d+)\"");
        try (Stream<Path> files = Files.list(www)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (!file.toString().endsWith(".xml"))
                    continue;
                Matcher tags = enclosure.matcher(Files.readString(file));
                while (tags.find()) {
                    Matcher u = url.matcher(tags.group()), l = length.matcher(tags.group());
                    if (u.find())
                        episodes.put(u.group(1), l.find() ? Long.parseLong(l.group(1)) : 96000L);
                }
            }
        }
    }

    static void handle(Socket socket) {
        try (socket) {
            socket.setSoTimeout(15000);
            InputStream in = socket.getInputStream();
            String head = readHead(in);
            if (head == null)
                return;
            String[] lines = head.split("\r\n");
            String[] request = lines[0].split(" ");
            if (request.length < 2)
                return;
            Map<String, String> headers = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0)
                    headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.US), lines[i].substring(colon + 1).trim());
            }
            String method = request[0], path = request[1];
            int query = path.indexOf('?');
            if (query >= 0)
                path = path.substring(0, query);
            OutputStream out = socket.getOutputStream();
            Station station = STATIONS.get(path);
            if (station != null && method.equals("GET"))
                stream(socket, out, station, "1".equals(headers.get("icy-metadata")));
            else if (path.equals("/7.html"))
                respond(out, method, 200, "text/html", status().getBytes(StandardCharsets.UTF_8), null);
            else if (episodes.containsKey(path))
                respond(out, method, 200, "audio/mpeg", silence(32, 48000, episodes.get(path)), headers.get("range"), EPISODE_BYTES_PER_SECOND);
            else
                serveFile(out, method, path, headers.get("range"));
        } catch (IOException e) {
            // client went away
        }
    }

    static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b, state = 0;
        while ((b = in.read()) >= 0 && head.size() < 16384) {
            head.write(b);
            state = (b == '\r' && (state == 0 || state == 2)) || (b == '\n' && (state == 1 || state == 3)) ? state + 1 : 0;
            if (state == 4)
                return head.toString(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    static void serveFile(OutputStream out, String method, String path, String range) throws IOException {
        Path file = www.resolve(path.substring(1)).normalize();
        if (!file.startsWith(www) || !Files.isRegularFile(file)) {
            respond(out, method, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        respond(out, method, 200, contentType(file.getFileName().toString()), Files.readAllBytes(file), range);
    }

    static String contentType(String name) {
        String n = name.toLowerCase(Locale.US);
        if (n.endsWith(".xml")) return "application/rss+xml; charset=utf-8";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    /** HTTP/1.0 reply; "Range: bytes=a-b" gives 206 with that part. */
    static void respond(OutputStream out, String method, int code, String type, byte[] body, String range) throws IOException {
        respond(out, method, code, type, body, range, 0);
    }

    /** The same, the body sent at bytesPerSecond (0 = at once). */
    static void respond(OutputStream out, String method, int code, String type, byte[] body, String range, int bytesPerSecond) throws IOException {
        int from = 0, to = body.length - 1;
        Matcher m = range != null ? Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range) : null;
        // Only one range (a-b, a- or -b) is honoured. A list such as bytes=0-9,20-29 fails the
        // match, so the whole body goes out as 200, which HTTP permits; some servers answer a list
        // with a multipart 206 instead.
        if (m != null && m.matches() && code == 200 && (m.group(1).length() > 0 || m.group(2).length() > 0)) {
            if (m.group(1).length() == 0) {
                from = Math.max(0, body.length - Integer.parseInt(m.group(2)));
            } else {
                from = Integer.parseInt(m.group(1));
                if (m.group(2).length() > 0)
                    to = Math.min(to, Integer.parseInt(m.group(2)));
            }
            if (from > to) {
                out.write(("HTTP/1.0 416 Range Not Satisfiable\r\nContent-Range: bytes */" + body.length
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            code = 206;
        }
        StringBuilder head = new StringBuilder("HTTP/1.0 ").append(code).append(code == 200 ? " OK" : code == 206 ? " Partial Content" : " Not Found")
                .append("\r\nServer: StubServer\r\nContent-Type: ").append(type)
                .append("\r\nContent-Length: ").append(to - from + 1).append("\r\nAccept-Ranges: bytes\r\nConnection: close\r\n");
        if (code == 206)
            head.append("Content-Range: bytes ").append(from).append('-').append(to).append('/').append(body.length).append("\r\n");
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        if (method.equals("HEAD"))
            to = from - 1;
        int chunk = bytesPerSecond > 0 ? Math.max(1, bytesPerSecond / 10) : to - from + 1;
        for (int at = from; at <= to; at += chunk) {
            out.write(body, at, Math.min(chunk, to - at + 1));
            out.flush();
            if (bytesPerSecond > 0 && at + chunk <= to) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** The SHOUTcast v1 status line of /7.html. */
    static String status() {
        int current, unique;
        Station station;
        synchronized (listeners) {
            current = listeners.size();
            Set<InetAddress> addresses = new HashSet<>();
            for (Socket s : listeners.keySet())
                addresses.add(s.getInetAddress());
            unique = addresses.size();
            station = lastOpened;
        }
        // The max field is always the fixed MAX_LISTENERS (32), whereas a SHOUTcast server reports
        // its configured listener limit.
        return "<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + "," + unique + "," + station.kbps + ","
                + station.title() + "</body></html>";
    }

    static void stream(Socket socket, OutputStream out, Station station, boolean metadata) throws IOException {
        synchronized (listeners) {
            if (listeners.size() >= MAX_LISTENERS) {
                out.write("ICY 400 Server Full\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            listeners.put(socket, station);
            peak = Math.max(peak, listeners.size());
            lastOpened = station;
        }
        try {
            out.write(("ICY 200 OK\r\nicy-notice1: <BR>This stream is served by StubServer<BR>\r\n"
                    + "icy-notice2: SHOUTcast-compatible stand-in<BR>\r\nicy-name: " + station.name + "\r\nicy-genre: " + station.genre
                    + "\r\nicy-url: http://127.0.0.1:" + PORT + station.path + "\r\ncontent-type: audio/mpeg\r\nicy-pub: 0\r\nicy-br: "
                    + station.kbps + "\r\n" + (metadata ? "icy-metaint: " + META_INT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            // Unlike a SHOUTcast server relaying its source, this repeats one generated frame. At
            // 48000 Hz a 1152-sample frame lasts 24 ms; at 64 kbps it is 144 * 64000 / 48000 = 192
            // bytes, giving 8000 bytes a second, the advertised bitrate.
            byte[] frame = silence(station.kbps, 48000, 0);
            int frameMs = 24, sinceMeta = 0;
            long sent = 0, begin = System.currentTimeMillis();
            String lastTitle = null;
            socket.setSoTimeout(0);
            while (true) {
                // Keep about one second ahead of real time, then pace at the bitrate.
                long due = (System.currentTimeMillis() - begin + 1000) / frameMs;
                if (sent >= due) {
                    try {
                        Thread.sleep(frameMs * 4L);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                for (int i = 0; i < frame.length; ) {
                    int n = metadata ? Math.min(frame.length - i, META_INT - sinceMeta) : frame.length - i;
                    out.write(frame, i, n);
                    i += n;
                    sinceMeta += n;
                    if (metadata && sinceMeta == META_INT) {
                        String title = station.title();
                        out.write(metaBlock(title.equals(lastTitle) ? null : title));
                        lastTitle = title;
                        sinceMeta = 0;
                    }
                }
                sent++;
                if (sent % 10 == 0)
                    out.flush();
            }
        } catch (SocketException e) {
            // listener left
        } finally {
            synchronized (listeners) {
                listeners.remove(socket);
            }
        }
    }

    /** ICY metadata block: a length byte (x16) and "StreamTitle='...';" padded with zeros; null = no change. */
    static byte[] metaBlock(String title) {
        if (title == null)
            return new byte[] {0};
        byte[] text = ("StreamTitle='" + title.replace("'", "`") + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = Math.min(255, (text.length + 15) / 16);
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(text, 0, block, 1, Math.min(text.length, blocks * 16));
        return block;
    }

    /**
     * Silent MPEG-1 Layer III audio, mono: frames of 1152 samples whose side information is all
     * zero (no coded data, so a decoder outputs silence). length 0 = one frame; otherwise exactly
     * length bytes (the last frame may be cut short).
     */
    static byte[] silence(int kbps, int sampleRate, long length) {
        int[] rates = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int rateIndex = 1;
        for (int i = 0; i < rates.length; i++)
            if (rates[i] == kbps)
                rateIndex = i + 1;
        int srIndex = sampleRate == 44100 ? 0 : sampleRate == 48000 ? 1 : 2;
        List<byte[]> frames = new ArrayList<>();
        long total = 0, padAcc = 0;
        do {
            // 144 * bitrate / samplerate bytes a frame; padding frames keep the average exact (44.1 kHz).
            long exact = 144L * kbps * 1000;
            int size = (int) (exact / sampleRate);
            padAcc += exact % sampleRate;
            int padding = 0;
            if (padAcc >= sampleRate) {
                padAcc -= sampleRate;
                padding = 1;
            }
            byte[] frame = new byte[size + padding];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB; // MPEG-1, Layer III, no CRC
            frame[2] = (byte) ((rateIndex << 4) | (srIndex << 2) | (padding << 1));
            frame[3] = (byte) 0xC0; // mono
            frames.add(frame);
            total += frame.length;
        } while (length > 0 && total < length);
        byte[] all = new byte[(int) (length > 0 ? length : total)];
        int at = 0;
        for (byte[] f : frames) {
            int n = Math.min(f.length, all.length - at);
            System.arraycopy(f, 0, all, at, n);
            at += n;
        }
        return all;
    }
}
