/*
 * HtmlFetchTask callback that keeps fetched HTML on the owner and hands parsed ShoutcastInfo, with
 * the item, to access$3100.
 */
package com.mivorio.dev897117.app1027671;

final class TrackInfoFetchCallback implements HtmlFetchTask.LoadCallback {
	final Audio588541 owner;
	final AudioItem item;

	TrackInfoFetchCallback(Audio588541 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onFetchResult(String html, int index) {
		// Only result indices -3 and -1 store the HTML; any other index leaves lastBadHtml
		// unchanged.
		if (index == -3 || index == -1) {
			owner.lastBadHtml = html;
		}
	}

	@Override
	public final void onInfoFetched(ShoutcastInfo info) {
		Audio588541.access$3100(owner, item, info);
	}
}
