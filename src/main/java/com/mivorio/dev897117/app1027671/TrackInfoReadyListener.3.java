/*
 * Listener that fills the owner's track-info fields from a fetched TrackInfo plus the item's title
 * and description, then flags track info as showing and opens dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588541_TrackInfoReadyListener implements TrackInfoListener {
	final Audio588541 owner;
	final AudioItem item;

	Audio588541_TrackInfoReadyListener(Audio588541 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio588541.access$4900(owner);
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio588541.access$4700(owner);
		owner.showingTrackInfo = true;
		// Unlike TrackInfoFallback, access$5100 runs here after the fields are set, not before.
		Audio588541.access$5100(owner);
		owner.showDialog(2);
	}
}
