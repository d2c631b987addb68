/*
 * Fills the owner's trackInfo fields for item without any fetched info, taking title and URL from
 * item and leaving every other field empty, then shows dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588514$18 implements Runnable {
   final Audio588514 owner;
   final AudioItem item;

   Audio588514$18(Audio588514 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Audio588514.access$4900(this.owner);
      // Unlike Audio588514$17, access$5100 runs here before the fields are set.
      Audio588514.access$5100(this.owner);
      Audio588514 activity = this.owner;
      String value = this.item.title;
      activity.trackInfoTitle = value;
      activity = this.owner;
      value = "";
      activity.trackInfoArtist = value;
      activity = this.owner;
      value = "";
      activity.trackInfoAlbum = value;
      activity = this.owner;
      value = "";
      activity.trackInfoGenre = value;
      activity = this.owner;
      value = "";
      activity.trackInfoComment = value;
      activity = this.owner;
      value = this.item.url;
      activity.trackInfoUrl = value;
      // showTrackInfo is set before showDialog(2), as in Audio588514$17.
      Audio588514.access$4700(this.owner);
      this.owner.showTrackInfo = true;
      this.owner.showDialog(2);
   }
}
