/*
 * Receives the tags read for one AudioItem and builds Audio588503's track info dialog from them.
 * It ends the pending lookup and fills the owner's trackInfo fields from the item and the tags. It
 * then resets the scroll and opens dialog 2. Every field is set before showDialog(2) runs.
 */
package com.mivorio.dev897117.app1027671;

final class MetadataInfoCallback implements TrackInfoListener
{
    final Audio588503 owner;
    final AudioItem   item;
    
    MetadataInfoCallback(final Audio588503 _owner, final AudioItem _item) {
        owner = _owner; item = _item;
    }

    @Override
    public void onTrackInfo(final TrackInfo info)
    {
        // A null info still opens dialog 2, with artist, album
        // and year blank and only the title and description filled.
        owner.removeDialog(3);
        // Nulling infoTask and pendingItem marks the lookup as finished.
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Tag results carry no stream status, so the status text is always cleared.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }    
}
