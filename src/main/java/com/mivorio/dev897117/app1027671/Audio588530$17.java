/*
 * Fills the activity's track-info fields for one AudioItem from the received metadata, then closes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588530$17 implements TrackInfoListener
{
	final Audio588530 activity;
	final AudioItem item;

	Audio588530$17(Audio588530 audio588530, AudioItem audioitem)
	{
		activity = audio588530;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		Audio588530.access$4900(activity);
		activity.trackInfoTitle = item.title;
		// Null info blanks artist, album and genre instead of keeping the values of an earlier
		// track.
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoGenre = trackinfo.genre;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoGenre = "";
		}
		// The comment is always cleared, and the description always comes from the item.
		activity.trackInfoComment = "";
		activity.trackInfoDescription = item.description;
		Audio588530.access$4700(activity);
		activity.trackInfoReady = true;
		Audio588530.access$5100(activity);
		activity.showDialog(2);
	}
}
