package com.mivorio.dev897117.app1027671;

/**
 * Receives ShoutcastInfoFetcher results for one item and passes them to the activity.
 */
final class AudioItemListener implements ShoutcastInfoFetcher.LoadCallback {
  final Audio588540 activity;
  final AudioItem item;
  
  AudioItemListener(Audio588540 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Keep the error text for these result codes
    if ((code == -3) || (code == -1)) {
      // Any other code leaves shoutcastError unchanged.
      activity.shoutcastError = message;
    }
  }
  
  @Override
  public final void onInfoLoaded(ShoutcastInfo info)
  {
    activity.onShoutcastInfoLoaded(item, info);
  }
}
