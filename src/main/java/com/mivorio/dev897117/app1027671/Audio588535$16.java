/*
 * Callback for an HtmlFetchTask that passes fetched Shoutcast info for one item to the outer
 * activity and keeps the HTML for certain result codes.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588535$16 implements HtmlFetchTask.LoadCallback
{
	final Audio588535 outer;
	final AudioItem item;

	Audio588535$16(final Audio588535 outerActivity, final AudioItem audioItem)
	{
		this.outer = outerActivity;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(final ShoutcastInfo shoutcastInfo)
	{
		outer.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onResult(final String html, final int result)
	{
		switch (result)
		{
			// Case -3 falls through to -1; any other code leaves lastBadHtml unchanged.
			case -3:
			case -1:
				outer.lastBadHtml = html;
		}
	}
}
