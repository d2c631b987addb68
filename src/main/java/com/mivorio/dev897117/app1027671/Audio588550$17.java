/*
 * Listener that swaps dialog 3 for dialog 2 once track info arrives. Title and description come
 * from the item, and artist, album and year come from trackInfo or are blanked when it is null.
 * The shoutcast field is always cleared, and the views are updated before the dialog is prepared
 * and shown.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588550$17 implements TrackInfoListener {
	Audio588550$17(Audio588550 activity, AudioItem audioItem) {
		this.this$0 = activity;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);
	}

	final AudioItem val$audioItem;
	final Audio588550 this$0;
}
