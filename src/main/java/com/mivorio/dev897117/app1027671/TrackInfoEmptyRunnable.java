/*
 * Shows the track info dialog for an audio item without downloaded details, using only its title
 * and description and blanking every other field.
 */
package com.mivorio.dev897117.app1027671;

final class TrackInfoEmptyRunnable implements Runnable {
   final Audio588533 activity;
   final AudioItem audioItem;

   TrackInfoEmptyRunnable(Audio588533 audio588533, AudioItem audioItem) {
      this.activity = audio588533;
      this.audioItem = audioItem;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed and the request finished before the fields are filled and dialog 2 is
      // shown.
      this.activity.removeDialog(3);
      this.activity.finishTrackInfoRequest();
      this.activity.prepareTrackInfoDialog();
      this.activity.infoTitle = this.audioItem.title;
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
      this.activity.infoComment = "";
      this.activity.infoDescription = this.audioItem.description;
      this.activity.refreshTrackInfoViews();
      this.activity.infoDialogShowing = true;
      this.activity.showDialog(2);
   }
}
