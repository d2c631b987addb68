/*
 * Shows dialog 2 for one AudioItem without any track metadata. It removes dialog 3, takes title
 * and description from the item, and sets artist, album, year and comment to empty strings before
 * setting trackInfoDialogShown.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588516$18
  implements Runnable
{
  final Audio588516 audio;
  final AudioItem item;
  
  Audio588516$18(Audio588516 paramAudio588516, AudioItem paramAudioItem)
  {
    this.audio = paramAudio588516;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio588516.access$4900(this.audio);
    Audio588516.access$5100(this.audio);
    this.audio.infoTitle = this.item.title;
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoYear = "";
    this.audio.infoComment = "";
    this.audio.infoDescription = this.item.description;
    Audio588516.access$4700(this.audio);
    this.audio.trackInfoDialogShown = true;
    this.audio.showDialog(2);
  }
}
