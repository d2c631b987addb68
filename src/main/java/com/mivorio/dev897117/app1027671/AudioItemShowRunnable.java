/*
 * Shows dialog 2 for an item using only its title and description, with no lookup result. Unlike
 * the load callback, it calls prepareTrackInfoDialog before filling the fields.
 */
package com.mivorio.dev897117.app1027671;

final class AudioItemShowRunnable implements Runnable {
    final Audio588486 outer;
    final AudioItem item;

    AudioItemShowRunnable(Audio588486 outer, AudioItem item){
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfo();
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
