/*
 * Load callback tied to one Audio588526 and one AudioItem. It passes Shoutcast info for that item
 * to the activity and keeps HTML in the activity's lastHtml field.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588526$16 implements HtmlFetchTask.LoadCallback {

    final Audio588526 outer;

    final AudioItem item;

    Audio588526$16(Audio588526 activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
    	outer.setShoutcastInfo(item, shoutcastinfo);
    }

    @Override
    public final void onHtml(String s, int i) {

        // Only result codes -1 and -3 store the HTML. Every other code ignores it.
        switch (i) {
        default:
            break;

        case -1:
        case -3:
            outer.lastHtml = s;
            break;
        }
    }
}
