/*
 * Applies a track info result for one item. It closes dialog 3, cancels the request, and copies
 * artist, album and year from the result, or blanks them when the result is null. The title and
 * description come from the item. It then marks the details ready, resets the lookup state and
 * shows dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class TrackInfoHandler implements TrackInfoListener {
	final Audio588537		outer;
	private final AudioItem item;

	TrackInfoHandler(final Audio588537 pOuter, final AudioItem pItem) {
		outer = pOuter;
		item = pItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo pTrackInfo) {
		outer.removeDialog(3);
		outer.cancelTrackInfoRequest();
		outer.trackTitle = item.title;
		if (pTrackInfo != null) {
			outer.trackArtist = pTrackInfo.artist;
			outer.trackAlbum = pTrackInfo.album;
			outer.trackYear = pTrackInfo.year;
		} else {
			outer.trackAlbum = outer.trackArtist = outer.trackYear = "";
		}
		outer.trackComment = "";
		outer.trackDescription = item.description;
		outer.updateTrackDetails();
		outer.trackDetailsReady = true;
		outer.resetTrackInfoState();
		outer.showDialog(2);
	}
}
