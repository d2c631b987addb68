/*
 * Sets up the same info dialog as the TrackInfoListener callback, but with no retrieved info: the
 * item's title and description only, and empty artist, album, genre and comment.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588547$18 implements Runnable {
  final /* synthetic */ Audio588547 this$0;
  final /* synthetic */ AudioItem val$item;

  Audio588547$18(Audio588547 this$0, AudioItem val$item)
  {
    this.this$0 = this$0;
    this.val$item = val$item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio588547.access$4900(this.this$0);
    // Unlike the listener path, access$5100 runs here before the info fields are filled.
    Audio588547.access$5100(this.this$0);
    this.this$0.infoTitle = this.val$item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    Audio588547 activity = this.this$0;
    activity.infoDescription = this.val$item.description;
    Audio588547.access$4700(this.this$0);
    this.this$0.trackInfoDialogShown = true;
    this.this$0.showDialog(2);
  }
}
