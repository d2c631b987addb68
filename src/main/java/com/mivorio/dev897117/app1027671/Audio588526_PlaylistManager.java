/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. Every step records a PlaylistStatus, both in a volatile field and
 * in a private SharedPreferences file. Other components can read that status through the static
 * readStatus helpers without a service instance. The playlist in use is kept in a static field:
 * loads and expansions replace it, and expand and save read it, so a load or setCurrentPlaylist
 * must come before either. A cancel intent is handled on the main thread in onStartCommand, which
 * marks the running loader or expander cancelled; the worker checks those flags after the step
 * finishes.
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

public class Audio588526_PlaylistManager extends IntentService {

	/**
	 * Private preferences file holding only the "STATUS" key, written by putStatusPref and read by
	 * readStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev897117.app1027671.Audio588526.PlaylistManager"; 

	/**
	 * Shared prefix for action and broadcast names; the static fields below call it while the
	 * class initialises.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev897117.app1027671.Audio588526.PlaylistManager."; 
	}

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD"; 
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND"; 
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE"; 
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL"; 

	// extras use a prefix without the "Audio588526." part
	private static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME"; 
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS"; 
	private static final String EXTRA_STATUS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS"; 
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID"; 

	private static final String EXTRA_FILES_RESOURCE_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID"; 
	private static final String EXTRA_TITLES_RESOURCE_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID"; 
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; 
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID"; 
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 

	/**
	 * Each broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
	 * in this process see it.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED"; 
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"; 
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"; 
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED"; 
	public static final String BROADCAST_PLAYLIST_MANAGER_ERROR = getActionPrefix() + "broadcast.ERROR"; 

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent; the load path checks it after loading, and the expand path checks it
	 * before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any one service instance; it is written by broadcastSuccess,
	 * broadcastExpandedSuccess and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The loader or expander of the current job, kept in fields so the main thread can cancel it;
	 * each load or save replaces the loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;


	public Audio588526_PlaylistManager() { super("Audio588526_PlaylistManager"); }

	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, so a saved playlist of any age
	 * is read.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio588526_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when there is no preferences object or no stored key; valueOf throws if the
	 * stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) 
			{ return result; }
		if (prefs.contains("STATUS")) 
			{ result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); }
		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These predicates read the persisted status, not the instance field, so they show the last
	 * state any instance wrote.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	// ---------------------------------------------------------------------
	// Service overrides
	// ---------------------------------------------------------------------

	@Override 
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy. The intent is still passed to super, so it also reaches
		// onHandleIntent, which ignores it.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					{ loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
				if (expander != null)
					{ expander.cancel(); }
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override 
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper uses this manager, so none may run before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override 
	public void onDestroy()
	{
		// don't cancel the save if we have started it
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Unlike the loader, the expander is cancelled whatever the status.
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override 
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 hours and applies only when the extra is absent;
				// createLoadIntent always sets 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				Playlist playlist = null;
				// A null filename gives an error broadcast without a filename extra; an empty one
				// is included as "".
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAge);

				// Cancellation takes priority: even if a playlist was read, the status becomes
				// CANCELLED_LOADING and no success broadcast is sent.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null)
				{
					broadcastSuccess(filename, playlist);
				}
				else
				{
					// The status in this broadcast is whatever loadPlaylist left: STALE, NOT_FOUND
					// or ERROR_LOADING. If open failed without throwing, it stays LOADING.
					broadcastFailure(filename);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// The expansion starts from the static playlist; if nothing set it, the result is
				// ERROR_EXPANDING.
				Playlist original = currentPlaylist;
				Playlist expanded = null;

				String playlistId = null;

				if (original == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					playlistId = original.id;
					expanded = null;
					// Each id defaults to 0 when the extra is missing; all four are passed to
					// getStringArray, so each must name a string-array resource.
					int filesId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty filename. A null filename passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					}
					else if (original != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Stored in the field before expand runs so that a cancel can reach
							// it; the description, image, author and link are copied from the
							// original.
							expander = new Playlist.PlaylistExpander(original.id, original.title);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								expander.description = original.description;
								expander.imageUrl = original.imageUrl;
								expander.author = original.author;
								expander.link = original.link;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancels that arrive during expand are seen only through the expander's own
					// flag.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expanded != null)
					{
						// Order matters: AudioService is told first, then broadcastExpandedSuccess
						// replaces the current playlist, then the optional save moves the status
						// on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						broadcastExpandedSuccess(expanded);
						if (doSave)
						{
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}

			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static playlist holds; a null playlist or a missing filename
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancel is dealt with by onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the saved copy is fresh; otherwise it returns null with the
	 * status set to STALE, NOT_FOUND or ERROR_LOADING. It returns null without changing the status
	 * if open leaves the loader cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before open, so the time spent opening is not counted in the
				// age.
				long now = System.currentTimeMillis();
				loader.open(Audio588526_PlaylistManager.this, filename);
				if (loader.isCancelled() || loader.isFailed())
				{
					return null;
				}
				long age = now - loader.timestamp;
				// a non-positive max age means the saved playlist never goes stale
				if (maxAge > 0 && (age < 0 || age > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					playlist = loader.readPlaylist(Audio588526_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException fe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist p, String filename)
	{
		if (p == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader with one wrapping p; because the status is SAVING, onDestroy leaves
		// this loader running.
		loader = new Playlist.PlaylistLoader(p);
		if (loader == null)
		{
			return;
		}
		try
		{
			loader.save(Audio588526_PlaylistManager.this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// ---------------------------------------------------------------------
	// Persist and broadcast Status message
	// ---------------------------------------------------------------------

	private void setStatus(PlaylistStatus newStatus)
	{
		// The field and the stored preference are updated together, so broadcasts and readStatus
		// agree.
		status = newStatus;
		putStatusPref("STATUS", newStatus);
	}

	private void putStatusPref(String name, PlaylistStatus newStatus)
	{
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) 
			{ return; }
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) 
			{ return; }
		editor.putString(name, newStatus.name());
		// commit writes synchronously, so readStatus calls made after setStatus returns see the
		// new value.
		editor.commit();
	}

	private void broadcastSuccess(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is set before sending, so receivers that call getCurrentPlaylist
			// get the new one.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastFailure(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpandedSuccess(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the status name, and the filename or id only when it is not null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

}
