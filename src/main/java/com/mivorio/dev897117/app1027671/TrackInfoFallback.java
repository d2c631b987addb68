/*
 * Runnable that fills the owner's track-info fields from the AudioItem alone, leaving artist,
 * album, year and shoutcast text blank, then marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class TrackInfoFallback implements Runnable {
	final Audio588541 owner;
	final AudioItem item;

	TrackInfoFallback(Audio588541 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio588541.access$4900(owner);
		Audio588541.access$5100(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// This runs after every field is set, and before dialog 2 opens.
		Audio588541.access$4700(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
