/*
 * Track-info listener: it removes dialog 3, fills the Audio588496 track fields from the item and
 * the TrackInfo, sets trackInfoAvailable and shows dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588496$17 implements TrackInfoListener {
	final AudioItem item;
    final Audio588496 audio;

    Audio588496$17(final Audio588496 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio588496.access$4900(audio);
		audio.trackTitle = item.title;
		// A null TrackInfo leaves artist, album and genre empty, so values from an earlier track
		// do not remain; title and URL always come from the item.
		if (null != trackInfo) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackGenre = trackInfo.genre;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.trackUrl = item.url;
        final Audio588496 activity = audio;
        Audio588496.access$4700(activity);
        activity.trackInfoAvailable = true;
        Audio588496.access$5100(audio);
        audio.showDialog(2);
    }
}
