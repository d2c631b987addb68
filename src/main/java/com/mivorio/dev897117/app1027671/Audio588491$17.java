/*
 * Handles a track info lookup for one AudioItem. It closes dialog 3, stops loading and fills the
 * activity's track info fields from the item and the result, leaving artist, album and year blank
 * when the result is null. It then saves the text and shows dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588491$17 implements TrackInfoListener {
final AudioItem item;
final Audio588491 audio;

	Audio588491$17(Audio588491 act, AudioItem audioItem) {
		this.audio = act;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.stopTrackInfoLoading();
		this.audio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.createAndSaveTrackInfoText();
		this.audio.showingTrackInfo = true;
		this.audio.showTrackInfoDialog();
		this.audio.showDialog(2);
	}

}
