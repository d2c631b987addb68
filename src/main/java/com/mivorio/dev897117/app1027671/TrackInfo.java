/*
 * Copies the artist, album, year, genre and title tags out of a MediaMetadataRetriever whose data
 * source is already set. The values are held in plain fields, so they stay usable after TagTask
 * releases the retriever.
 */
package com.mivorio.dev897117.app1027671;

import android.media.MediaMetadataRetriever;

/** Tags of an audio file; a tag the file lacks is null. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String genre;
    public String title;

    /** Reads the tags of the retriever's data source. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    }
}
