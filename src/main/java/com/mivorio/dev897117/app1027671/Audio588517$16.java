/*
 * Callback for an HTML fetch tied to one audio item, which forwards the parsed Shoutcast info to
 * the outer object.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588517$16
  implements HtmlFetchTask.LoadCallback
{
  final Audio588517 outer;
  final AudioItem audioItem;

  Audio588517$16(Audio588517 outer, AudioItem audioItem)
  {
    this.outer = outer;
    this.audioItem = audioItem;
  }

  @Override
  public final void onLoaded(ShoutcastInfo info)
  {
    Audio588517.access$3100(this.outer, this.audioItem, info);
  }

  @Override
  public final void onResponse(String html, int code)
  {
    // Only response codes -3 and -1 keep the raw HTML in lastBadHtml; any other code drops it.
    if ((code == -3) || (code == -1))
      this.outer.lastBadHtml = html;
  }
}
