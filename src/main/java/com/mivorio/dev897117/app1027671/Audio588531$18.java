/*
 * Removes dialog 3 and shows dialog 2 for the captured AudioItem with only its title and
 * description set; artist, album, year and Shoutcast are left empty.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588531$18 implements Runnable {
    final Audio588531 this$0;
    final AudioItem val$item;

    Audio588531$18(Audio588531 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        Audio588531.access$4900(this.this$0);
        // Unlike Audio588531$17, this calls access$5100 before the track fields are assigned.
        Audio588531.access$5100(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio588531.access$4700(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
