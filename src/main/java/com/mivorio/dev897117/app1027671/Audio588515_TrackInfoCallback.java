/*
 * Handles fetched track info for one item: it closes dialog 3, stops playback, fills the owner's
 * info fields from the item and the TrackInfo, and opens dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588515_TrackInfoCallback
implements TrackInfoListener
{
    final AudioItem item;
    final Audio588515 owner;

    Audio588515_TrackInfoCallback(Audio588515 audio588515, AudioItem audioitem)
    {
        this.owner = audio588515;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this.owner.removeDialog(3);
        this.owner.stopPlayMedia();
        owner.infoTitle = item.title;
        // A null TrackInfo still opens the dialog, with the artist, album and year left blank.
        if (trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.loadPlayInfo();
        owner.showingTrackInfo = true;
        owner.loadPlayImage();
        owner.showDialog(2);
    }
}
