/*
 * Download listener for one AudioItem: success hands the track info to
 * Audio588498.onInfoRefreshed, and error codes -3 and -1 store their message in infoErrorMessage.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588498$16
    implements TrackInfoDownloader.DownloadListener2
{

    final Audio588498 audio;
    final AudioItem item;

    @Override
    public final void onDownloaded(TrackInfo2 trackInfo)
    {
        Audio588498.onInfoRefreshed(audio, item, trackInfo);
    }

    @Override
    public final void onDownloadError(String s, int i)
    {
        // Any other error code is ignored.
        if (i == -3 || i == -1)
        {
            audio.infoErrorMessage = s;
        }
    }

    Audio588498$16(Audio588498 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }
}
