/*
 * Runnable that fills the track fields with no TrackInfo: title and URL come from the item, all
 * other fields are empty. It sets trackInfoAvailable and then shows dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588496$18 implements Runnable {
	final AudioItem item;
    final Audio588496 audio;

    Audio588496$18(final Audio588496 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio588496.access$4900(audio);
        Audio588496.access$5100(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackUrl = item.url;
        final Audio588496 activity = audio;
        Audio588496.access$4700(activity);
        activity.trackInfoAvailable = true;
        audio.showDialog(2);
    }
}
