/*
 * Passes a station status fetch for one item to the page's showTrackInfo, on success and on
 * failure alike.
 */
package com.mivorio.dev897117.app1027671;

/**
 * Shows shoutcast info for the item; on a load error, records the URL for certain codes and shows
 * the item without it.
 */
final class Audio588521_AudioItemListener implements HtmlFetchTask.LoadCallback {

    final Audio588521 audio;
    final AudioItem item;

    Audio588521_AudioItemListener(Audio588521 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
        // The fetched info goes to showTrackInfo unchanged, together with the item this listener
        // was made for.
        audio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int i) {
        // Only codes -3 and -1 record lastBadUrl. Every failure shows the track without station info.
        switch (i) {
            case -3:
            case -1:
                audio.lastBadUrl = url;
                break;
        }
        audio.showTrackInfo(item, ShoutcastInfo.empty());
    }
}
