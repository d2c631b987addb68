/*
 * Passes a downloaded TrackInfo2 for one AudioItem to Audio588500.showTrackInfo; on error it keeps
 * the returned HTML only for codes -3 and -1.
 */
package com.mivorio.dev897117.app1027671;

final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener2 {
  final Audio588500 outer; final AudioItem item;
  TrackInfoDownloadListener(Audio588500 o, AudioItem item) {outer = o; this.item = item;}

  @Override
  public final void onTrackInfoDownloaded(TrackInfo2 trackInfo) {
    outer.showTrackInfo(item, trackInfo);
  }

  @Override
  public final void onError(String badHtml, int responseCode) {
    if ((responseCode == -3) || (responseCode == -1)) outer.lastBadHtml = badHtml;
  }
}
