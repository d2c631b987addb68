/*
 * Callback pair for a tag lookup: onTrackInfo receives the result, and onCancelled does nothing
 * unless overridden.
 */
package com.mivorio.dev897117.app1027671;

/** Receives the tags a track-info task read; info is null when the file gave none. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);

    /** The task was cancelled; no info follows. */
    default void onCancelled() {
    }
}
