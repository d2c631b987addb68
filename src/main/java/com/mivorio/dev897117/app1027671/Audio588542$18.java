/*
 * Runnable that opens the track-info dialog without fetched details. Only the item's title and
 * description are filled, and every other track-info field is set to an empty string before dialog
 * 2 is shown.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588542$18 implements Runnable {
	Audio588542$18(Audio588542 paramMain, AudioItem paramAudioItem) {
		outer = paramMain;
		item = paramAudioItem;
	}

	final Audio588542 outer;
	final AudioItem item;

	@Override
	public final void run() {
		// Dialog 3 asks for the track info, dialog 2 shows it
		outer.removeDialog(3);
		Audio588542.access$4900(outer);

		Audio588542.access$5100(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio588542.access$4700(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
