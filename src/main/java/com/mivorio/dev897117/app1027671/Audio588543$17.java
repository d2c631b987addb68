/*
 * Handles a track-info result for one item: it closes dialog 3, copies the item and track details
 * into the activity's fields, and then shows dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588543$17
  implements TrackInfoListener
{
  final Audio588543 activity;
  final AudioItem item;

  Audio588543$17(Audio588543 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    Audio588543.access$4900(activity);
    activity.trackInfoItemTitle = this.item.title;
    // A null result blanks artist, title and album, so no values remain from an earlier track.
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoTitle = trackInfo.title;
      activity.trackInfoAlbum = trackInfo.album;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoTitle = "";
      activity.trackInfoAlbum = "";
    }
    // The comment is always cleared, since TrackInfo supplies none here.
    activity.trackInfoComment = "";
    activity.trackInfoDescription = this.item.description;
    Audio588543.access$4700(activity);
    activity.showingTrackInfo = true;
    Audio588543.access$5100(activity);
    activity.showDialog(2);
  }
}
