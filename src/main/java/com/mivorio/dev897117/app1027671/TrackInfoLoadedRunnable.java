/*
 * Removes dialog 3, releases the downloader, then shows dialog 2 with only the AudioItem's own
 * title and description, clearing artist, album, year and shoutcast. The fields are filled before
 * doUpdateTrackInfoDialog so the dialog displays them.
 */
package com.mivorio.dev897117.app1027671;

final class TrackInfoLoadedRunnable implements Runnable
{
  final Audio588500 outer; final AudioItem item;
  TrackInfoLoadedRunnable(Audio588500 o, AudioItem item) {outer = o; this.item = item;}

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.closeDownloader();
    outer.markDownloaderAsIdle();

    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;

    outer.doUpdateTrackInfoDialog();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
