/*
 * Handles track info for one AudioItem on the held Audio588532: removes dialog 3, calls
 * access$4900, fills the info fields from the item and trackInfo, with empty strings when
 * trackInfo is null, then calls access$4700, sets showingTrackInfo, calls access$5100 and shows
 * dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588532$17 implements TrackInfoListener {
    final Audio588532 this$0;
    final AudioItem val$audioItem;
    
    Audio588532$17(Audio588532 audio, AudioItem item) {
        this$0 = audio;
        val$audioItem = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audio588532.access$4900(this$0);
        this$0.infoItemTitle = val$audioItem.title;
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoTitle = trackInfo.title;
            this$0.infoAlbum = trackInfo.album;
        } else {
            this$0.infoArtist = "";
            this$0.infoTitle = "";
            this$0.infoAlbum = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = val$audioItem.description;
        Audio588532.access$4700(this$0);
        this$0.showingTrackInfo = true;
        Audio588532.access$5100(this$0);
        this$0.showDialog(2);
    }
}
