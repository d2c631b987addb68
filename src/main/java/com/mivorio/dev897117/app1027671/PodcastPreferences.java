/*
 * A static-only holder whose private constructor blocks instances; getPlayerType ignores its
 * context and always returns STREAM.
 */
package com.mivorio.dev897117.app1027671;

import android.content.Context;

/**
 * The user's playback preferences.
 */
public final class PodcastPreferences
{
    private PodcastPreferences() {
    }

    /** How the audio service plays tracks; the only player is the streaming one. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
