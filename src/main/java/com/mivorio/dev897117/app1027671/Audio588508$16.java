/*
 * Passes Shoutcast info fetched for one audio item to access$3100 on the owner, and stores the
 * reported URL as the owner's streamUrl only for version codes -3 and -1.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588508$16 implements HtmlFetchTask.LoadCallback {
	final Audio588508 owner;
	final AudioItem audioItem;

	Audio588508$16(Audio588508 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		Audio588508.access$3100(owner, audioItem, shoutcastInfo);
	}

	@Override
	public final void onShoutcastVersion(String url, int shoutCastVersion) {
		if (shoutCastVersion == -3 || shoutCastVersion == -1) {
			owner.streamUrl = url;
		}
	}
}
