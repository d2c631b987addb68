/*
 * Fills the held Audio588532's info fields for one AudioItem with its title and description and
 * empty track fields, then shows dialog 2; unlike Audio588532$17 it calls access$5100 before
 * setting the fields.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588532$18 implements Runnable {
    final Audio588532 this$0;
    final AudioItem val$audioItem;
    
    Audio588532$18(Audio588532 audio, AudioItem item) {
        this$0 = audio;
        val$audioItem = item;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio588532.access$4900(this$0);
        Audio588532.access$5100(this$0);
        this$0.infoItemTitle = val$audioItem.title;
        this$0.infoArtist = "";
        this$0.infoTitle = "";
        this$0.infoAlbum = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$audioItem.description;
        Audio588532.access$4700(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
