/*
 * Handles a track info result for one item: it closes dialog 3, stops the request, fills the info
 * fields from the item and the result, then marks the info available and shows dialog 2. A null
 * result leaves artist, album and year empty.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588497$17 implements TrackInfoListener {
    Audio588497$17 (Audio588497 audio, AudioItem item) {
        this.audio = audio;
        this.item  = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);

        audio.stopTrackInfoRequest();
        audio.infoTitle = item.title;

        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoYear = trackInfo.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoUrl = item.url;

        // updateTrackInfo runs before trackInfoAvailable is set, and updateControls runs after it.
        audio.updateTrackInfo();
        audio.trackInfoAvailable = true;

        audio.updateControls();
        audio.showDialog(2);
    }

    private final Audio588497 audio;

    private final AudioItem item;
}
