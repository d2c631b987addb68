/*
 * Fallback that shows dialog 2 for one AudioItem with every track field empty, after removing
 * dialog 3. Unlike the TrackInfoListener in Audio588525$17, it refreshes the view before setting
 * the fields instead of after.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588525$18 implements Runnable {

    final Audio588525 this$0;
    final AudioItem val$item;

    Audio588525$18(Audio588525 audio588525, AudioItem audioitem) {
        this.this$0 = audio588525;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio588525.clearTrackDialog(this.this$0);
        Audio588525.refreshTrackView(this.this$0);
        this.this$0.itemName = val$item.name;
        this.this$0.trackTitle = "";
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackGenre = "";
        this.this$0.filePath = val$item.path;
        Audio588525.resetTrackFields(this.this$0);
        this.this$0.showTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
