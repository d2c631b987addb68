/*
 * Fills Audio588488's track info fields from the AudioItem alone, leaving artist, album, year and
 * Shoutcast empty. It then removes dialog 3, marks track info as showing and shows dialog 2.
 * access$5100 runs here before the fields are set.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588488$18 implements Runnable
{
	private final Audio588488 audio;
	private final AudioItem item;
	
	Audio588488$18(Audio588488 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
    @Override
    public final void run()
    {
	    this.audio.removeDialog(3);

	    Audio588488.access$4900(audio);

	    Audio588488.access$5100(audio);
	    
	    this.audio.trackInfoTitle = this.item.title;
	    this.audio.trackInfoArtist = "";
	    this.audio.trackInfoAlbum = "";
	    this.audio.trackInfoYear = "";
	    this.audio.trackInfoShoutcast = "";
	    this.audio.trackInfoDescription = this.item.description;

	    Audio588488.access$4700(audio);

	    this.audio.showingTrackInfo = true;

	    this.audio.showDialog(2);
    }
}
