/*
 * Fills the activity's track-info fields from a TrackInfo result and shows dialog 2 after removing
 * dialog 3. When the result is null, artist, album and year are blank, while title and description
 * come from the item.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588487$17 implements TrackInfoListener {

	final Audio588487 audio;
	final AudioItem item;
	
	Audio588487$17(Audio588487 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		audio.removeDialog(3);
		Audio588487.clearTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        if (result != null) {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
		// Views are refreshed before showingTrackInfo is set and before the dialog is prepared and
		// shown.
		Audio588487.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
	    Audio588487.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}
	
}
