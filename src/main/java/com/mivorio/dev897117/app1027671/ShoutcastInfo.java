/*
 * Holds the listener counts, stream status, bitrate and song title that one Shoutcast status line
 * carries. Instances come either from parse or from the shared empty instance, whose numbers are 0
 * and whose title is empty.
 */
package com.mivorio.dev897117.app1027671;

/** Status of a Shoutcast stream server, as its status page (/7.html) gives it. */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The shared instance that stands for "no status". */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Parses the status line "currentListeners,streamStatus,peakListeners,maxListeners,
     * uniqueListeners,bitrate,songTitle"; returns null when the text is not such a line.
     */
    static ShoutcastInfo parse(String line) {
        // The limit of 7 keeps any commas in the song title inside the last field, so
        // "3,1,5,100,2,128,Hello, World" gives the title "Hello, World".
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // One non-numeric count rejects the whole line rather than leaving that field at 0.
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }

    /** The song now playing; empty when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
