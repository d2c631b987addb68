/*
 * Passes loaded track info on to the owning Audio588539. Errors are kept on the owner as
 * errorMessage only for status codes -3 and -1; all other codes are ignored.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588539_DownloadListener implements TrackInfoLoader.DownloadListener2 {
	final Audio588539 owner;

	final AudioItem item;

	Audio588539_DownloadListener(Audio588539 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;

	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {
		Audio588539.access$3100(owner, item, trackInfo);
	}

	@Override
	public final void onError(String message, int statusCode) {
		if (statusCode == -3
				|| statusCode == -1) {
			owner.errorMessage = message;
		}
	}
}
