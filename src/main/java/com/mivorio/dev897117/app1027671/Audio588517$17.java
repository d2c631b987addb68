/*
 * Fills the outer object's track-info fields from a looked-up TrackInfo and the audio item, then
 * removes dialog 3 and shows dialog 2 with those fields.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588517$17
  implements TrackInfoListener
{
  final Audio588517 outer;
  final AudioItem audioItem;

  Audio588517$17(Audio588517 outer, AudioItem audioItem)
  {
    this.outer = outer;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    Audio588517.access$4900(this.outer);
    this.outer.trackInfoTitle = this.audioItem.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings
    // instead of null.
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared on this path, whichever branch ran above.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.audioItem.description;
    Audio588517.access$4700(this.outer);
    this.outer.showingTrackInfo = true;
    Audio588517.access$5100(this.outer);
    this.outer.showDialog(2);
  }
}
