/*
 * Fallback for when no looked-up info is used: it removes dialog 3 and shows dialog 2 with only
 * the item's own title and description, leaving every other track-info field blank.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588505$18 implements Runnable {

	private final AudioItem item;

	Audio588505$18(Audio588505 arg0, AudioItem item) {
		this.outer = arg0;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.setLayout();
		// Show at least the item's own title and description.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoView();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
	final Audio588505 outer;
	
}
