/*
 * Runnable that shows the owner's track info for the captured item with no fetched details: only
 * title and description are filled from the item, and every other field is blanked.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588502$18
    implements Runnable
{

    final Audio588502 owner;
    final AudioItem item;

    Audio588502$18(Audio588502 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio588502.access$4900(owner);
        Audio588502.access$5100(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio588502.access$4700(owner);
        // The flag is set before showDialog(2), the same order the Audio588502$17 listener uses.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
