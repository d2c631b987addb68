/*
 * Load callback for one AudioItem: when onStatus reports port -3 or -1 it stores the url in the
 * held Audio588532's failedUrl, and loaded ShoutcastInfo goes with the item to
 * Audio588532.access$3100.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588532$16 implements HtmlFetchTask.LoadCallback {
    final Audio588532 this$0;
    final AudioItem val$audioItem;
    
    Audio588532$16(Audio588532 audio, AudioItem item) {
        this$0 = audio;
        val$audioItem = item;
    }

    @Override
    public final void onStatus(String url, int port) {
        if ((port == -3) || (port == -1)) {
            this$0.failedUrl = url;
        }
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
        Audio588532.access$3100(this$0, val$audioItem, info);
    }
}
