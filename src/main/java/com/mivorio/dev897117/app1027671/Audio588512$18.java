/*
 * Shows track details for one AudioItem without any lookup result, so artist, album, year and
 * shoutcast text are always blank. Unlike the TrackInfoListener path, both enclosing helpers run
 * here before the fields are filled.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588512$18 implements Runnable
{
    final Audio588512 this$0;
    final AudioItem val$item;

    Audio588512$18(Audio588512 par1, AudioItem paramAudioItem)
    {
        this$0 = par1;
        val$item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio588512.access$4900(this$0);
        Audio588512.access$5100(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio588512.access$4700(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
