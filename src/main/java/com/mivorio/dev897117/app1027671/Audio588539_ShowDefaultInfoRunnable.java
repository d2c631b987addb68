/*
 * Fills the owner's track fields from the item alone: the title and URL are kept, and artist,
 * album, genre and comment are blanked. It then marks the player as shown and opens dialog 2,
 * which the code itself calls the media player.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588539_ShowDefaultInfoRunnable implements Runnable {
	final Audio588539 owner;

	final AudioItem item;

	Audio588539_ShowDefaultInfoRunnable(Audio588539 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;

	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		Audio588539.access$4900(owner);

		Audio588539.access$5100(owner);

		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackUrl = item.url;

		Audio588539.access$4700(owner);

		owner.playerShown = true;
		// Show the media player
		owner.showDialog(2);
	}
}
