package com.mivorio.dev897117.app1027671;

final class Audio588485$16 implements HtmlFetchTask.LoadCallback
{

    Audio588485$16(Audio588485 audio588485, AudioItem audioitem)
    {
        outer = audio588485;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastinfo)
    {
        outer.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onLoadFailed(String s, int i)
    {
        // Only failure codes -3 and -1 keep s as lastBadHtml. Other codes are ignored.
        if (i == -3 || i == -1)
        {
            outer.lastBadHtml = s;
        }
    }

    final Audio588485 outer;
    final AudioItem item;
}
