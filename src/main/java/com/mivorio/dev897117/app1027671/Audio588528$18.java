/*
 * Shows the info dialog for one AudioItem with no track details: removes dialog 3, keeps only the
 * item's title and URL, clears the other fields and shows dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588528$18 implements Runnable {
    final Audio588528 outer;
    final AudioItem item;

    Audio588528$18(Audio588528 audio588528, AudioItem audioItem) {
        this.outer = audio588528;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio588528.access$4900(this.outer);
        // Here access$5100 runs before the fields are set, while the TrackInfoListener path calls
        // it after infoAvailable.
        Audio588528.access$5100(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoUrl = this.item.url;
        Audio588528.access$4700(this.outer);
        this.outer.infoAvailable = true;
        this.outer.showDialog(2);
    }
}
