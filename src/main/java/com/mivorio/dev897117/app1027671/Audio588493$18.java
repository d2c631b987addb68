/*
 * Shows the track dialog for one item without any looked-up info: artist, album, year and
 * Shoutcast are blanked, and title and description come from the item. Unlike the
 * TrackInfoListener path, access$5100 runs before the fields are set.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588493$18 implements Runnable {

    final Audio588493 this$0;
    final AudioItem val$item;

    Audio588493$18(Audio588493 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio588493.access$4900(this$0);
        Audio588493.access$5100(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio588493.access$4700(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
