/*
 * Shows track details for one item without a lookup result. It closes dialog 3, cancels and resets
 * the pending request, and takes the title and description from the item with the other fields
 * blank. Then it marks the details ready and shows dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class TrackInfoClearRunnable implements Runnable {
	final Audio588537		outer;
	private final AudioItem item;

	TrackInfoClearRunnable(final Audio588537 pOuter, final AudioItem pItem) {
		outer = pOuter;
		item = pItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.cancelTrackInfoRequest();
		outer.resetTrackInfoState();
		outer.trackTitle = item.title;
		outer.trackArtist = outer.trackAlbum = outer.trackYear = outer.trackComment = "";
		outer.trackDescription = item.description;
		outer.updateTrackDetails();
		outer.trackDetailsReady = true;
		outer.showDialog(2);
	}
}
