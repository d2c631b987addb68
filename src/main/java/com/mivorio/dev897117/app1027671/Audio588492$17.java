/*
 * Fills the activity's track-info fields when track info arrives, then opens the info dialog. It
 * removes dialog 3 and uses the item's title and description. Artist, album and year come from the
 * result, or are blanked when it is null, and the shoutcast field is always cleared. The logo is
 * then fetched and dialog 2 shown.
 */
package com.mivorio.dev897117.app1027671;

    final class Audio588492$17 implements TrackInfoListener {
        final Audio588492 activity;
        final AudioItem item;

        Audio588492$17(final Audio588492 a, final AudioItem i) {
            activity = a;
            item = i;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            activity.removeDialog(3);
            activity.showLogo();
            activity.trackInfoTitle = item.title;

            if (trackInfo != null) {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            }
            else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }

            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.fetchLogo();
            activity.showingTrackInfo = true;
            activity.applyTypeface();
            activity.showDialog(2);
        }
    }
