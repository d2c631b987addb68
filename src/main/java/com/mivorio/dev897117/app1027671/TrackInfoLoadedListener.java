package com.mivorio.dev897117.app1027671;

/**
 * Receives a TrackInfo result, closes dialog 3 and shows dialog 2 with the item's title and
 * description, plus artist, album and year when a result arrived.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio588536 owner;
    final AudioItem item;

    TrackInfoLoadedListener(Audio588536 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio588536.clearTrackInfo(owner);

        owner.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
        // Title and description always come from the item, and shoutcast is always blanked.
        if (trackInfo != null) {

            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;

        Audio588536.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        // Unlike TrackInfoFallbackRunnable, this calls prepareTrackInfoDialog after the fields and
        // views are updated rather than before.
        Audio588536.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
