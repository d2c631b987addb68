/*
 * Fills the Audio588520 track-info fields from an AudioItem alone, leaving artist, album, year and
 * shoutcast blank, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588520_ShowTrackInfoRunnable implements Runnable {
    final Audio588520 audio;
    final AudioItem item;
    Audio588520_ShowTrackInfoRunnable(Audio588520 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.setTrackInfoJpgArt();
        audio.updateTrackBookmarked();
        audio.trackInfoTitle = item.title;
        // The item carries only a title and description, so the other fields are cleared rather
        // than left over from an earlier track.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();
        audio.showingTrackInfo=true;
        audio.showDialog(2);
    }
}
