/*
 * Listener that fills the outer activity's track-info fields and swaps dialog 3 for dialog 2.
 * Title and description always come from the item. Artist, album and year come from trackInfo, or
 * are empty strings when trackInfo is null.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588548$17 implements TrackInfoListener {
	final Audio588548 outer;
	final AudioItem item;

	Audio588548$17(Audio588548 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		// The Shoutcast field is always emptied, and the views are refreshed before the dialog is
		// shown.
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
        	outer.trackInfoArtist = "";
        	outer.trackInfoAlbum = "";
        	outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
