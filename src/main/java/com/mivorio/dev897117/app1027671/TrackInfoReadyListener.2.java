/*
 * Receives fetched track details and shows them in the owner's track info dialog. Title and
 * description always come from the AudioItem. Artist, album and year come from the TrackInfo when
 * one arrives, and are set empty when it is null.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588509_TrackInfoReadyListener implements TrackInfoListener
{
	final AudioItem item;
	final Audio588509	owner;

	Audio588509_TrackInfoReadyListener(Audio588509 aOwner, AudioItem aItem)
	{
		owner = aOwner;
		item = aItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		Audio588509.resetTrackInfoViews(owner);
		if (trackInfo != null)
		{
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is cleared on both branches.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio588509.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Audio588509.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
