/*
 * Specializes TagTask for URL input. Its only step is pointing the MediaMetadataRetriever at the
 * URL; everything else is left to TagTask.
 */
package com.mivorio.dev897117.app1027671;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file by its URL and hands them to a listener. */
public class MetadataFetchTask extends TagTask<String> {
    public MetadataFetchTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        // Passing an empty header map uses the remote-URL overload without extra request headers.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
