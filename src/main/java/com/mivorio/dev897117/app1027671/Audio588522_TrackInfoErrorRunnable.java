/*
 * Shows the track info dialog for an item from its title and description alone, after clearing the
 * page's pending task.
 */
package com.mivorio.dev897117.app1027671;

/**
 * Shows track info for an item using only its title and description.
 */
final class Audio588522_TrackInfoErrorRunnable implements Runnable {
	final Audio588522 audio;
	final AudioItem item;
	
	Audio588522_TrackInfoErrorRunnable(final Audio588522 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		
		// The pending task and item are cleared before any field is set, so the page no longer
		// holds the finished request.
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;

		
		audio.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are always blank on this path.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		// The scroll position is reset so the dialog does not keep the offset of an earlier track.
		// showingTrackInfo is set before showDialog(2).
		audio.trackInfoScrollY = 0;
		
		audio.showingTrackInfo = true;
		audio.showDialog(2);	
	}
}
