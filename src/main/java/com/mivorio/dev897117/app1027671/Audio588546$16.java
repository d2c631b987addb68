/*
 * Passes the results of a TrackInfoDownloader download for one AudioItem back to the owning
 * Audio588546 instance.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588546$16
        implements TrackInfoDownloader.DownloadListener2 {

    Audio588546$16(Audio588546 Audio588546, AudioItem audioitem) {
        outer = Audio588546;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoDownloaded(TrackInfo2 trackinfo2) {
        Audio588546.access$3100(outer, item, trackinfo2);
    }

    @Override
    public final void onDownloadMessage(String s, int i) {
        // Only codes -3 and -1 store the text in downloadErrorMessage; other codes are ignored.
        if (i == -3 || i == -1) outer.downloadErrorMessage = s;
    }

    final Audio588546 outer;
    final AudioItem item;
}
