/*
 * Fallback that shows the track info dialog using only the item's title and description, leaving
 * artist, album, year and Shoutcast blank.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588518$18 implements Runnable {
    final AudioItem item;
    final Audio588518 audio;

    Audio588518$18(Audio588518 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio588518.access$4900(audio);
        Audio588518.access$5100(audio);

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        Audio588518.access$4700(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);

    }
}
