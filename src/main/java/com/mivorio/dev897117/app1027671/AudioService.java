package com.mivorio.dev897117.app1027671;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The background player (only the parts the playlist model and managers need so far). */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The playlist a manager last loaded from its saved file, for the service to pick up. */
    static volatile Playlist loadedPlaylist;

    /** The playlist a manager last expanded, for the service to pick up. */
    static volatile Playlist expandedPlaylist;

    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
