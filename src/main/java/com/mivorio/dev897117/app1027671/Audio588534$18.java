/*
 * Removes dialog 3 and shows dialog 2 for an AudioItem, filling only its title and file and
 * blanking artist, album, genre and comment.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588534$18 implements Runnable {
    final Audio588534 this$0;
    final AudioItem val$item;

    Audio588534$18(Audio588534 audio, AudioItem audioitem) {
        this.this$0 = audio;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio588534.access$4900(this.this$0);
        Audio588534.access$5100(this.this$0);
        this.this$0.trackInfoTitle = val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoGenre = "";
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoFile = val$item.file;
        Audio588534.access$4700(this.this$0);
        // showingTrackInfo is set only after every field has been assigned, just before the dialog
        // is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
