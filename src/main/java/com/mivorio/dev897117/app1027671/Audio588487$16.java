/*
 * Callback for an HtmlFetchTask: it hands loaded info to Audio588487.showTrackInfo for the stored
 * item, and keeps the raw result as audio.lastBadHtml when the code is -3 or -1.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588487$16 implements HtmlFetchTask.LoadCallback {

	final Audio588487 audio;
	final AudioItem item;
	
	Audio588487$16(Audio588487 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(ShoutcastInfo result) {
		Audio588487.showTrackInfo(audio, item, result);
	}

	@Override
	public final void onResult(String result, int code) {
		if (code == -3 || code == -1) {
			audio.lastBadHtml = result;
		}
	}

}
