/*
 * Reads one file's tags on a background thread and reports them to a listener. doInBackground
 * hands only files[0] to the subclass's setDataSource, builds a TrackInfo from the retriever and
 * releases the retriever whatever happens. The result, or null when reading failed, then reaches
 * the listener on the main thread through onPostExecute. A cancelled task calls onCancelled
 * instead.
 */
package com.mivorio.dev897117.app1027671;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an audio file with MediaMetadataRetriever and hands them to a listener. */
abstract class TagTask<P> extends TrackInfoTask<P, TrackInfo> {
    private final TrackInfoListener listener;

    TagTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /** Points the retriever at the file; throws a RuntimeException when it cannot be read. */
    abstract void setDataSource(MediaMetadataRetriever retriever, P file);

    @Override
    protected TrackInfo doInBackground(P... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, files[0]);
            // TrackInfo copies every tag here, before the finally block releases the retriever.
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
