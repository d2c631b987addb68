/*
 * Once track info for the captured AudioItem arrives, this listener removes dialog 3, fills the
 * trackInfo fields of Audio588531 from the item and the result, and then shows dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588531$17 implements TrackInfoListener {
    final Audio588531 this$0;
    final AudioItem val$item;

    Audio588531$17(Audio588531 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override // com.mivorio.dev897117.app1027671.TrackInfoListener
    public final void onInfoLoaded(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio588531.access$4900(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result blanks artist, album and year, so no values from an earlier track are left
        // showing.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path, and the description always comes
        // from the item.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio588531.access$4700(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio588531.access$5100(this.this$0);
        this.this$0.showDialog(2);
    }
}
