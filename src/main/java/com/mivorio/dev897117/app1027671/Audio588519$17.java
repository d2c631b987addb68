/*
 * Listener that shows track info for an item: it closes dialog 3 and fills the activity's
 * trackInfo fields from the item and the received TrackInfo. It then marks the info as showing and
 * opens dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588519$17 implements TrackInfoListener {
	final Audio588519 this$0;
	final AudioItem val$item;
    
    Audio588519$17(Audio588519 audio588519, AudioItem audioitem)
    {
        super();
        this$0 = audio588519;
        val$item = audioitem;
    }

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// show a dialog with track info
			this$0.removeDialog(3);
			
			Audio588519.access$4900(this$0);
			this$0.trackInfoTitle = val$item.title;
			// A null TrackInfo still opens the dialog, with empty artist, album and year.
			if(trackInfo != null) {
				this$0.trackInfoArtist = trackInfo.artist;
				this$0.trackInfoAlbum = trackInfo.album;
				this$0.trackInfoYear = trackInfo.year;
			} else {
				this$0.trackInfoArtist = "";
				this$0.trackInfoAlbum = "";
				this$0.trackInfoYear = "";
			}
			// The Shoutcast field is cleared whatever the item holds.
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = val$item.description;
			Audio588519.access$4700(this$0);
			this$0.showingTrackInfo = true;
	    	Audio588519.access$5100(this$0);
			this$0.showDialog(2);
		}

}
