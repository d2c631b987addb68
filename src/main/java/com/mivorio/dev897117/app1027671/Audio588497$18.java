/*
 * Ends a track info request without a result: it closes dialog 3 and shows dialog 2 with only the
 * item's title and URL filled. Unlike the listener in Audio588497$17, updateControls runs here
 * before trackInfoAvailable is set.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588497$18 implements Runnable {
    Audio588497$18 (Audio588497 audio, AudioItem item) {
        this.audio  = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopTrackInfoRequest();
        audio.updateControls();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoUrl = item.url;
        audio.updateTrackInfo();
        audio.trackInfoAvailable = true;
        audio.showDialog(2);
    }

    private final Audio588497 audio;

    private final AudioItem item;
}
