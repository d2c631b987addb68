/*
 * Callback for an HTML fetch that passes a loaded ShoutcastInfo, with the captured item, back to
 * the owning Audio588502.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588502$16
    implements HtmlFetchTask.LoadCallback
{

    final Audio588502 owner;
    final AudioItem item;

    Audio588502$16(Audio588502 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo)
    {
        Audio588502.access$3100(owner, item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep s in lastBadHtml; any other error is dropped.
        if(i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
