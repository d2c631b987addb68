/*
 * A Runnable that shows dialog 2 with only the AudioItem's title and description, blanking the
 * other info fields after removing dialog 3.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588546$18 implements Runnable {

    Audio588546$18(Audio588546 Audio588546, AudioItem audioitem) {
        outer = Audio588546;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio588546.access$4900(outer);
        // Unlike in the loaded callback, access$5100 runs here before the fields are filled.
        Audio588546.access$5100(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audio588546.access$4700(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio588546 outer;
    final AudioItem item;
}
