/*
 * Receives track info for one AudioItem, fills the owner's info fields from it and the item, then
 * removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588529$17 implements TrackInfoListener {
	final Audio588529 owner;
	final AudioItem item;

	Audio588529$17(Audio588529 audio588529, AudioItem audioItem) {
		owner = audio588529;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio588529.access$4900(owner);
		owner.infoTitle = item.title;
		// A null result still shows the dialog, with artist, album and genre blank and only the
		// item's title and description filled in.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audio588529.access$4700(owner);

		owner.showingTrackInfo = true;
		Audio588529.access$5100(owner);
		owner.showDialog(2);
	}
}
