/*
 * Handles a track info result for item on the owner: it removes dialog 3, fills the owner's
 * trackInfo fields and then shows dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588514$17 implements TrackInfoListener {
   final Audio588514 owner;
   final AudioItem item;

   Audio588514$17(Audio588514 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.owner.removeDialog(3);
      // access$4900 is called right after dialog 3 is removed, before any field changes.
      Audio588514.access$4900(this.owner);
      Audio588514 activity = this.owner;
      String value = this.item.title;
      activity.trackInfoTitle = value;
      // With no info, artist, album and genre become empty strings; title and URL always come from
      // item, and comment is always empty.
      if(info != null) {
         activity = this.owner;
         value = info.artist;
         activity.trackInfoArtist = value;
         activity = this.owner;
         value = info.album;
         activity.trackInfoAlbum = value;
         activity = this.owner;
         value = info.genre;
         activity.trackInfoGenre = value;
      } else {
         activity = this.owner;
         value = "";
         activity.trackInfoArtist = value;
         activity = this.owner;
         value = "";
         activity.trackInfoAlbum = value;
         activity = this.owner;
         value = "";
         activity.trackInfoGenre = value;
      }

      activity = this.owner;
      value = "";
      activity.trackInfoComment = value;
      activity = this.owner;
      value = this.item.url;
      activity.trackInfoUrl = value;
      // access$4700 runs after all fields are set, and showTrackInfo is true before showDialog(2)
      // is called.
      Audio588514.access$4700(this.owner);
      this.owner.showTrackInfo = true;
      Audio588514.access$5100(this.owner);
      this.owner.showDialog(2);
   }
}
