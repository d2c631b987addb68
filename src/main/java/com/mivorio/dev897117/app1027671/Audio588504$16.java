/*
 * Callback for one page fetch made for a single audio item: a successful load shows that item's
 * track info on the owning screen, and certain failures keep the returned page content.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588504$16
    implements HtmlFetchTask.LoadCallback
{
    final Audio588504 this$0;
    final AudioItem val$item;

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo)
    {
        this$0.showTrackInfo(val$item, shoutcastinfo);
    }

    @Override
    public final void onLoadFailed(String content, int status)
    {
        // only these two status codes keep the returned content
        if(status == -3 || status == -1)
            this$0.lastBadHtml = content;
    }

    Audio588504$16(Audio588504 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
