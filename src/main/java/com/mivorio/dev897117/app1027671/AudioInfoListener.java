/*
 * Fills an Audio588521's track-info fields once the info lookup for one AudioItem returns, then
 * replaces dialog 3 with dialog 2. Title and description always come from the item, and a null
 * TrackInfo blanks the artist, album and year.
 */
package com.mivorio.dev897117.app1027671;

final class AudioInfoListener implements TrackInfoListener {

    final AudioItem item;
    final Audio588521 audio;

    AudioInfoListener(Audio588521 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }
}
