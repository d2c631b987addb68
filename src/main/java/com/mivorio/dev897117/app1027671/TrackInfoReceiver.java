/*
 * Fills the Audio588520 track-info fields for an AudioItem, taking title and description from the
 * item and artist, album and year from the received TrackInfo, then removes dialog 3 and shows
 * dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class TrackInfoReceiver implements TrackInfoListener {
    final Audio588520 audio;
    final AudioItem item;
    TrackInfoReceiver(Audio588520 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            audio.removeDialog(3);
            audio.setTrackInfoJpgArt();
            audio.trackInfoTitle = item.title;
            // A null TrackInfo clears artist, album and year so values from a previous track are
            // not shown.
            if (trackInfo != null) {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoYear = trackInfo.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            // The shoutcast field is always cleared on this path, whatever TrackInfo holds.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.updateTrackInfo();
            audio.showingTrackInfo=true;
            audio.updateTrackBookmarked();
            audio.showDialog(2);
    }
        
}
