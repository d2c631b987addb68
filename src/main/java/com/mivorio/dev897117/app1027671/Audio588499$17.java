/*
 * Listener that closes dialog 3, fills the outer activity's track-info fields for one AudioItem,
 * sets showingTrackInfo and shows dialog 2. Title and description always come from the item, and
 * the shoutcast field is always blank.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588499$17 implements TrackInfoListener {
    final Audio588499 outer;
    final AudioItem val$item;
    
    Audio588499$17(Audio588499 audio588499, AudioItem audioitem) {
        this.outer = audio588499;
        this.val$item = audioitem;
    }
    
    @Override
    final public void onTrackInfo(TrackInfo trackinfo) {
        this.outer.removeDialog(3);
        Audio588499.access$4900(this.outer);
        this.outer.trackInfoTitle = this.val$item.title;
        // A null result blanks artist, album and year, so values from an earlier lookup are not
        // shown for this item.
        if (trackinfo != null) {
            this.outer.trackInfoArtist = trackinfo.artist;
            this.outer.trackInfoAlbum = trackinfo.album;
            this.outer.trackInfoYear = trackinfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        Audio588499.access$4700(this.outer);
        this.outer.showingTrackInfo = true;
        Audio588499.access$5100(this.outer);
        this.outer.showDialog(2);
    }
}
