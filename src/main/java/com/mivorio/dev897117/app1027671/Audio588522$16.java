package com.mivorio.dev897117.app1027671;

/**
 * Load callback for one AudioItem in Audio588522.
 */
final class Audio588522$16 implements Play_Item.LoadCallback {
	final Audio588522 audio;
	final AudioItem item;
	
	Audio588522$16(final Audio588522 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {
		Audio588522.access$3100(audio, item, info);
	}

	@Override
	public final void onMessage(String message, int code) {
		// Only codes -1 and -3 store the message; all other codes are ignored.
		if(code == -1 || code == -3) {
			audio.loadMessage = message;
		}
	}
	
	
}
