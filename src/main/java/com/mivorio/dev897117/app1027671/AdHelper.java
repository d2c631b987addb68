/*
 * Declares what a screen needs from the audio cache: start a download for a URL, ask where cached
 * files live, ask whether a URL has an entry or a finished file, and hear of state changes.
 */
package com.mivorio.dev897117.app1027671;

/** What a screen asks of the audio cache: downloads and the state of cached URLs. */
public interface AdHelper {

    /** Told whenever the cache state of a URL changes. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    boolean download(String key);

    String getCacheDirectory();

    boolean hasItem(String key);

    boolean isCached(String key);
}
