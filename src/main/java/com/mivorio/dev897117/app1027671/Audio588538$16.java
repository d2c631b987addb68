/*
 * Relays the result of an HtmlFetchTask load for one AudioItem back to the outer Audio588538
 * object.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588538$16 implements HtmlFetchTask.LoadCallback {
	final Audio588538 outer;
	final AudioItem item;
	Audio588538$16(Audio588538 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo shoutcastInfo) {
		outer.processShoutcastInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int httpStatusCode) {
		// Only status codes -3 and -1 keep the HTML in lastBadHtml; other errors are dropped
		// without any effect.
		if (httpStatusCode == -3 ||
			httpStatusCode == -1) {
			outer.lastBadHtml = html;
		}
	}
}
