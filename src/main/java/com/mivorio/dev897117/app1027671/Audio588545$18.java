/*
 * Runnable that shows the track-info dialog using only the item's title and description, with
 * every other field blank.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588545$18 implements Runnable {
    final Audio588545 this$0;
    final AudioItem val$a;

    Audio588545$18(Audio588545 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$a = item;
    }

    @Override
    public final void run() {
        Audio588545 audio = this.this$0;
        audio.removeDialog(3);
        Audio588545.access$4900(this.this$0);
        // Here access$5100 runs before the fields are filled, whereas Audio588545$17 calls it
        // after showingTrackInfo is set.
        Audio588545.access$5100(this.this$0);
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        Audio588545.access$4700(this.this$0);
        this.this$0.showingTrackInfo = true;
        // Dialog 2 is shown only after all fields are set.
        this.this$0.showDialog(2);
    }
}
