/*
 * Runnable that opens dialog 2 for an AudioItem with only its title and location filled in,
 * clearing artist, album, year and comment; it builds the progress dialog before setting these
 * fields.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588498$18
    implements Runnable
{

    final Audio588498 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio588498.clearCurrentDictDb(audio);
        Audio588498.buildProgressDialog(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoLocation = item.location;
        Audio588498.purgeSplitSoundFiles(audio);
        audio.showingInfoDialog = true;
        audio.showDialog(2);
    }

    Audio588498$18(Audio588498 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }
}
