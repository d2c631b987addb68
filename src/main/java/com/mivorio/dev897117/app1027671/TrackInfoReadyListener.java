/*
 * Handles a TrackInfo for one AudioItem: it removes dialog 3, closes the downloader, fills
 * Audio588500's track-info fields and shows dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class TrackInfoReadyListener implements TrackInfoListener {
  final Audio588500 outer; final AudioItem item;
  TrackInfoReadyListener(Audio588500 o, AudioItem item) {outer = o; this.item = item;}

  @Override
  public final void onTrackInfoReady(final TrackInfo trackInfo /* Can be null. */) {
    outer.removeDialog(3);
    outer.closeDownloader();

    outer.trackInfoTitle = item.title;

    // A null trackInfo still shows the dialog, with artist, album and year blank rather than null.
    if (trackInfo != null) {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }

    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;

    // The fields are set before the dialog update so it displays them, and the downloader is
    // marked idle only after that update.
    outer.doUpdateTrackInfoDialog();
    outer.showingTrackInfo = true;
    outer.markDownloaderAsIdle();
    outer.showDialog(2);
  }
}
