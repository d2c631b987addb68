/*
 * Shows dialog 2 for one item using only its title and description, with artist, album, year and
 * Shoutcast blanked, after removing dialog 3 and dismissing the loading indicator.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588510$18 implements Runnable {
	final Audio588510 owner;
	final AudioItem item;

	Audio588510$18(Audio588510 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.dismissTrackInfoLoading();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
