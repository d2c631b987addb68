/*
 * Fallback run when no track info is available. It closes dialog 3, stops loading, and fills the
 * track info with only the item's title and description, then saves the text and shows dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588491$18 implements Runnable {
final AudioItem item;
final Audio588491 audio;

	Audio588491$18(Audio588491 act, AudioItem audioItem) {
		this.audio = act;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.stopTrackInfoLoading();
		this.audio.showTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.createAndSaveTrackInfoText();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}

}
