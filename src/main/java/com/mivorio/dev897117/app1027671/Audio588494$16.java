/*
 * Callback tied to one activity and one AudioItem for an HTML fetch: loaded info is passed to the
 * activity with that item, and only error codes -3 and -1 store the error text in lastBadHtml,
 * while other codes are ignored.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588494$16
	implements HtmlFetchTask.LoadCallback
{
	
	final com.mivorio.dev897117.app1027671.Audio588494 this$0;
	final AudioItem val$item;
	
	Audio588494$16(com.mivorio.dev897117.app1027671.Audio588494 audio588494, AudioItem audioitem)
	{
		this$0 = audio588494;
		val$item = audioitem;
	}
	
	@Override
	public final void onInfoLoaded(ShoutcastInfo shoutcastinfo)
	{
		com.mivorio.dev897117.app1027671.Audio588494.access$3100(this$0, val$item, shoutcastinfo);
	}
	
	@Override
	public final void onError(String s, int i)
	{
		if (i == -3 || i == -1)
			this$0.lastBadHtml = s;
	}

}
