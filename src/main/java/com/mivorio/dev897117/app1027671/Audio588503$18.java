package com.mivorio.dev897117.app1027671;

final class Audio588503$18 implements Runnable
{
    final Audio588503 owner;
    final AudioItem   item;
    
    Audio588503$18(final Audio588503 _owner, final AudioItem _item) {
        owner = _owner; item = _item;
    }

    @Override
    public void run() {
        // Shows dialog 2 with only the title and description. Here enableDialogs runs before the
        // fields are set, which is a different order from the listener.
        owner.removeDialog(3);
        owner.stopTimer();
        owner.enableDialogs();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.makeTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }    
}
