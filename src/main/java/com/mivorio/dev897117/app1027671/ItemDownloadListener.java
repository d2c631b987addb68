/*
 * Passes a fetch result for one AudioItem on to the owning object. On response codes -3 or -1 it
 * records the URL in fetchErrorUrl; other error codes are ignored.
 */
package com.mivorio.dev897117.app1027671;

final class ItemDownloadListener implements HtmlFetchTask.LoadCallback {
	final Audio588537		outer;
	final private AudioItem item;

	ItemDownloadListener(final Audio588537 pOuter, final AudioItem pItem) {
		outer = pOuter;
		item = pItem;
	}

	@Override
	public final void onLoaded(final ShoutcastInfo pInfo) {
		outer.onShoutcastInfoLoaded(item, pInfo);
	}

	@Override
	public final void onError(final String  pUrlString, final int pResponseCode) {
		if (pResponseCode == -3 || pResponseCode == -1) {
			outer.fetchErrorUrl = pUrlString;
		}
	}
}
