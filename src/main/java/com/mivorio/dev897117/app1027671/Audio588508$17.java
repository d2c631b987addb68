package com.mivorio.dev897117.app1027671;

/**
 * Closes dialog 3, fills the owner's details fields for one audio item and opens dialog 2; a null
 * track info leaves track title, artist and album empty, but the item's title and description
 * still appear.
 */
final class Audio588508$17 implements TrackInfoListener {
	final Audio588508 owner;
	final AudioItem audioItem;

	Audio588508$17(Audio588508 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio588508.access$4900(owner);
		owner.detailsTitle = audioItem.title;
		if (trackInfo != null) {
			owner.detailsTrackTitle = trackInfo.title;
			owner.detailsArtist = trackInfo.artist;
			owner.detailsAlbum = trackInfo.album;
		} else {
			owner.detailsTrackTitle = "";
			owner.detailsArtist = "";
			owner.detailsAlbum = "";
		}
		owner.detailsComment = "";
		owner.detailsDescription = audioItem.description;
		Audio588508.access$4700(owner);
		owner.showingDetails = true;
		Audio588508.access$5100(owner);
		owner.showDialog(2);
	}
}
