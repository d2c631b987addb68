/*
 * Callback for a ShoutcastInfoFetcher load of one item; on success the activity shows that item's
 * track info.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588501$16
    implements ShoutcastInfoFetcher.LoadCallback
{
    final AudioItem item;

    Audio588501$16(Audio588501 a,AudioItem i) {
    	activity=a;
        item = i;
    }

    @Override
    public final void onLoadFailed(String s, int i){
        // Only codes -3 and -1 keep the returned string in lastBadHtml; other failures are
        // ignored.
        if(i == -3 || i == -1){
            activity.lastBadHtml = s;
        }
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastinfo){
        activity.showTrackInfo(item, shoutcastinfo);
    }
    final Audio588501 activity;
}
