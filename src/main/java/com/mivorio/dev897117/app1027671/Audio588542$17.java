/*
 * Fills the owner's track-info fields from the item and the fetched info, then marks track info as
 * showing and opens dialog 2 in place of dialog 3.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588542$17 implements TrackInfoListener {
	Audio588542$17(Audio588542 paramMain, AudioItem paramAudioItem) {
		outer = paramMain;
		item = paramAudioItem;
	}

	final Audio588542 outer;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info) {

		// Dialog 3 asks for the track info, dialog 2 shows it
		outer.removeDialog(3);
		Audio588542.access$4900(outer);

		outer.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year set to empty strings
		// rather than null.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio588542.access$4700(outer);
		outer.showingTrackInfo = true;

		Audio588542.access$5100(outer);
		outer.showDialog(2);
	}
}
