/*
 * Fills the owning Audio588547's info fields from a TrackInfo result for one item, then shows
 * dialog 2 after removing dialog 3.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588547$17 implements TrackInfoListener {
  final /* synthetic */ Audio588547 this$0;
  final /* synthetic */ AudioItem val$item;

  Audio588547$17(Audio588547 this$0, AudioItem val$item)
  {
    this.this$0 = this$0;
    this.val$item = val$item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.this$0.removeDialog(3);
    Audio588547.access$4900(this.this$0);
    this.this$0.infoTitle = this.val$item.title;
    // A null info sets artist, album and genre to empty strings so no values from an earlier track
    // remain; the title and description always come from the item.
    if (info != null)
    {
      this.this$0.infoArtist = info.artist;
      this.this$0.infoAlbum = info.album;
      this.this$0.infoGenre = info.genre;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
    }
    this.this$0.infoComment = "";
    Audio588547 activity = this.this$0;
    activity.infoDescription = this.val$item.description;
    Audio588547.access$4700(this.this$0);
    // The flag is set before showDialog, so it is already true when the dialog is shown.
    this.this$0.trackInfoDialogShown = true;
    Audio588547.access$5100(this.this$0);
    this.this$0.showDialog(2);
  }
}
