/*
 * Shows dialog 2 for an item with no track details: it closes dialog 3, sets the artist, title,
 * album and comment fields to empty strings and takes the title and description from the item.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588543$18
  implements Runnable
{
  final Audio588543 activity;
  final AudioItem item;

  Audio588543$18(Audio588543 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Audio588543.access$4900(activity);
    Audio588543.access$5100(activity);
    activity.trackInfoItemTitle = this.item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoTitle = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoComment = "";
    activity.trackInfoDescription = this.item.description;
    Audio588543.access$4700(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
