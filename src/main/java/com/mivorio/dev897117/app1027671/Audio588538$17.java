/*
 * Handles a TrackInfo lookup for one AudioItem by filling the outer object's track-info fields,
 * then replacing dialog 3 and any other dialogs with dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588538$17 implements TrackInfoListener {
	final Audio588538 outer;
	final AudioItem item;
	Audio588538$17(Audio588538 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.removePendingTrackInfo();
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
		outer.removeOtherDialogs();
		outer.showingTrackInfo = true;
		outer.startInfoDisplay();
		outer.showDialog(2);
	}
}
