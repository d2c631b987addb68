/*
 * Receives the tags read for one AudioItem and ends Audio588522's lookup by nulling trackInfoTask
 * and trackInfoItem. It copies the title, description and tag values into the screen's fields,
 * with blanks for a null info. All fields are set before the dialog is shown.
 */
package com.mivorio.dev897117.app1027671;

/**
 * Fills Audio588522's track info fields for one item, then shows dialog 2.
 */
final class MetadataTrackInfoCallback implements TrackInfoListener {
	final Audio588522 audio;
	final AudioItem item;
	
	MetadataTrackInfoCallback(final Audio588522 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
					
		// Nulling both marks no lookup as running for this screen.
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		
		audio.trackInfoTitle = item.title;
		if(info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always cleared here, whatever info holds.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
				
		// The scroll goes back to the top for each new item.
		audio.trackInfoScrollY = 0;
		
		audio.showingTrackInfo = true;
		audio.showDialog(2);		
	}
}
