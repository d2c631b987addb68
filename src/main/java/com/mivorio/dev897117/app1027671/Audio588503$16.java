package com.mivorio.dev897117.app1027671;

final class Audio588503$16 implements HtmlFetchTask.LoadCallback
{
    final Audio588503 owner;
    final AudioItem   item;
    
    Audio588503$16(final Audio588503 _owner, final AudioItem _item) {
        owner = _owner; item = _item;
    }

    @Override
    public void onLoaded(final ShoutcastInfo shoutcastInfo) {
        owner.handleShoutcastInfo(item, shoutcastInfo);
    }

    @Override
    public void onError(final String htmlBody, final int statusCode) {
        // Only codes -3 and -1 keep the HTML body for the owner. Any other failure is dropped
        // without effect.
        if (statusCode == -3 || statusCode == -1) {
            owner.lastBadHtml = htmlBody;
        }
    }
}
