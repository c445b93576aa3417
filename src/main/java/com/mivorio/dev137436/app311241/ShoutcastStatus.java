/*
 * Holds the counters and song title read from a SHOUTcast v1 status body. parse returns a new
 * instance on success and the shared empty instance on every failure, so callers can test for "no
 * status" by identity.
 */
package com.mivorio.dev137436.app311241;

/**
 * Status of a SHOUTcast stream, as its v1 status page /7.html reports it. The shared
 * {@link #empty()} instance means "no stream status".
 */
public final class ShoutcastStatus {
    /**
     * Its fields are public and mutable, so writing to it would change every empty result at once.
     */
    private static final ShoutcastStatus EMPTY = new ShoutcastStatus();

    /** 0 = offline. */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    public String getSongTitle() {
        return songTitle;
    }

    public static ShoutcastStatus empty() {
        return EMPTY;
    }

    /**
     * Parses the body of /7.html: "current,status,peak,max,unique,bitrate,songtitle" inside HTML
     * tags; the song title may hold commas. A short or malformed body gives {@link #empty()}.
     */
    static ShoutcastStatus parse(String body) {
        if (body == null)
            return EMPTY;
        // Tags are removed and the split is limited to 7, so commas after the sixth stay in the
        // title: "<body>3,1,10,100,5,128,A, B</body>" gives the title "A, B".
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return EMPTY;
        ShoutcastStatus status = new ShoutcastStatus();
        try {
            status.currentListeners = Integer.parseInt(fields[0].trim());
            status.streamStatus = Integer.parseInt(fields[1].trim());
            status.peakListeners = Integer.parseInt(fields[2].trim());
            status.maxListeners = Integer.parseInt(fields[3].trim());
            status.uniqueListeners = Integer.parseInt(fields[4].trim());
            status.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // One non-numeric counter gives the empty status, never a partly filled one.
            return EMPTY;
        }
        status.songTitle = fields[6].trim();
        return status;
    }
}
