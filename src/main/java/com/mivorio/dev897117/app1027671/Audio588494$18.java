/*
 * Shows the track-info dialog for one item with only its title and description, clearing artist,
 * album, year and Shoutcast. Unlike the TrackInfo listener, it calls access$5100 before the fields
 * are set, not after access$4700.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588494$18
	implements Runnable
{
	
	final com.mivorio.dev897117.app1027671.Audio588494 this$0;
	final AudioItem val$item;
	
	Audio588494$18(com.mivorio.dev897117.app1027671.Audio588494 audio588494, AudioItem audioitem)
	{
		this$0 = audio588494;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		com.mivorio.dev897117.app1027671.Audio588494.access$4900(this$0);
		com.mivorio.dev897117.app1027671.Audio588494.access$5100(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		com.mivorio.dev897117.app1027671.Audio588494.access$4700(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
