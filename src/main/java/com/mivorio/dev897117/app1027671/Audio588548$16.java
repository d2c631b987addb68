/*
 * Callback for a Shoutcast info load for one item: loaded info goes to outer.showTrackInfo, and
 * for results -3 or -1 the returned html is kept in lastBadHtml.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588548$16 implements ShoutcastInfoLoader.LoadCallback {
	final Audio588548 outer;
	final AudioItem item;

	Audio588548$16(Audio588548 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onLoadResult(String html, int loadResult) {
		if (loadResult == -3 || loadResult == -1) {
			outer.lastBadHtml = html;
		}
	}
}
