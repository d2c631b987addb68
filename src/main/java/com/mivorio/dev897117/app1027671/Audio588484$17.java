/*
 * Track info listener for one audio item: on arrival it closes dialog 3, fills the owner's track
 * fields from the item and the returned info, and only then shows dialog 2.
 */
package com.mivorio.dev897117.app1027671;

// Receives track info and displays the track info dialog
final class Audio588484$17 implements com.mivorio.dev897117.app1027671.TrackInfoListener {

	/*synthetic*/ final Audio588484 this$0;
	/*synthetic*/ final AudioItem item;
	
    Audio588484$17(final Audio588484 this$0, final AudioItem item) {
        super();
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audio588484.access$4900(this$0);
        this$0.trackTitle = item.title;
        // A null result clears artist, album and year so values from an earlier track are not
        // shown, and the Shoutcast field is always cleared.
        if (trackInfo != null) {
            this$0.trackArtist = trackInfo.artist;
            this$0.trackAlbum = trackInfo.album;
            this$0.trackYear = trackInfo.year;
        }
        else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        Audio588484.access$4700(this$0);
        this$0.showingTrackInfo = true;
        Audio588484.access$5100(this$0);
        this$0.showDialog(2);
    }
}
