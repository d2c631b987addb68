/*
 * Runnable that shows the track-info dialog using only the item's title and description, with
 * artist, album, year and shoutcast blanked. Unlike Audio588499$17, it calls access$5100 before
 * the fields are filled, not after access$4700.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588499$18 implements Runnable {
    final Audio588499 outer;
    final AudioItem val$item;
    
    Audio588499$18(Audio588499 audio588499, AudioItem audioitem) {
        this.outer = audio588499;
        this.val$item = audioitem;
    }
    
    @Override
    final public void run() {
        this.outer.removeDialog(3);
        Audio588499.access$4900(this.outer);
        Audio588499.access$5100(this.outer);
        this.outer.trackInfoTitle = this.val$item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        Audio588499.access$4700(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
