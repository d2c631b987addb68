/*
 * Callback for loading Shoutcast info for one item: on success the owner shows that item's track
 * info; on error codes -3 or -1 the returned HTML is kept in owner.lastBadHtml.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588510$16 implements ShoutcastInfoLoader.LoadCallback {
	final Audio588510 owner;
	final AudioItem item;

	Audio588510$16(Audio588510 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo shoutcastInfo) {
		owner.showTrackInfo(item, shoutcastInfo);
	}
	
	@Override
	public final void onError(String html, int error) {
		if (error == -3 || error == -1) {
			owner.lastBadHtml = html;
		}
	}
}
