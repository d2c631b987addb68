package com.mivorio.dev897117.app1027671;

/**
 * Shows track info for an item using only its title and description.
 */
final class Audio588522$18 implements Runnable {
	final Audio588522 audio;
	final AudioItem item;
	
	Audio588522$18(final Audio588522 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		
		Audio588522.access$4900(audio);

		Audio588522.access$5100(audio);
		
		audio.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are always blank on this path.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		Audio588522.access$4700(audio);
		
		audio.showingTrackInfo = true;
		audio.showDialog(2);	
	}
}
