/*
 * Handles an HtmlFetchTask load for one AudioItem: fetched Shoutcast info goes to the outer
 * Audio588528 with that item, and some messages become its error text.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588528$16 implements HtmlFetchTask.LoadCallback {
    final Audio588528 outer;
    final AudioItem item;

    Audio588528$16(Audio588528 audio588528, AudioItem audioItem) {
        this.outer = audio588528;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
        Audio588528.access$3100(this.outer, this.item, shoutcastInfo);
    }

    @Override
    public final void onMessage(String str, int i) {
        // -3 and -1 carry an error message
        if (i == -3 || i == -1) {
            // Other codes are ignored; a later error message replaces an earlier one.
            this.outer.errorMessage = str;
        }
    }
}
