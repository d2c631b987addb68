/*
 * Callback for fetching info for one AudioItem. On success it hands the info and the item to
 * outer.showTrackInfo; on error codes -3 or -1 only, it stores the returned html in
 * outer.lastBadHtml.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588505$16 implements HtmlFetchTask.LoadCallback {

	private final AudioItem item;

	Audio588505$16(Audio588505 arg0, AudioItem item) {
		this.outer = arg0;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo info) {			
		outer.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String html, int error) {
		if (error == -3 || error == -1) {
			outer.lastBadHtml = html;
		}
	}
	
	final Audio588505 outer;
	
}
