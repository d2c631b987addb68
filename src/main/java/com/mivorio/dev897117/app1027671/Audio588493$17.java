/*
 * When track info arrives for one item, removes dialog 3, calls access$4900, fills the Audio588493
 * track-info fields and opens dialog 2. Title and description always come from the item; artist,
 * album and year come from trackInfo.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588493$17 implements TrackInfoListener {

    final Audio588493 this$0;
    final AudioItem val$item;

    Audio588493$17(Audio588493 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audio588493.access$4900(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null trackInfo still opens the dialog, with empty strings rather than values left over
        // from an earlier item.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio588493.access$4700(this$0);
        this$0.showingTrackInfo = true;
        Audio588493.access$5100(this$0);
        this$0.showDialog(2);
    }
}
