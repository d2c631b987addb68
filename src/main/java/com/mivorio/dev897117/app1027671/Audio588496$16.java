/*
 * Load callback tied to one AudioItem. On success it passes the item and ShoutcastInfo to
 * Audio588496.access$3100; for error codes -3 and -1 it stores the message in streamErrorMessage.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588496$16 implements ShoutcastInfoLoader.LoadCallback {
	final AudioItem item;
    final Audio588496 audio;

    Audio588496$16(final Audio588496 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final ShoutcastInfo shoutcastInfo) {
        Audio588496.access$3100(audio, item, shoutcastInfo);
    }

    @Override
    public final void onError(final String str, final int i) {
		// Any other error code is ignored.
		switch (i) {
        case -3:
        case -1:
            audio.streamErrorMessage = str;
			break;
		}
    }
}
