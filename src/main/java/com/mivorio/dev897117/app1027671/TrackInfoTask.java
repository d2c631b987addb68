package com.mivorio.dev897117.app1027671;

import android.os.AsyncTask;

/** Base of the background tasks that look up a track's info: P is what execute takes, R the result. */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
