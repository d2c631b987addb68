/*
 * Passes download results for one AudioItem to Audio588524, and saves message text as the
 * activity's errorText for two specific status codes.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588524$16 implements Downloader.Callback {
    final Audio588524 audio;
    final AudioItem val$item;

    Audio588524$16(Audio588524 audio, AudioItem item) {
        this.audio = audio;
        this.val$item = item;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        Audio588524.access$3100(this.audio, this.val$item, info);
    }

    @Override
    public final void onMessage(String text, int httpstatus) {
        // Messages with any other status code are dropped.
        if (httpstatus == -3 || httpstatus == -1) {
            this.audio.errorText = text;
        }
    }
}
