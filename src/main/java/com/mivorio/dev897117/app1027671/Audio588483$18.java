/*
 * Runnable that sets the owner's track fields from the item alone, clears artist, album, genre and
 * id, and shows dialog 2. It calls access$5100 before setting the fields, not after.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588483$18 implements Runnable {
  final Audio588483 owner;
  
  final AudioItem audioItem;
  
  Audio588483$18(Audio588483 audio588483, AudioItem audioItem) {
      owner = audio588483;
      this.audioItem = audioItem;
    }

	@Override
	public final void run() {
		owner.removeDialog(3);
        Audio588483.access$4900(owner);
        Audio588483.access$5100(owner);
        owner.trackTitle = audioItem.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackId = "";
        owner.trackDescription = audioItem.description;
        Audio588483.access$4700(owner);
        owner.hasTrackInfo = true;
        owner.showDialog(2);
	}
}
