/*
 * Receives the result of an HtmlFetchTask for one AudioItem. On success it hands the item and
 * ShoutcastInfo to the Audio588518 instance through a static accessor; on some errors it keeps the
 * unusable HTML.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588518$16 implements HtmlFetchTask.LoadCallback {
    final AudioItem item;
    final Audio588518 audio;

    Audio588518$16(Audio588518 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
        Audio588518.access$3100(this.audio, this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Keep the HTML that could not be used for error codes -3 and -1
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = html;
        }
    }
}
