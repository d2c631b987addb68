/*
 * Passes the result of a stream HTML fetch to its owner: a successful result displays track info
 * for the item, and certain errors keep the raw response text.
 */
package com.mivorio.dev897117.app1027671;

final class ShoutcastLoadCallback implements HtmlFetchTask.LoadCallback {
    final Audio588536 owner;
    final AudioItem item;

    ShoutcastLoadCallback(Audio588536 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(final ShoutcastInfo shoutcastInfo) {
            Audio588536.showTrackInfo(owner, item, shoutcastInfo);
    }

    @Override
    public final void onError(String json, int errorCode) {

        // Only codes -3 and -1 store the response in owner.lastBadHtml; all other codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = json;
        }
    }
}
