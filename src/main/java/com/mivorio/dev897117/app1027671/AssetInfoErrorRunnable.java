/*
 * Runs when an asset's tags could not be read, and shows the track info dialog from the item's own
 * texts.
 */
package com.mivorio.dev897117.app1027671;

final class AssetInfoErrorRunnable implements Runnable
{
    final Audio588503 owner;
    final AudioItem   item;
    
    /**
     * Holds the page and the item until run is called, so the result can be shown later on the
     * page.
     */
    AssetInfoErrorRunnable(final Audio588503 _owner, final AudioItem _item) {
        owner = _owner; item = _item;
    }

    @Override
    public void run() {
        // Shows dialog 2 with only the title and description.
        owner.removeDialog(3);
        // The task and pending item are cleared so the page no longer holds a finished request.
        // The tag fields are blanked so values from an earlier track are not shown. Every field is
        // set before showDialog(2) is called.
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }    
}
