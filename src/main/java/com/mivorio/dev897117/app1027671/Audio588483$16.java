/*
 * Stream-info callback tied to an activity and an item. On load it passes the item and info to the
 * owner's accessor. For message ids -3 or -1, it keeps the message text as the owner's stream
 * error.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588483$16 implements ShoutcastInfoLoader.LoadCallback {
  final Audio588483 owner;
  
  final AudioItem audioItem;
  
  Audio588483$16(Audio588483 audio588483, AudioItem audioItem) {
      owner = audio588483; this.audioItem = audioItem;
    }

	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {
		Audio588483.access$3100(owner, audioItem, info);
	}

	@Override
	public final void onMessage(String messageText, int messageId) {
		if (messageId == -3 || messageId == -1) {
			owner.streamErrorMessage = messageText;
		}
	}
}
