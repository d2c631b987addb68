/*
 * Passes download results for one AudioItem to the enclosing Audio588495: track info goes to its
 * access$3100 helper along with the item, and errors with code -3 or -1 store their message in
 * lastBadHtml, while other codes are ignored.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588495$16 implements Downloader.DownloadListener2 {
    final Audio588495 this$0;
    final AudioItem item;

    Audio588495$16(Audio588495 audio, AudioItem item) {
        this$0 = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2) {
        Audio588495.access$3100(this$0, item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i) {
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }
}
