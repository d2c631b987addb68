/*
 * Fills Audio588488's track info fields when info arrives for one AudioItem, then removes dialog 3
 * and shows dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588488$17 implements TrackInfoListener
{
	private final Audio588488 audio;
	private final AudioItem item;
	
	Audio588488$17(Audio588488 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
	    this.audio.removeDialog(3);

	    Audio588488.access$4900(audio);
	    
	    this.audio.trackInfoTitle = this.item.title;

	    // Title and description always come from the item. Without info, artist, album and year
	    // become empty strings.
	    if (info != null)
	    {
	        this.audio.trackInfoArtist = info.artist;
	        this.audio.trackInfoAlbum = info.album;
	        this.audio.trackInfoYear = info.year;
	    }
	    else
	    {
	        this.audio.trackInfoArtist = "";
	        this.audio.trackInfoAlbum = "";
	        this.audio.trackInfoYear = "";
	    }

	    this.audio.trackInfoShoutcast = "";

	    this.audio.trackInfoDescription = this.item.description;

	    Audio588488.access$4700(audio);

	    this.audio.showingTrackInfo = true;
	    
	    Audio588488.access$5100(audio);
	    
	    this.audio.showDialog(2);
	}
}
