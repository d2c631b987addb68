package com.mivorio.dev897117.app1027671;

/**
 * Same result as a null info in AudioItemResultHandler, except refreshPlayerState runs before the
 * fields are set.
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
    activity.stopTrackInfoLoading();
    activity.refreshPlayerState();
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackYear = "";
    activity.trackComment = "";
    activity.trackDescription = item.description;
    activity.updateTrackInfoText();
    activity.trackInfoReady = true;
    activity.showDialog(2);
  }
}
