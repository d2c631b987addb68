/*
 * Runnable that opens the same track info dialog as Audio588519$17, but from the item alone: title
 * and description come from the item and every other field is emptied.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588519$18 implements Runnable {
	final Audio588519 this$0;
	final AudioItem val$item;
    
    Audio588519$18(Audio588519 audio588519, AudioItem audioitem)
    {
        super();
        this$0 = audio588519;
        val$item = audioitem;
    }

		@Override
		public final void run() {
            // Show the title and description but no track information
			this$0.removeDialog(3);
			
			Audio588519.access$4900(this$0);
			Audio588519.access$5100(this$0);
			this$0.trackInfoTitle = val$item.title;
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = val$item.description;
	        Audio588519.access$4700(this$0);
	        this$0.showingTrackInfo = true;
	        this$0.showDialog(2);
		}
}
