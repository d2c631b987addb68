/*
 * A Runnable that closes dialog 3, clears the activity's pending info request and shows dialog 2.
 * The track fields are filled from the item's title and description only, with artist, album, year
 * and shoutcast blanked.
 */
package com.mivorio.dev897117.app1027671;

/**
 * Same result as a null info in AudioItemResultHandler.
 */
final class AudioItemResetTask implements Runnable {
  final Audio588540 activity;
  final AudioItem item;
  
  AudioItemResetTask(Audio588540 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.infoTask = null;
    activity.pendingItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // Reset so the dialog text opens at the top.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
