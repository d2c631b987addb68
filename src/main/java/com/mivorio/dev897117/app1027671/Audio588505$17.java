/*
 * Fills the outer activity's track-info fields for one item when a lookup returns. It takes the
 * title and description from the item, and artist, album and year from trackInfo, which become
 * blanks when trackInfo is null. It then refreshes the view and layout and replaces dialog 3 with
 * dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588505$17 implements TrackInfoListener {

	private final AudioItem item;

	Audio588505$17(Audio588505 arg0, AudioItem item) {
		this.outer = arg0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		
		outer.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;				
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoView();
		outer.showingTrackInfo = true;
		outer.setLayout();
		outer.showDialog(2);
	}
	
	final Audio588505 outer;
	
}
