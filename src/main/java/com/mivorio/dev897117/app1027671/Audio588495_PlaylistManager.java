/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each outcome by local broadcast under getActionPrefix(). Every step records a
 * PlaylistStatus through setStatus in both a field and shared preferences, so the static
 * readStatus and is* helpers can query it without a service instance. The static currentPlaylist
 * links the actions: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it out. CANCEL is
 * caught in onStartCommand on the main thread, which flags the loader and expander held in fields
 * so work already running can see it.
 */
package com.mivorio.dev897117.app1027671;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio588495_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist; replaced only after a successful load or expand.
     */
    private static Playlist  currentPlaylist;
    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread changes it;
     * it holds the same value setStatus last wrote to preferences.
     */
    private volatile PlaylistStatus status      = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared, so every later request on this
	 * instance counts as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

    public Audio588495_PlaylistManager() {
        super("Audio588495_PlaylistManager");
    }

	/**
	 * A max age of 0 makes loadPlaylist skip the age check and read the file whatever its
	 * timestamp; without the extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(final Context context, final String mPlaylistSource) {
		final Intent 			intent = new Intent("com.mivorio.dev897117.app1027671.Audio588495.PlaylistManager.action.LOAD", null, context, Audio588495_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", mPlaylistSource);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

    /**
     * Returns a playlist only when the stored copy is fresh enough, and sets FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING. If the loader is cancelled or failed after open, it returns null
     * and leaves the status at LOADING. Example: maxAge 86,400,000 and a timestamp two hours old
     * gives age 7,200,000, which is fresh; a future timestamp gives a negative age, which is
     * stale.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {		
		// Kept in a field so onStartCommand and onDestroy can mark it cancelled while it runs.
		storage = new Playlist.PlaylistLoader();
		if(storage == null)
			return null;

		Playlist pl = null;

		try {
			// Taken before open, so the time spent opening does not add to the age.
			final long now = System.currentTimeMillis();

			storage.open(this, fileName);
			
			if(storage.isCancelled() || storage.isFailed())
				return null;
			
			final long age = now - storage.timestamp;
			if (	maxAgeMilliSecs <= 0
				||	(age >= 0 && age <= maxAgeMilliSecs)
			) {
				pl = storage.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist here, before onHandleIntent stores it in
				// currentPlaylist and broadcasts it.
				AudioService.onPlaylistLoaded(pl);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return pl;
	}

	/**
	 * Reads preferences rather than the field, so any context can call it. valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev897117.app1027671.Audio588495.PlaylistManager", Context.MODE_PRIVATE);
		if (	prefs != null
			&&	prefs.contains("STATUS")
			) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    public static String getActionPrefix() {
    	return "com.mivorio.dev897117.app1027671.Audio588495.PlaylistManager.";
    }

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio588495_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null or empty file name gives ERROR_SAVING and an error broadcast, with no write
	 * attempted.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {		
		if (	playlist == null
			||	fileName == null
			||	"".equals(fileName)
			) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if(storage == null)
				return;
	
			try {
				storage.save(this, fileName);
				
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Updates the field and the preferences together. commit is synchronous, so readStatus sees
	 * the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;			
		saveStatus("STATUS", status);		
	}

	private void broadcastPlaylistSaved(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", fileName);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev897117.app1027671.Audio588495.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the status field, so callers must call setStatus before this.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reflects only the persisted status, so a status left over from an earlier run still counts.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    @Override
	public void onCreate() {
		super.onCreate();
		// Must run before any broadcast, because every broadcast method dereferences broadcaster.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

    @Override
	public void onDestroy() {
		// Copying the volatile field to a local keeps the checks and the write on the same loader.
		final Playlist.PlaylistLoader ps = storage;
		if (	status != PlaylistStatus.SAVING
			&&	ps != null
			&&	(	ps.isRunning()
				||	ps.isPending()
			)// SAVING can't be cancelled
		) {
			ps.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		final Playlist.PlaylistExpander pe = expander;
		if (	pe != null
			&&	(	pe.isRunning()
				||	pe.isPending()
			)
		) {
			pe.cancel();
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(final Intent intent) {
		// Runs on the worker thread, one queued intent at a time.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev897117.app1027671.Audio588495.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
	
				final String fileName = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is absent.
				final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
	
				Playlist pl = null;
				if (	fileName == null
					||	"".equals(fileName)
					) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				} else {
					pl = loadPlaylist(fileName, maxAgeMilliSecs);
				}
				
				/* Handle cancellation... */
				if (	cancelled
					|| (	storage != null
						&&	storage.isCancelled()
						)
					|| (	expander != null
						&& 	expander.isCancelled()
						)
				) {
					// Cancellation is checked before the result, so a playlist read before the
					// cancel is not broadcast or stored, even though AudioService has already
					// received it.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (pl != null) {
					if (pl != null) {
						final Intent out = new Intent();
						out.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						out.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers that call getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = pl;
						out.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", fileName);
						out.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID", pl.id);
						broadcaster.sendBroadcast(out);
					}
				} else {				
					final Intent out = new Intent();
					out.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					out.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING after a failed open.
					out.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS", status.name());
					out.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", fileName);
					broadcaster.sendBroadcast(out);
					return;
				}
			} else if ("com.mivorio.dev897117.app1027671.Audio588495.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
	
				final Playlist plCurrent = currentPlaylist;
				if (plCurrent != null) {
					final String plId = plCurrent.id;
					
					// Callers must supply all four array resource ids, because each one is passed
					// to getStringArray.
					final int filesId = intent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME");
					// Only an empty name turns saving off. A null name passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	
					Playlist plExpanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plCurrent.id);
						return;
					} else if (plCurrent != null) {
						final Resources res = getResources();
						if (res != null) {
						    // Kept in a field so CANCEL and onDestroy can reach it while expand
						    // runs.
						    expander = new Playlist.PlaylistExpander(plCurrent.id, plCurrent.title);
		
							if (expander != null) {
								final String[] files = res.getStringArray(filesId);
								final String[] titles = res.getStringArray(titlesId);
								final String[] descriptions = res.getStringArray(descriptionsId);
								final String[] trackTypes = res.getStringArray(trackTypesId);
								expander.artist = plCurrent.artist;
								expander.artwork = plCurrent.artwork;
								expander.album = plCurrent.album;
								expander.genre = plCurrent.genre;
								plExpanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}				
					/* Handle cancellation... */
					if (expander == null || !expander.isCancelled()) {
						if (plExpanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
	
							// Receives the expanded playlist. currentPlaylist is
							// replaced only below.
							AudioService.onPlaylistExpanded(plExpanded);
							
							if (plExpanded != null) {
								final Intent out = new Intent();
								out.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								out.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = plExpanded;
								out.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID", plExpanded.id);
								broadcaster.sendBroadcast(out);
							}
							// Runs after the expanded broadcast, so the status moves from EXPANDED
							// to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(plExpanded, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, plId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev897117.app1027671.Audio588495.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev897117.app1027671.Audio588495.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
    }

    @Override
	public int onStartCommand (final Intent intent, final int flags, final int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev897117.app1027671.Audio588495.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// Leads to onDestroy, which also cancels the loader and expander if they are still
				// pending or running.
				stopSelf();
			}
		}		
		return super.onStartCommand(intent, flags, startId);
	}
}
