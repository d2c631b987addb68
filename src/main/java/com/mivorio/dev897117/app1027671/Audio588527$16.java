/*
 * A load callback tied to one Audio588527 and one AudioItem. It hands a loaded ShoutcastInfo to
 * the activity together with the item, and for status codes -3 or -1 it keeps the message in
 * lastStatusMessage.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588527$16 implements HtmlFetchTask.LoadCallback
{
    final Audio588527 outer;
    final AudioItem item;

    Audio588527$16(Audio588527 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo)
    {
        Audio588527.access$3100(outer, item, shoutcastinfo);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        if (i == -3 || i == -1)
            outer.lastStatusMessage = s;
    }
}
