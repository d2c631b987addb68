/*
 * Fills the outer activity's track-info fields for one item from a TrackInfo result, or with empty
 * strings when the result is null, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588535$17 implements TrackInfoListener
{
	final Audio588535 outer;
	final AudioItem item;

	Audio588535$17(final Audio588535 outerActivity, final AudioItem audioItem)
	{
		this.outer = outerActivity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		Audio588535.clearTrackInfo(outer);
		outer.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Shoutcast text is cleared in both cases; title and description always come from the
		// item, not the result.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio588535.updateTrackInfoText(outer);
		// The text is updated and the flag set before the dialog is prepared and shown.
		outer.showingTrackInfo = true;
		Audio588535.prepareTrackInfoDialog(outer);
		outer.showDialog(2);
	}
}
