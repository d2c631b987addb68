/*
 * Shows the track-info dialog for an item with no lookup data. Only the title and description are
 * filled, and this runnable prepares the dialog before setting the fields, unlike the listener.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588487$18 implements Runnable {

	final Audio588487 audio;
	final AudioItem item;
	
	Audio588487$18(Audio588487 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio588487.clearTrackInfo(audio);
	    Audio588487.prepareTrackInfoDialog(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
		Audio588487.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
}
