/*
 * Passes an HTML fetch result for one AudioItem to its owner. A loaded ShoutcastInfo goes to
 * loadItemArt, and an error message is kept for codes -3 and -1.
 */
package com.mivorio.dev897117.app1027671;

final class ItemLoadListener
implements HtmlFetchTask.LoadCallback
{
    final AudioItem item;
    final Audio588515 owner;

    ItemLoadListener(Audio588515 audio588515, AudioItem audioitem)
    {
        this.owner = audio588515;
        this.item = audioitem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo)
    {
        this.owner.loadItemArt(this.item, shoutcastinfo);
    }

    @Override
    public final void onError(String errorMessage, int errorCode)
    {
        // Any other error code is ignored, and streamErrorMessage keeps its previous value.
        if (errorCode == -3 || errorCode == -1)
        {
            owner.streamErrorMessage = errorMessage;
        }
    }
}
