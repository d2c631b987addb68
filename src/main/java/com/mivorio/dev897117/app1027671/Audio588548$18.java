/*
 * Runnable that resets the outer activity's track info to the item's title and description, with
 * empty artist, album, year and Shoutcast fields, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588548$18 implements Runnable {
	final Audio588548 outer;
	final AudioItem item;

	Audio588548$18(Audio588548 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		// Unlike the TrackInfo listener, this prepares the dialog before the fields are filled.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
