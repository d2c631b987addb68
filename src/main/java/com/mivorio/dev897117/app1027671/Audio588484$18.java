/*
 * Shows dialog 2 for one item with only its title and description, clearing the artist, album,
 * year and Shoutcast fields; unlike Audio588484$17, it runs access$5100 before the fields are set.
 */
package com.mivorio.dev897117.app1027671;

// Displays the track info dialog without artist, album or year
final class Audio588484$18 implements Runnable {

	/*synthetic*/ final Audio588484 this$0;
	/*synthetic*/ final AudioItem item;
	
    Audio588484$18(final Audio588484 this$0, final AudioItem item) {
        super();
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio588484.access$4900(this$0);
        Audio588484.access$5100(this$0);
        this$0.trackTitle = item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        Audio588484.access$4700(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
