/*
 * Download listener for one AudioItem: it hands the result and the item to the activity and keeps
 * error text from status updates.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588530$16 implements Downloader.DownloadListener2
{
	final Audio588530 activity;
	final AudioItem item;

	Audio588530$16(Audio588530 audio588530, AudioItem audioitem)
	{
		activity = audio588530;
		item = audioitem;
	}

	@Override
	public final void onDownloaded(DownloadResult result)
	{
		Audio588530.access$3100(activity, item, result);
	}

	@Override
	public final void onStatus(String s, int i)
	{
		// Other status codes leave the stored message unchanged.
		if (i == -3 || i == -1)
			activity.downloadErrorMessage = s;
	}
}
