/*
 * Listener for one audio item that passes downloaded Shoutcast info for that item back to
 * Audio588490, and keeps the given HTML on it only for error codes -3 or -1.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588490$16 implements ShoutcastInfoDownloader.Listener {
    final Audio588490 audio;
    final AudioItem item;

    Audio588490$16(final Audio588490 audio588490, final AudioItem item) {
        this.audio = audio588490;
        this.item = item;
    }

    @Override
    public final void onInfoDownloaded(final ShoutcastInfo shoutcastInfo) {
        Audio588490.access$3100(this.audio, this.item, shoutcastInfo);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        if (n == -3 || n == -1) {
            this.audio.lastBadHtml = lastBadHtml;
        }
    }
}
