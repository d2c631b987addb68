/*
 * A fetch callback for one captured AudioItem. On success it passes the item and the ShoutcastInfo
 * to the Audio588531 instance through access$3100, and on error it may record the returned text.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588531$16 implements ShoutcastInfoFetcher.LoadCallback {
    final Audio588531 this$0;
    final AudioItem val$item;

    Audio588531$16(Audio588531 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override // com.mivorio.dev897117.app1027671.ShoutcastInfoFetcher.LoadCallback
    public final void onItemReady(ShoutcastInfo shoutcastInfo) {
        Audio588531.access$3100(this.this$0, this.val$item, shoutcastInfo);
    }

    @Override // com.mivorio.dev897117.app1027671.ShoutcastInfoFetcher.LoadCallback
    public final void onItemError(String str, int i) {
        // Only codes -3 and -1 keep the text in lastBadHtml; any other error code is ignored.
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = str;
        }
    }
}
