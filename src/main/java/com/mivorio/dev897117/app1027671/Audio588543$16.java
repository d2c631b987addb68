/*
 * Callback for a Shoutcast track-info fetch that forwards a loaded result, together with its item,
 * to the activity and stores the message for some errors.
 */
package com.mivorio.dev897117.app1027671;

/**
 * Track info callback for Shoutcast stream.
 */
final class Audio588543$16 implements HtmlFetchTask.LoadCallback
{
  final Audio588543 activity;
  final AudioItem item;

  Audio588543$16(Audio588543 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(ShoutcastInfo info)
  {
    Audio588543.access$3100(activity, this.item, info);
  }

  @Override
  public final void onError(String message, int errorCode)
  {
    // Only codes -3 and -1 store the message; all other errors are ignored.
    if (errorCode == -3 || errorCode == -1)
      activity.trackInfoError = message;
  }
}
