/*
 * Forwards a fetched ShoutcastInfo, together with its AudioItem, to Audio588488.access$3100. For
 * error codes -3 or -1 it keeps the body in lastBadHtml; other errors are ignored.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588488$16 implements ShoutcastInfoFetcher.LoadCallback
{
	private final Audio588488 audio;
	private final AudioItem item;
	
	Audio588488$16(Audio588488 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo info)
	{
		Audio588488.access$3100(this.audio, this.item, info);
	}

	@Override
	public final void onError(String bodyText, int errCode)
	{
		if (errCode == -3 || errCode == -1)
		{
			this.audio.lastBadHtml = bodyText;
		}
	}
}
