/*
 * Forwards the result of a stream status fetch for one item to the page. Both success and failure
 * end in showStreamInfo, so the item is always shown.
 */
package com.mivorio.dev897117.app1027671;

/** Receives a live stream's status for one item and shows it on the page. */
final class Audio588485_StreamInfoCallback implements HtmlFetchTask.LoadCallback
{

    Audio588485_StreamInfoCallback(Audio588485 audio588485, AudioItem audioitem)
    {
        outer = audio588485;
        item = audioitem;
    }

    /**
     * The fetched status is passed on as it is, with the item this callback was made for.
     */
    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo)
    {
        outer.showStreamInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only failure codes -3 and -1 keep s as lastBadHtml. The stream is shown without status.
        if (i == -3 || i == -1)
        {
            outer.lastBadHtml = s;
        }
        // ShoutcastInfo.empty() stands in for the missing status. For example, code -2 leaves
        // lastBadHtml as it was and still shows the item.
        outer.showStreamInfo(item, ShoutcastInfo.empty());
    }

    final Audio588485 outer;
    final AudioItem item;
}
