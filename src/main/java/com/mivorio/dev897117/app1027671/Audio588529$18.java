/*
 * Shows dialog 2 for an AudioItem with only its title and description, after removing dialog 3; it
 * sets the same fields as the null-info path of Audio588529$17.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588529$18 implements Runnable {
	final Audio588529 owner;
	final AudioItem item;

	Audio588529$18(Audio588529 audio588529, AudioItem audioItem) {
		owner = audio588529;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio588529.access$4900(owner);
		// Unlike Audio588529$17, access$5100 runs before the fields are set rather than after
		// showingTrackInfo.
		Audio588529.access$5100(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audio588529.access$4700(owner);
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
