/*
 * Track-info callback that swaps dialog 3 for dialog 2 on an Audio588525 screen for one AudioItem.
 * It clears the old dialog state and fills the screen's name, path and track fields from the
 * result, using empty strings when the result is null. It then refreshes the view and shows the
 * dialog.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588525$17 implements TrackInfoListener {

    final Audio588525 this$0;
    final AudioItem val$item;

    Audio588525$17(Audio588525 audio588525, AudioItem audioitem) {
        this.this$0 = audio588525;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.this$0.removeDialog(3);
        Audio588525.clearTrackDialog(this.this$0);
        this.this$0.itemName = val$item.name;
        if (trackinfo != null) {
            this.this$0.trackTitle = trackinfo.title;
            this.this$0.trackArtist = trackinfo.artist;
            this.this$0.trackAlbum = trackinfo.album;
        } else {
            this.this$0.trackTitle = "";
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
        }
        // Genre is always cleared, because only title, artist and album are taken from TrackInfo.
        this.this$0.trackGenre = "";
        this.this$0.filePath = val$item.path;
        Audio588525.resetTrackFields(this.this$0);
        this.this$0.showTrackInfo = true;
        Audio588525.refreshTrackView(this.this$0);
        this.this$0.showDialog(2);
    }
}
