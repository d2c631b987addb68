/*
 * Opens the track info dialog with only the item's title and description, clearing artist, album,
 * year and Shoutcast text. It follows the same steps as the null case of the track info listener,
 * except that the toast is shown before the fields are set.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588507$18 implements Runnable
{
    final Audio588507 activity;
    final AudioItem audioItem;
    
    Audio588507$18(final Audio588507 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.dismissToast();
        this.activity.showToast();
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoAlbum = (this.activity.trackInfoArtist = "");
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.clearTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
