/*
 * When track info arrives for an AudioItem, removes dialog 3, fills Audio588534's track-info
 * fields from the item and the result, and shows dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588534$17 implements TrackInfoCallback {
    final Audio588534 this$0;
    final AudioItem val$item;

    Audio588534$17(Audio588534 audio, AudioItem audioitem) {
        this.this$0 = audio;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.this$0.removeDialog(3);
        Audio588534.access$4900(this.this$0);
        this.this$0.trackInfoTitle = val$item.title;
        // A null result still shows the dialog, with artist, album and genre blank and only the
        // item's title and file filled in.
        if (trackinfo != null) {
            this.this$0.trackInfoArtist = trackinfo.artist;
            this.this$0.trackInfoAlbum = trackinfo.album;
            this.this$0.trackInfoGenre = trackinfo.genre;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoGenre = "";
        }
        // The comment field is blank in both cases.
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoFile = val$item.file;
        Audio588534.access$4700(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio588534.access$5100(this.this$0);
        this.this$0.showDialog(2);
    }
}
