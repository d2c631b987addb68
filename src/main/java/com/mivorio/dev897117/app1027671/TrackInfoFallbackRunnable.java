package com.mivorio.dev897117.app1027671;

/**
 * Runnable that closes dialog 3, resets and prepares the track info dialog, and then shows dialog
 * 2 filled only from the item's own title and description.
 */
final class TrackInfoFallbackRunnable implements Runnable {
    final Audio588536 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio588536 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio588536.clearTrackInfo(owner);
        Audio588536.prepareTrackInfoDialog(owner);

        // The fields are set after the clear and prepare calls, and artist, album, year and
        // shoutcast become empty strings rather than null.
        owner.trackInfoTitle =  this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;

        Audio588536.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
