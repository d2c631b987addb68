/*
 * Passes a status page result for one AudioItem to Audio588522.showTrackInfo. A failure goes
 * through onLoaded with an empty ShoutcastInfo; for codes -1 and -3 it first records the first
 * argument, the stream URL from HtmlFetchTask, in lastBadHtml.
 */
package com.mivorio.dev897117.app1027671;

/**
 * Load callback for one AudioItem in Audio588522.
 */
final class HtmlTrackInfoCallback implements HtmlFetchTask.LoadCallback {
	final Audio588522 audio;
	final AudioItem item;
	
	HtmlTrackInfoCallback(final Audio588522 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -1 and -3 store the message; the stream is shown without status either way.
		if(code == -1 || code == -3) {
			audio.lastBadHtml = message;
		}
		onLoaded(ShoutcastInfo.empty());
	}
	
	
}
