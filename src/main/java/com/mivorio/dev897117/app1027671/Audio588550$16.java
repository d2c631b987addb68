/*
 * Load callback tied to one Audio588550 and AudioItem: on success it shows that item's track info
 * with the fetched ShoutcastInfo. Error codes -3 and -1 store the title in lastBadHtml; other
 * codes are ignored.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588550$16 implements HtmlFetchTask.LoadCallback {
	Audio588550$16(Audio588550 activity, AudioItem audioItem) {
		this.this$0 = activity;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void onLoaded(ShoutcastInfo info) {
		this.this$0.showTrackInfo(this.val$audioItem, info);
	}

	@Override
	public final void onError(String title, int error) {
		if (error == -3 || error == -1) {
			this.this$0.lastBadHtml = title;
		}
	}

	final AudioItem val$audioItem;
	final Audio588550 this$0;
}
