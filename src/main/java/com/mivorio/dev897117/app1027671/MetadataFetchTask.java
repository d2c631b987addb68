package com.mivorio.dev897117.app1027671;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote audio file by its URL and hands them to a listener. */
public class MetadataFetchTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public MetadataFetchTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // The retriever throws for an address it cannot reach or a file it cannot read.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }

    @Override
    protected void onCancelled(TrackInfo info) {
        listener.onCancelled();
    }
}
