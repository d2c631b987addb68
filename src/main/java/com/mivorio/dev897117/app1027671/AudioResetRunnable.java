/*
 * Clears the pending lookup and item on an Audio588521 and fills its track-info fields from the
 * AudioItem alone, with blank artist, album, year and shoutcast. It then replaces dialog 3 with
 * dialog 2, the same as AudioInfoListener does for a null result.
 */
package com.mivorio.dev897117.app1027671;

final class AudioResetRunnable implements Runnable {

    final Audio588521 audio;
    final AudioItem item;

    AudioResetRunnable(Audio588521 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
