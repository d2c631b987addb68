/*
 * Receives track-info download callbacks for one item on behalf of the owning Audio588547, passing
 * a result on to it and recording certain errors.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588547$16 implements TrackInfoRetriever.DownloadListener2 {
  final /* synthetic */ Audio588547 this$0;
  final /* synthetic */ AudioItem val$item;

  Audio588547$16(Audio588547 this$0, AudioItem val$item)
  {
    this.this$0 = this$0;
    this.val$item = val$item;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 theTrackInfo)
  {
    Audio588547.access$3100(this.this$0, this.val$item, theTrackInfo);
  }

  @Override
  public final void onError(String error, int code)
  {
    // Only codes -3 and -1 store the message in trackInfoError; any other error code is ignored.
    if (code == -3 || code == -1)
      this.this$0.trackInfoError = error;
  }
}
