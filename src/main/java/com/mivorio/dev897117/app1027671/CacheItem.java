/*
 * Holds one URL's cache record as public mutable fields. empty() gives a fresh record in state
 * NONE, with empty path strings, not completed and progress 0.
 */
package com.mivorio.dev897117.app1027671;

/** The cache record of one URL: its state, the path of its file and whether the file is complete. */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, STREAMING, PLAYING, PAUSED, STOPPED, READY, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;

    /** Absolute path of the cached file. */
    public String fileName = "";

    /** True once the file has been downloaded completely. */
    public boolean completed;

    public String tempPath = "";

    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
