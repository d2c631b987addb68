/*
 * Callback for one audio item's HTML fetch: a loaded result goes with the item to
 * Audio588513.access$3100, and on failure codes -1 or -3 the failed HTML is kept in lastBadHtml,
 * other codes being ignored.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588513$16 implements HtmlFetchTask.LoadCallback {
    final Audio588513 this$0;
    final AudioItem val$a;

    Audio588513$16(final Audio588513 audio, final AudioItem item) {
        this.this$0 = audio;
        this.val$a = item;
    }
    
    @Override
    public final void onLoaded(final ShoutcastInfo shoutcastInfo) {
        Audio588513.access$3100(this$0, this.val$a, shoutcastInfo);
    }
    
    @Override
    public final void onFailure(final String lastBadHtml, final int n) {
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
