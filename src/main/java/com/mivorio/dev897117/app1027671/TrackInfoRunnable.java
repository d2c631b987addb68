/*
 * Opens the track info dialog without fetched details: it closes dialog 3, stops playback, fills
 * the title and description from the item, and blanks the artist, album, year and comment.
 */
package com.mivorio.dev897117.app1027671;

final class TrackInfoRunnable
implements Runnable
{
    final AudioItem item;
    final Audio588515 owner;

    TrackInfoRunnable(Audio588515 audio588515, AudioItem audioitem)
    {
        this.owner = audio588515;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        this.owner.stopPlayMedia();
        // Unlike Audio588515_TrackInfoCallback, this calls loadPlayImage before the info fields
        // are filled.
        this.owner.loadPlayImage();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.loadPlayInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
