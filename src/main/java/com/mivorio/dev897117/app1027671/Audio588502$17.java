/*
 * Listener that receives track info for the captured item and fills the owner's track-info fields
 * from it, taking title and description from the item itself, then sets showingTrackInfo and shows
 * dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588502$17
    implements TrackInfoListener
{

    final Audio588502 owner;
    final AudioItem item;

    Audio588502$17(Audio588502 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio588502.access$4900(owner);
        owner.trackInfoTitle = item.title;
        // A null trackinfo still leads to the dialog, with artist, album and year set to empty
        // strings instead.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio588502.access$4700(owner);
        owner.showingTrackInfo = true;
        Audio588502.access$5100(owner);
        owner.showDialog(2);
    }
}
