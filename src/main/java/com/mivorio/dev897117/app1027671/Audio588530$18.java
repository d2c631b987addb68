/*
 * Fallback with no metadata: clears artist, album, genre and comment, takes the title and
 * description from the item, and shows dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588530$18
	implements Runnable
{
	final Audio588530 activity;
	final AudioItem item;

	Audio588530$18(Audio588530 audio588530, AudioItem audioitem)
	{
		activity = audio588530;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio588530.access$4900(activity);
		// Unlike the listener path, access$5100 runs here before the fields are filled.
		Audio588530.access$5100(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoGenre = "";
		activity.trackInfoComment = "";
		activity.trackInfoDescription = item.description;
		Audio588530.access$4700(activity);
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
