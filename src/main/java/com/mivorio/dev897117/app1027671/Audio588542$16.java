/*
 * Callback for an HTML fetch on one audio item; it passes Shoutcast info on to the owning
 * Audio588542 together with that item.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588542$16 implements HtmlFetchTask.LoadCallback {
	Audio588542$16(Audio588542 paramMain, AudioItem paramAudioItem) {
		outer = paramMain;
		item = paramAudioItem;
	}

	final Audio588542 outer;
	final AudioItem item;

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		Audio588542.access$3100(outer, item, info);
	}

	@Override
	public final void onError(String html, int responseCode) {
		// Only codes -1 and -3 keep the html; any other code is ignored.
		if ((responseCode == -1) || (responseCode == -3))
			outer.lastBadHtml = html;
	}
}
