/*
 * Forwards one item's HtmlFetchTask outcome to onTrackInfoReady. A failure passes
 * ShoutcastInfo.empty() instead of real info.
 */
package com.mivorio.dev897117.app1027671;

/**
 * Receives HtmlFetchTask results for one item and passes them to the activity.
 */
final class Audio588540_AudioItemListener implements HtmlFetchTask.LoadCallback {
  final Audio588540 activity;
  final AudioItem item;
  
  Audio588540_AudioItemListener(Audio588540 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Keep the error text for these result codes
    if ((code == -3) || (code == -1)) {
      // Any other code leaves lastBadUrl unchanged.
      activity.lastBadUrl = message;
    }
    // The item is always reported, even on failure, so the page never waits for a result that does
    // not come.
    activity.onTrackInfoReady(item, ShoutcastInfo.empty());
  }
  
  @Override
  public final void onLoaded(ShoutcastInfo info)
  {
    activity.onTrackInfoReady(item, info);
  }
}
