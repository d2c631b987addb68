/*
 * Receives track details for one AudioItem and shows them: it closes dialog 3, fills the enclosing
 * activity's trackInfo fields, runs its helpers and opens dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588512$17 implements TrackInfoListener
{
    final Audio588512 this$0;
    final AudioItem val$item;

    Audio588512$17(Audio588512 par1, AudioItem paramAudioItem)
    {
        this$0 = par1;
        val$item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
        this$0.removeDialog(3);
        Audio588512.access$4900(this$0);
        this$0.trackInfoTitle = val$item.title;
        // Null info leaves artist, album and year as empty strings, while title and description
        // always come from the captured item.
        if ( paramTrackInfo != null)
        {
            this$0.trackInfoArtist = paramTrackInfo.artist;
            this$0.trackInfoAlbum = paramTrackInfo.album;
            this$0.trackInfoYear = paramTrackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Shoutcast text is cleared in both cases.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio588512.access$4700(this$0);
        this$0.showingTrackInfo = true;
        Audio588512.access$5100(this$0);
        this$0.showDialog(2);
    }
}
