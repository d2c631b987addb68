package com.mivorio.dev897117.app1027671;

/**
 * Fills Audio588522's track info fields for one item, then shows dialog 2.
 */
final class Audio588522$17 implements TrackInfoListener {
	final Audio588522 audio;
	final AudioItem item;
	
	Audio588522$17(final Audio588522 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
					
		Audio588522.access$4900(audio);
		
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
				
		Audio588522.access$4700(audio);
		
		audio.showingTrackInfo = true;
		Audio588522.access$5100(audio);
		audio.showDialog(2);		
	}
}
