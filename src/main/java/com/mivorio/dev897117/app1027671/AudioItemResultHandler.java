package com.mivorio.dev897117.app1027671;

/**
 * Fills the activity's track fields for one item. Title and description always come from the item;
 * a null info blanks artist, album and year.
 */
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
    activity.stopTrackInfoLoading();
    activity.trackTitle = item.title;
    if (info != null)
    {
      activity.trackArtist = info.artist;
      activity.trackAlbum = info.album;
      activity.trackYear = info.year;
    }
    else
    {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackYear = "";
    }
    activity.trackComment = "";
    activity.trackDescription = item.description;
    activity.updateTrackInfoText();
    // Set only after the text is updated, and before the player state refresh and the dialog.
    activity.trackInfoReady = true;
    activity.refreshPlayerState();
    activity.showDialog(2);
  }
}
