/*
 * Receives the result of a track info lookup for one item and fills the activity's track fields
 * from it. It then closes dialog 3, clears the pending request and shows dialog 2. A null info
 * gives blank artist, album and year.
 */
package com.mivorio.dev897117.app1027671;

final class AudioItemResultHandler implements TrackInfoListener {
  final Audio588540 activity;
  final AudioItem item;
  
  AudioItemResultHandler(Audio588540 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    activity.removeDialog(3);
    // Clearing infoTask and pendingItem first means a new lookup can start once this result is
    // shown.
    activity.infoTask = null;
    activity.pendingItem = null;
    activity.trackInfoTitle = item.title;
    if (info != null)
    {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // Shoutcast is always blank here, even when info is present.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    // Set only after the text is updated, and before the dialog.
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
