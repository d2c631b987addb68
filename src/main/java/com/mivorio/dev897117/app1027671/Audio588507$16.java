/*
 * Listens to a download for one activity and audio item. It forwards Shoutcast metadata to the
 * activity's track display, and records the URL in lastFailedUrl only for error codes -3 and -1.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588507$16 implements Downloader.DownloadListener
{
    final Audio588507 activity;
    final AudioItem audioItem;
    
    Audio588507$16(final Audio588507 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
        this.activity.showTrackInfo(this.audioItem, shoutcastInfo);
    }
    
    @Override
    public final void onError(final String url, final int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastFailedUrl = url;
        }
    }
}
