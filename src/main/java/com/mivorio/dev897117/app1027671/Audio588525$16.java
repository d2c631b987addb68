/*
 * Download callback tied to one Audio588525 screen and one AudioItem: a successful download
 * applies the track info to that item, and errors with code -3 or -1 store their message on the
 * screen while other codes are ignored.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588525$16 implements Downloader.DownloadListener2 {

    final Audio588525 this$0;
    final AudioItem val$item;

    Audio588525$16(Audio588525 audio588525, AudioItem audioitem) {
        this.this$0 = audio588525;
        this.val$item = audioitem;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackinfo2) {
        Audio588525.applyTrackInfo(this.this$0, val$item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            this.this$0.errorMessage = s;
        }
    }
}
