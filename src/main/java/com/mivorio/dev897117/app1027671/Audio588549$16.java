/*
 * Listener for one item's track-info download: a result goes to the activity through access$3100
 * with the captured item, and an error message is kept in trackInfoError only for codes -3 and -1.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588549$16 implements Downloader.DownloadListener2 {
    final Audio588549 audio;
    final AudioItem item;

    Audio588549$16(Audio588549 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        Audio588549.access$3100(this.audio, this.item, trackInfo);
    }

    @Override
    public final void onError(String message, int code) {
        if ((code == -3) || (code == -1))
            this.audio.trackInfoError = message;
    }
}
