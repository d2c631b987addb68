/*
 * A Runnable that fills the activity's trackInfo fields from the AudioItem alone, leaving artist,
 * album, year and comment empty. It then removes dialog 3 and shows dialog 2, as Audio588527$17
 * does with a null TrackInfo.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588527$18
    implements Runnable
{
    final Audio588527 outer;
    final AudioItem item;

    Audio588527$18(Audio588527 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio588527.access$4900(outer);
        Audio588527.access$5100(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;
        Audio588527.access$4700(outer);
        outer.trackInfoAvailable = true;
        outer.showDialog(2);
    }
}
