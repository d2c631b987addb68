/*
 * Passes a Shoutcast info download result for one AudioItem to the Audio588491 activity; on error
 * codes -3 or -1 the returned HTML is kept in lastBadHtml.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588491$16 implements ShoutcastInfoDownloader.DownloadListener2 {
	final AudioItem item;
	final Audio588491 audio;

	Audio588491$16(Audio588491 act, AudioItem audioItem) {
		this.audio = act;
		this.item = audioItem;
	}

	@Override
	public final void onDownloaded(ShoutcastInfo info) {
		this.audio.onTrackInfoLoadSucceeded(this.item, info);
	}

	@Override
	public final void onDownloadFailed(String html, final int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			this.audio.lastBadHtml = html;
		}
	}

}
