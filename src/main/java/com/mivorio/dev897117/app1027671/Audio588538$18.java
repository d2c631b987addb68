/*
 * Opens the track-info display for one AudioItem using only its title and description, with
 * artist, album, year and the Shoutcast field blanked, and shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588538$18 implements Runnable {
	final Audio588538 outer;
	final AudioItem item;
	Audio588538$18(Audio588538 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.removePendingTrackInfo();
		outer.startInfoDisplay();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.removeOtherDialogs();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
