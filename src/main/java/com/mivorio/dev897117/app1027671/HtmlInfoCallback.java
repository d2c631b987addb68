/*
 * Passes a status page result for one AudioItem to Audio588503.showTrackInfo. On failure it shows
 * the item with an empty ShoutcastInfo. For codes -3 and -1 it first stores the first argument,
 * which HtmlFetchTask passes as the stream URL, in lastBadHtml.
 */
package com.mivorio.dev897117.app1027671;

final class HtmlInfoCallback implements HtmlFetchTask.LoadCallback
{
    final Audio588503 owner;
    final AudioItem   item;
    
    HtmlInfoCallback(final Audio588503 _owner, final AudioItem _item) {
        owner = _owner; item = _item;
    }

    @Override
    public void onLoaded(final ShoutcastInfo shoutcastInfo) {
        owner.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public void onError(final String htmlBody, final int statusCode) {
        // Only codes -3 and -1 keep the HTML body for the owner. Every failure shows the track
        // without station info.
        if (statusCode == -3 || statusCode == -1) {
            owner.lastBadHtml = htmlBody;
        }
        owner.showTrackInfo(item, ShoutcastInfo.empty());
    }
}
