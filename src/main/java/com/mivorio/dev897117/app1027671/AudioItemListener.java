/*
 * Receives stream info fetched for one item and passes it to showTrackInfo on the outer object.
 */
package com.mivorio.dev897117.app1027671;

final class AudioItemListener implements HtmlFetchTask.LoadCallback {
    final Audio588486 outer;
    final AudioItem item;

    AudioItemListener(Audio588486 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onLoadError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other errors are
        // dropped.
        if (errorCode == -3
            || errorCode == -1) {
            outer.lastBadHtml = html;
        }
    }
}
