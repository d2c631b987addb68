/*
 * Receives track info for one audio item, fills the track-info fields of Audio588513 and shows
 * dialog 2 after removing dialog 3. Title and description always come from the item; artist, album
 * and year come from trackInfo, or become empty strings when it is null, and the
 * trackInfoShoutcast field is always cleared.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588513$17 implements TrackInfoListener {
    final Audio588513 this$0;
    final AudioItem val$a;

    Audio588513$17(final Audio588513 audio, final AudioItem item) {
        this.this$0 = audio;
        this.val$a = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audio588513.access$4900(this$0);
        this$0.trackInfoTitle = this.val$a.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$a.description;
        Audio588513.access$4700(this$0);
        this$0.showingTrackInfo = true;
        Audio588513.access$5100(this$0);
        this$0.showDialog(2);
    }
}
