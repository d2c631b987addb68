package com.mivorio.dev897117.app1027671;

// Receives the result of loading the stream info for a track
final class TrackLoadListener implements HtmlFetchTask.LoadCallback
{
	final AudioItem item;
	final Audio588509	owner;
	
	TrackLoadListener(Audio588509 aOwner, AudioItem aItem)
	{
		owner = aOwner;
		item = aItem;
	}

	@Override
	public final void onLoaded(ShoutcastInfo info)
	{
		// Passes the stream info along with the item this listener was created for.
		Audio588509.showTrackInfo(owner, item, info);
	}
	
	// Called if the stream info fails to load; the response is kept only for status codes -3 and -1
	@Override
	public final void onError(String aHtml, int statusCode)
	{
		if (statusCode == -3 || statusCode == -1)
		{
			// Overwrites any response stored earlier on the owner.
			owner.lastBadHtml = aHtml;
		}
	}
}
