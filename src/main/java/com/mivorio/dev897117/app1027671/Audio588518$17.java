/*
 * Fills the Audio588518 track info fields from the item and any fetched TrackInfo, then swaps
 * dialog 3 for dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588518$17 implements TrackInfoListener {
    final AudioItem item;
    final Audio588518 audio;

    Audio588518$17(Audio588518 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        Audio588518.access$4900(audio);

        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            // With no info, artist, album and year are blank strings rather than null.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        Audio588518.access$4700(audio);
        audio.showingTrackInfo = true;
        Audio588518.access$5100(audio);
        audio.showDialog(2);

    }
}
