/*
 * Fills the Audio588516 info fields for one AudioItem when track info arrives, then removes dialog
 * 3 and shows dialog 2. Title and description always come from the item. Artist, album and year
 * come from the TrackInfo, or are blank when it is null, and the comment is always cleared.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588516$17
  implements TrackInfoListener
{
  final Audio588516 audio;
  final AudioItem item;
  
  Audio588516$17(Audio588516 paramAudio588516, AudioItem paramAudioItem)
  {
    this.audio = paramAudio588516;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.audio.removeDialog(3);
    Audio588516.access$4900(this.audio);
    this.audio.infoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.audio.infoArtist = paramTrackInfo.artist;
      this.audio.infoAlbum = paramTrackInfo.album;
      this.audio.infoYear = paramTrackInfo.year;
    }
    else
    {
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoYear = "";
    }
    this.audio.infoComment = "";
    this.audio.infoDescription = this.item.description;
    Audio588516.access$4700(this.audio);
    this.audio.trackInfoDialogShown = true;
    Audio588516.access$5100(this.audio);
    this.audio.showDialog(2);
  }
}
