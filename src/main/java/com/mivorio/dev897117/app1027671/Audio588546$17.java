/*
 * Fills the outer Audio588546's track info fields when loading finishes, removing dialog 3 first
 * and showing dialog 2 last; the title and description always come from the AudioItem.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588546$17
        implements TrackInfoCallback {

    Audio588546$17(Audio588546 Audio588546, AudioItem audioitem) {
        outer = Audio588546;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Audio588546.access$4900(outer);
        outer.infoTitle = item.title;

        // A null result blanks artist, album and genre instead of leaving the values of a
        // previously shown track.
        if (trackinfo != null) {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }

        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audio588546.access$4700(outer);
        outer.showingTrackInfo = true;
        Audio588546.access$5100(outer);
        outer.showDialog(2);
    }

    final Audio588546 outer;
    final AudioItem item;
}
