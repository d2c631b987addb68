/*
 * Fills the activity's track info fields from a TrackInfo result for an audio item, then shows
 * dialog 2 after removing dialog 3 and finishing the request.
 */
package com.mivorio.dev897117.app1027671;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
   final Audio588533 activity;
   final AudioItem audioItem;

   TrackInfoLoadedCallback(Audio588533 audio588533, AudioItem audioItem) {
      this.activity = audio588533;
      this.audioItem = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.activity.removeDialog(3);
      this.activity.finishTrackInfoRequest();
      this.activity.infoTitle = this.audioItem.title;
      // A null result still opens the dialog, with artist, album and year left empty; title and
      // description always come from the audio item.
      if (trackInfo != null) {
         this.activity.infoArtist = trackInfo.artist;
         this.activity.infoAlbum = trackInfo.album;
         this.activity.infoYear = trackInfo.year;
      } else {
         this.activity.infoArtist = "";
         this.activity.infoAlbum = "";
         this.activity.infoYear = "";
      }
      this.activity.infoComment = "";
      this.activity.infoDescription = this.audioItem.description;
      this.activity.refreshTrackInfoViews();
      this.activity.infoDialogShowing = true;
      this.activity.prepareTrackInfoDialog();
      this.activity.showDialog(2);
   }
}
