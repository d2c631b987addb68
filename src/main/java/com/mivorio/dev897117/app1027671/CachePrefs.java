/*
 * Holds static cache settings. Caching counts as enabled when AudioCacheMap's default directory
 * exists or can be created, and auto-download is always on.
 */
package com.mivorio.dev897117.app1027671;

import java.io.File;

/** The cache settings the screens read. The app has no settings screen, so these are its defaults. */
public final class CachePrefs {

    private CachePrefs() {
    }

    /** True when the cache directory exists or can be made. */
    public static boolean isCacheEnabled() {
        File dir = new File(AudioCacheMap.defaultDirectory());
        // mkdirs() runs only when the directory is missing, so the first call may create it; a
        // plain file at that path makes the answer false.
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Queued downloads are started without asking again. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
