/*
 * Track info callback for one AudioItem that closes dialog 3, fills the activity's info fields
 * from the result, sets showingInfoDialog and opens dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588498$17
    implements TrackInfoCallback
{

    final Audio588498 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfoResult(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        Audio588498.clearCurrentDictDb(audio);
        audio.infoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, while title and location
        // still come from the item.
        if (trackInfo != null)
        {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoYear = trackInfo.year;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoLocation = item.location;
        Audio588498.purgeSplitSoundFiles(audio);
        audio.showingInfoDialog = true;
        Audio588498.buildProgressDialog(audio);
        audio.showDialog(2);
    }

    Audio588498$17(Audio588498 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }
}
