/*
 * Listener built from an Audio588545 and an AudioItem: it passes fetched Shoutcast info for that
 * item to Audio588545.access$3100 and records an error message only for certain codes.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588545$16 implements ShoutcastInfoFetcher.Listener {
    final Audio588545 this$0;
    final AudioItem val$a;

    Audio588545$16(Audio588545 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$a = item;
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Messages with codes -3 and -1 are kept in streamErrorMessage; all other codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            this$0.streamErrorMessage = message;
        }
    }

    @Override
    public final void onInfo(ShoutcastInfo shoutcastInfo) {
        Audio588545.access$3100(this$0, val$a, shoutcastInfo);
    }
}
