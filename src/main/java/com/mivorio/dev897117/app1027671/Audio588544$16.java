/*
 * Receives the HtmlFetchTask result for one AudioItem: ShoutcastInfo goes to
 * Audio588544.access$3100 together with that item, and some errors keep the returned HTML.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588544$16 implements HtmlFetchTask.LoadCallback {
    final /* synthetic */ Audio588544 outer;
    final /* synthetic */ AudioItem item;

    Audio588544$16(Audio588544 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        Audio588544.access$3100(outer, item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 store the HTML in lastBadHtml; other codes are ignored.
        if ((code == -3) || (code == -1))
            outer.lastBadHtml = html;
    }
}
