/*
 * Runs the status lookup on a background thread and hands the parsed result to the listener on the
 * main thread. doInBackground writes an HTTP/1.0 request by hand and reads the header a byte at a
 * time until the blank line, keeping only the first line. It checks that line for a 200 code, then
 * reads a capped body and passes it to ShoutcastStatus.parse. Cancellation is checked only while
 * the header is read.
 */
package com.mivorio.dev137436.app311241;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Reads the SHOUTcast v1 status page (/7.html) of a stream's host and port. The request goes over
 * a raw socket because v1 servers answer with "ICY 200 OK" instead of an HTTP status line. Any
 * failure gives {@link ShoutcastStatus#empty()}.
 */
public class ShoutcastStatusTask extends AsyncTask<String, Void, ShoutcastStatus> implements Cancelable {
    private static final int TIMEOUT_MS = 5000;
    private static final int MAX_HEADER = 8192;
    private static final int MAX_BODY = 16384;
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0 Mobile Safari/537.36";

    private final TrackInfoListener listener;

    public ShoutcastStatusTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastStatus doInBackground(String... urls) {
        if (urls == null || urls.length == 0 || urls[0] == null)
            return ShoutcastStatus.empty();
        Uri uri = Uri.parse(urls[0]);
        String host = uri.getHost();
        if (host == null)
            return ShoutcastStatus.empty();
        int port = uri.getPort() > 0 ? uri.getPort() : 80;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            // The timeout applies to each read, not to the whole exchange, so a slow server can
            // take longer in total.
            socket.setSoTimeout(TIMEOUT_MS);
            OutputStream out = socket.getOutputStream();
            out.write(("GET /7.html HTTP/1.0\r\nHost: " + host + ":" + port + "\r\nUser-Agent: " + USER_AGENT
                    + "\r\nAccept: */*\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = socket.getInputStream();
            // Header: up to the empty line.
            CharRingBuffer end = new CharRingBuffer(4);
            // Collects the first header line only, e.g. "ICY 200 OK", for the status check below.
            StringBuilder statusLine = new StringBuilder();
            boolean firstLine = true;
            int b, read = 0;
            // The four-character ring buffer holds just the last bytes read, enough to spot the
            // CRLF CRLF that ends the header without storing it.
            while (!end.endsWith("\r\n\r\n")) {
                // End of stream, more than 8192 header bytes or a cancel each give the empty
                // status.
                if ((b = in.read()) < 0 || ++read > MAX_HEADER || isCancelled())
                    return ShoutcastStatus.empty();
                end.addLast((char) b);
                if (b == '\n')
                    firstLine = false;
                else if (firstLine)
                    statusLine.append((char) b);
            }
            // " 200" matches both "HTTP/1.0 200 OK" and "ICY 200 OK".
            if (!statusLine.toString().contains(" 200"))
                return ShoutcastStatus.empty();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // The size is checked before each read, so the body can pass 16384 bytes by up to
            // 1023.
            while (body.size() < MAX_BODY && (n = in.read(buf)) > 0)
                body.write(buf, 0, n);
            return ShoutcastStatus.parse(new String(body.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return ShoutcastStatus.empty();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastStatus status) {
        // A null listener is allowed; a cancelled task gets onCancelled instead, so the listener
        // then hears nothing.
        if (listener != null)
            listener.onTrackInfo(status);
    }
}
