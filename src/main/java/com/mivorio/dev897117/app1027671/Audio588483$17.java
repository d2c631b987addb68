/*
 * Listener for an item's track info. It removes dialog 3 and calls a hook. It sets the owner's
 * title and description from the item, and artist, album and genre from the info, or empty strings
 * when info is null. It then calls a hook, marks hasTrackInfo, calls another hook and shows dialog
 * 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588483$17 implements TrackInfoListener {
    final Audio588483 owner;

    final AudioItem audioItem;

    Audio588483$17(Audio588483 audio588483,
            AudioItem audioItem) {
        owner = audio588483;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio588483.access$4900(owner);
        owner.trackTitle = audioItem.title;
        // When info is null, dialog 2 still opens, showing only the item's title and description.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackGenre = trackInfo.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackId = "";
        owner.trackDescription = audioItem.description;
        Audio588483.access$4700(owner);
        owner.hasTrackInfo = true;
        Audio588483.access$5100(owner);
        owner.showDialog(2);
    }
}
