/*
 * Forwards track info for one AudioItem to Audio588534 and keeps the message of a status update
 * with code -3 or -1 as lastErrorMessage.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588534$16 implements Downloader.DownloadListener2 {
    final Audio588534 this$0;
    final AudioItem val$item;

    Audio588534$16(Audio588534 audio, AudioItem audioitem) {
        this.this$0 = audio;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2) {
        Audio588534.access$3100(this.this$0, val$item, trackinfo2);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Messages with any other code are ignored, and a later matching message overwrites an
        // earlier one.
        if (i == -3 || i == -1) {
            this.this$0.lastErrorMessage = s;
        }
    }
}
