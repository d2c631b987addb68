/*
 * Fills the owner's track-info fields for one item and shows dialog 2, after removing dialog 3.
 * Title and description come from the item; artist, album and year come from the TrackInfo, or are
 * blank when it is null.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588510$17 implements TrackInfoListener {
	final Audio588510 owner;
	final AudioItem item;

	Audio588510$17(Audio588510 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.dismissTrackInfoLoading();
		owner.showDialog(2);
	}
}
