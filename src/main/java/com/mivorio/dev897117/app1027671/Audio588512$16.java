/*
 * Callback for an HTML fetch tied to one AudioItem: a successful result is passed with that item
 * to a helper on the enclosing Audio588512, while some failures keep their text.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588512$16 implements HtmlFetchTask.LoadCallback
{
    final Audio588512 this$0;
    final AudioItem val$item;

    Audio588512$16(Audio588512 par1, AudioItem paramAudioItem)
    {
        this$0 = par1;
        val$item = paramAudioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo paramShoutcastInfo)
    {
        Audio588512.access$3100(this$0, val$item, paramShoutcastInfo);
    }

    @Override
    public final void onFailed(String paramString, int paramInt)
    {
        // Only codes -3 and -1 store the failure text in lastBadHtml; other codes are ignored.
        if (paramInt == -3 || paramInt == -1)
            this$0.lastBadHtml = paramString;
    }
}
