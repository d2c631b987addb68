/*
 * Shows the track-info dialog for one item using only its title and description, with artist,
 * album, year and Shoutcast text emptied.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588535$18 implements Runnable
{
	final Audio588535 outer;
	final AudioItem item;

	Audio588535$18(final Audio588535 outerActivity, final AudioItem audioItem)
	{
		this.outer = outerActivity;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio588535.clearTrackInfo(outer);
		// Unlike the TrackInfo listener, the dialog is prepared here before the fields are filled
		// and the text updated.
		Audio588535.prepareTrackInfoDialog(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio588535.updateTrackInfoText(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
