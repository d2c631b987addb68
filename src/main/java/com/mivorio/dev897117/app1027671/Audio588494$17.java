/*
 * Fills the activity's track-info fields for one item, then shows dialog 2 after removing dialog
 * 3. Title and description always come from the item. Artist, album and year come from the
 * TrackInfo, or become empty strings when it is null. The Shoutcast field is always cleared.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588494$17
	implements TrackInfoListener
{
	
	final com.mivorio.dev897117.app1027671.Audio588494 this$0;
	final AudioItem val$item;
	
	Audio588494$17(com.mivorio.dev897117.app1027671.Audio588494 audio588494, AudioItem audioitem)
	{
		this$0 = audio588494;
		val$item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		com.mivorio.dev897117.app1027671.Audio588494.access$4900(this$0);
		this$0.trackInfoTitle = val$item.title;
		if(trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		com.mivorio.dev897117.app1027671.Audio588494.access$4700(this$0);
		this$0.showingTrackInfo = true;
		com.mivorio.dev897117.app1027671.Audio588494.access$5100(this$0);
		this$0.showDialog(2);
	}
}
