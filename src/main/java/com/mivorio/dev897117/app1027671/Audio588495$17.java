/*
 * Fills the enclosing activity's track info fields for one AudioItem from a TrackInfo, then
 * removes dialog 3 and shows dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588495$17 implements TrackInfoCallback {
    final Audio588495 this$0;
    final AudioItem item;

    Audio588495$17(Audio588495 audio, AudioItem item) {
        this$0 = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Audio588495.access$4900(this$0);
        this$0.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year as empty strings, while title and
        // description still come from the item and shoutcast is always blank.
        if(trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio588495.access$4700(this$0);
        this$0.showingTrackInfo = true;
        Audio588495.access$5100(this$0);
        this$0.showDialog(2);
    }
}
