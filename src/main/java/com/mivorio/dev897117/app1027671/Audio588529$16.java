/*
 * Forwards download results for one AudioItem to an Audio588529 and stores some download messages
 * on it.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588529$16 implements Downloader.DownloadListener2 {
	final Audio588529 owner;
	final AudioItem item;

	Audio588529$16(Audio588529 audio588529, AudioItem audioItem) {
		owner = audio588529;
		item = audioItem;
	}

	@Override
	public final void onDownloadResult(TrackInfo2 downloadResult) {
		Audio588529.access$3100(owner, item, downloadResult);
	}

	@Override
	public final void onMessage(String message, int statusCode) {
		// Keep the message only for status codes -3 and -1
		if ((statusCode == -3) || (statusCode == -1))
		{
			// Overwrites any earlier message; other status codes leave downloadMessage unchanged.
			owner.downloadMessage = message;
		}
	}
}
