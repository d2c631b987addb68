/*
 * Callback for an HTML fetch of stream info for one item: a result is handed to the activity to
 * show with that item, and some error codes store the failing URL on the activity.
 */
package com.mivorio.dev897117.app1027671;

    final class Audio588492$16 implements HtmlFetchTask.LoadCallback {
        final Audio588492 activity;
        final AudioItem item;

        Audio588492$16(final Audio588492 a, final AudioItem i) {
            activity = a;
            item = i;
        }

        @Override
        public final void onResult(final ShoutcastInfo info) {
            activity.showTrackInfo(item, info);
        }

        @Override
        public final void onError(final String s, final int error) {
            // Only error codes -3 and -1 record the URL; other errors are ignored.
            if (error == -3 || error == -1) {
                activity.lastFailedUrl = s;
            }
        }
    }
