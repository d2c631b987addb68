/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * clearing the artist, album, year and Shoutcast fields.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588517$18
  implements Runnable
{
  final Audio588517 outer;
  final AudioItem audioItem;

  Audio588517$18(Audio588517 outer, AudioItem audioItem)
  {
    this.outer = outer;
    this.audioItem = audioItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audio588517.access$4900(this.outer);
    Audio588517.access$5100(this.outer);
    // These are the same values the TrackInfo callback sets when its result is null.
    this.outer.trackInfoTitle = this.audioItem.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.audioItem.description;
    Audio588517.access$4700(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
