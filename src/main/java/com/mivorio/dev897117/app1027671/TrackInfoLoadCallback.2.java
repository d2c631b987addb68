/*
 * Relays ShoutcastInfoLoader results to the Audio588520: a successful load goes to
 * showTrackInfoDialog_Delayed with the original item, while an error only records its text.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588520_TrackInfoLoadCallback implements ShoutcastInfoLoader.LoadCallback {
    final Audio588520 audio;
    final AudioItem item;
    Audio588520_TrackInfoLoadCallback(Audio588520 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
        audio.showTrackInfoDialog_Delayed(item, shoutcastInfo);
    }
        @Override
        public final void onError(String error, int errorCode) {
        // Only codes -3 and -1 store the error text; any other code is dropped with no effect.
        if (errorCode==-3||errorCode==-1) audio.lastBad7Html=error;
    }
}
