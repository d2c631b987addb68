/*
 * Runnable that opens dialog 2 in place of dialog 3 without fetched metadata: only the item's
 * title and description are set, and all other fields are blank. Unlike the listener version, it
 * prepares the dialog before the fields are filled.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588550$18 implements Runnable {
	Audio588550$18(Audio588550 activity, AudioItem audioItem) {
		this.this$0 = activity;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}

	final AudioItem val$audioItem;
	final Audio588550 this$0;
}
