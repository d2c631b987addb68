package com.mivorio.dev897117.app1027671;

/**
 * Closes dialog 3 and opens dialog 2 for one audio item showing only its title and description,
 * with track title, artist, album and comment set to empty strings.
 */
final class Audio588508$18 implements Runnable {
	final Audio588508 owner;
	final AudioItem audioItem;

	Audio588508$18(Audio588508 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio588508.access$4900(owner);
		Audio588508.access$5100(owner);
		owner.detailsTitle = audioItem.title;
		owner.detailsTrackTitle = "";
		owner.detailsArtist = "";
		owner.detailsAlbum = "";
		owner.detailsComment = "";
		owner.detailsDescription = audioItem.description;
		Audio588508.access$4700(owner);
		owner.showingDetails = true;
		owner.showDialog(2);
	}
}
