/*
 * Runnable that shows the info dialog with only the item's title and description, blanking artist,
 * album, year and shoutcast fields. It removes dialog 3 and shows dialog 2, like the listener path
 * for a null result.
 */
package com.mivorio.dev897117.app1027671;

    final class Audio588492$18 implements Runnable {
        final Audio588492 activity;
        final AudioItem item;

        Audio588492$18(final Audio588492 a, final AudioItem i) {
            activity = a;
            item = i;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.showLogo();
            activity.applyTypeface();
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.fetchLogo();
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }
