/*
 * Shows track info for one audio item without looked-up metadata: it removes dialog 3, takes title
 * and description from the item, sets artist, album, year and trackInfoShoutcast to empty strings,
 * marks the info as showing, then shows dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588513$18 implements Runnable {
    final Audio588513 this$0;
    final AudioItem val$a;

    Audio588513$18(final Audio588513 audio, final AudioItem item) {
        this.this$0 = audio;
        this.val$a = item;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio588513.access$4900(this$0);
        Audio588513.access$5100(this$0);
        this$0.trackInfoTitle = this.val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$a.description;
        Audio588513.access$4700(this$0);
        this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
