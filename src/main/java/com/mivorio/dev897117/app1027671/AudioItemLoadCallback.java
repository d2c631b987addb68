/*
 * Takes a track lookup result for one item. It removes dialog 3, clears and refills the outer
 * track fields from the item and the result, then prepares and shows dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class AudioItemLoadCallback implements TrackInfoListener {
    final Audio588486 outer;
    final AudioItem item;

    AudioItemLoadCallback(Audio588486 outer, AudioItem item){
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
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
        outer.refreshTrackInfo();
        outer.trackInfoLoaded = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
