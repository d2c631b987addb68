/*
 * Shows the owner's track info dialog for one AudioItem using only the item's own title and
 * description, with no fetched details.
 */
package com.mivorio.dev897117.app1027671;

final class ShowTrackInfoRunnable implements Runnable
{
	final AudioItem item;
	final Audio588509	owner;

	ShowTrackInfoRunnable(Audio588509 aOwner, AudioItem aItem)
	{
		owner = aOwner;
		item = aItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio588509.resetTrackInfoViews(owner);
		Audio588509.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked so values from an earlier track are not
		// shown.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio588509.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
