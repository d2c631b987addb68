/*
 * Forwards a downloaded track's info to the activity for the audio item it was created with, and
 * stores some download error messages there.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588533_TrackInfoDownloadListener implements Downloader.DownloadListener2 {
   final Audio588533 activity;
   final AudioItem audioItem;

   Audio588533_TrackInfoDownloadListener(Audio588533 audio588533, AudioItem audioItem) {
      this.activity = audio588533;
      this.audioItem = audioItem;
   }

   @Override
   public final void onLoaded(TrackInfo2 trackInfo2) {
      this.activity.onTrackInfoDownloaded(this.audioItem, trackInfo2);
   }

   @Override
   public final void onError(String str, int i) {
      // Only error codes -3 and -1 record the message; other codes are ignored.
      if (i == -3 || i == -1) {
         this.activity.infoErrorMessage = str;
      }
   }
}
