/*
 * Load callback tied to one AudioItem: on success it hands the item and the ShoutcastInfo to
 * Audio588499.access$3100. On error codes -3 or -1 it keeps the returned string in lastBadHtml.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588499$16 implements HtmlFetchTask.LoadCallback {
    final Audio588499 outer;
    final AudioItem val$item;
    
    Audio588499$16(Audio588499 audio588499, AudioItem audioitem) {
        this.outer = audio588499;
        this.val$item = audioitem;
    }
    
    @Override
    final public void onInfoLoaded(ShoutcastInfo shoutcastinfo) {
        Audio588499.access$3100(this.outer, this.val$item, shoutcastinfo);
    }
    
    @Override
    final public void onLoadError(String string, int n) {
        if (n == -3 || n == -1)
            this.outer.lastBadHtml = string;
    }
}
