/*
 * Fills the owner's track fields from the item and, when it is present, from the fetched
 * TrackInfo, then marks the player as shown and opens dialog 2. It works like the default-info
 * runnable, but runs the owner's access$5100 helper after the fields are set instead of before.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588539_TrackInfoCallback implements TrackInfoCallback {
	final Audio588539 owner;

	final AudioItem item;

	Audio588539_TrackInfoCallback(Audio588539 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;

	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);

		Audio588539.access$4900(owner);

		owner.trackTitle = item.title;
		// A null trackInfo falls back to empty strings, so no field keeps a value from an earlier
		// track.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackGenre = trackInfo.genre;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackComment = "";
		owner.trackUrl = item.url;

		Audio588539.access$4700(owner);

		owner.playerShown = true;

		Audio588539.access$5100(owner);

		// Show the media player
		owner.showDialog(2);
	}
}
