/*
 * Download listener bound to one Audio588497 and one AudioItem: track info goes to handleTrackInfo
 * for that item, error codes -3 and -1 record the file in errorFile, and other errors are ignored.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588497$16 implements Downloader.DownloadListener2 {
    Audio588497$16 (Audio588497 audio, AudioItem item) {
        this.audio  = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        audio.handleTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(String file, int error) {
        // remember the file for these two error codes
        if (error == -3
                || error == -1) {
            audio.errorFile = file;
        }
    }

    private final Audio588497 audio;

    private final AudioItem item;
}
