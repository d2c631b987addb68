/*
 * Handles one fetch result for a fixed Audio588493 and AudioItem: on success, the ShoutcastInfo
 * goes to access$3100 together with that item.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588493$16 implements HtmlFetchTask.LoadCallback {

    final Audio588493 this$0;
    final AudioItem val$item;

    Audio588493$16(Audio588493 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
        Audio588493.access$3100(this$0, val$item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the html in lastBadHtml; any other error code is ignored.
        if (code == -3 || code == -1) {
            this$0.lastBadHtml = html;
        }
    }
}
