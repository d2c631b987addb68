/*
 * Loads a playlist from a file, expands the current playlist from string-array resources, and
 * saves it, all on the IntentService worker thread, which takes LOAD, EXPAND and SAVE intents one
 * at a time through onHandleIntent. Each step is recorded twice: in the volatile status field and
 * in private SharedPreferences, which the static helpers read so other components can ask about
 * progress. Results go out as local broadcasts carrying the filename, the playlist id or the
 * status name. The static currentPlaylist links the work items: a successful LOAD or EXPAND
 * replaces it, and EXPAND and SAVE read it, so they need a prior load or a setCurrentPlaylist
 * call. CANCEL is handled in onStartCommand on the main thread, so it can reach the loader or
 * expander of a job that is already running.
 */
package com.mivorio.dev897117.app1027671;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev897117.app1027671.Playlist.PlaylistExpander;
import com.mivorio.dev897117.app1027671.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio588534_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "com.mivorio.dev897117.app1027671.Audio588534.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev897117.app1027671.Audio588534.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev897117.app1027671.Audio588534.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev897117.app1027671.Audio588534.PlaylistManager.action.CANCEL";
	private static final String PREFERENCES = "com.mivorio.dev897117.app1027671.Audio588534.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev897117.app1027671.Audio588534.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1027671.Audio588534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev897117.app1027671.Audio588534.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev897117.app1027671.Audio588534.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev897117.app1027671.Audio588534.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Used only when a LOAD intent has no max-age extra: 1000 * 60 * 60 * 24 = 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24; // 1 day.
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance and is shared by the load, expand and save
	 * paths.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile; it
	 * always matches the last value persisted by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand on the main thread and checked by the worker after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the current load or save so that cancel and onDestroy can reach it.
	 */
	private volatile PlaylistLoader playlistStore;
	private volatile PlaylistExpander playlistBuilder;

	/**
	 * Creates an IntentService.
	 */
	public Audio588534_PlaylistManager()
	{
		// The name is passed to IntentService, which uses it for the worker thread.
		super("Audio588534_PlaylistManager");
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		Audio588534_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored value is a name() written by
	 * writeStatus, which valueOf maps back to the constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		//consider: is it really ok to return a default status if something goes wrong?
		if (preferences != null && preferences.contains(PREF_STATUS))
		{
			playlistStatus = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	public static String getPackagePrefix()
	{
		return "com.mivorio.dev897117.app1027671.Audio588534.PlaylistManager.";
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String path)
	{
		Intent playlistIntent = new Intent(ACTION_LOAD, null, context, Audio588534_PlaylistManager.class);
		playlistIntent.putExtra(EXTRA_FILENAME, path);
		playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return playlistIntent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any intent is handled, because every result path sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is not marked cancelled while a save is in progress, so a running save can
	 * finish; the expander is cancelled in any state.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING && playlistStore != null)
		{
			if (playlistStore.isRunning() || playlistStore.isPending())
			{
				playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistBuilder != null)
		{
			if (playlistBuilder.isRunning() || playlistBuilder.isPending())
			{
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Exactly one branch runs per intent; unknown actions are ignored.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Persisted before the file is opened, so isLoadingOrExpanding reports true for
				// the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename))
				{
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation from any of the three sources wins over a loaded playlist: the
					// current playlist is not replaced and an error with CANCELLED_LOADING is
					// sent.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled())
							|| (playlistBuilder != null && playlistBuilder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (null != loadedPlaylist)
					{
						//set the current playlist only if it is fresh enough:
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist changes only on this path; status stays FRESH, as
						// set in loadPlaylist.
						setCurrentPlaylist(loadedPlaylist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						// Playlist not found, stale or not readable
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers learn why nothing was loaded from the status loadPlaylist left
						// behind, for example STALE or NOT_FOUND.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// A null or empty filename is rejected without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from whatever playlist the last LOAD or setCurrentPlaylist
				// left; with none, the outer else reports ERROR_EXPANDING.
				final Playlist originalPlaylist = Audio588534_PlaylistManager.getCurrentPlaylist();
				if (originalPlaylist != null)
				{
					final String playlistId = originalPlaylist.id;
					// A missing extra reads as 0, which is not a valid resource ID, so all four
					// IDs must be supplied for getStringArray to find the arrays.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so the save is attempted, and savePlaylist
					// then reports ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist savedPlaylist = null;
					// A cancel that arrived before expansion started ends the job here without
					// building anything.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else if (originalPlaylist != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							playlistBuilder = new PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
							if (playlistBuilder != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(typesResId);
								// The expander gets id and name in its constructor; the other
								// metadata is copied field by field so the expanded playlist keeps
								// it.
								playlistBuilder.description = originalPlaylist.description;
								playlistBuilder.imageUrl = originalPlaylist.imageUrl;
								playlistBuilder.author = originalPlaylist.author;
								playlistBuilder.link = originalPlaylist.link;
								// The four arrays go to expand in the order files, titles,
								// descriptions, types, and build returns the new playlist.
								savedPlaylist = playlistBuilder.expand(files, titles, descriptions, types).build();
							}
						}
					}

					// Was the expanding operation cancelled?
					if (playlistBuilder != null && playlistBuilder.isCancelled())
					{
						// A cancelled expander is reported as cancelled even if build returned a
						// playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (null != savedPlaylist)
					{
						// AudioService gets the playlist before the broadcast, and the current
						// playlist is replaced right before the broadcast is sent.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist.
						AudioService.onPlaylistExpanded(savedPlaylist);
						//set the current playlist:
						if (savedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(savedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, savedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpand)
						{
							// Saving moves status on to SAVING and then SAVED or ERROR_SAVING, so
							// EXPANDED is not the final status in this case.
							savePlaylist(savedPlaylist, filename);
						}
					}
					else
					{
						// Reached when build returned null without a cancel.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// No current playlist to expand; the broadcast carries neither filename nor
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist originalPlaylist = Audio588534_PlaylistManager.getCurrentPlaylist();
				// A null current playlist or a missing filename is reported by savePlaylist as
				// ERROR_SAVING.
				savePlaylist(originalPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancel requests are handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach the job the
	 * worker is running instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistStore != null)
				{
					playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null)
				{
					playlistBuilder.cancel();
				}
				// onDestroy then repeats the cancel for any loader or expander that is still
				// running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when the file opened, was not cancelled or failed, and is young
	 * enough; otherwise null, with the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist newPlaylist = null;
		playlistStore = new PlaylistLoader();
		if (playlistStore != null)
		{
			try
			{
				// The time is taken before opening, so time spent in open does not count toward
				// the age.
				long now = System.currentTimeMillis();
				playlistStore.open(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed())
				{
					// Example: timestamp two hours ago gives age 7,200,000 ms, under the
					// 86,400,000 ms default, so the playlist is FRESH; a timestamp in the future
					// gives a negative age, which is STALE unless maxAge is 0 or less.
					long age = now - playlistStore.timestamp;
					// A non-positive max age accepts a playlist of any age.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						newPlaylist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the loaded playlist before onHandleIntent sends
						// its broadcast.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or null or empty filename skips the loader and goes straight to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces playlistStore, so a cancel or onDestroy now reaches the saving loader;
			// onDestroy leaves it alone while status is SAVING.
			playlistStore = new PlaylistLoader(playlist);
			if (playlistStore != null)
			{
				try
				{
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Updates the field used for broadcasts and the preference read by readStatus in the same
	 * call, so the two agree.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		writeStatus(PREF_STATUS, newStatus);
	}

	private void writeStatus(String key, PlaylistStatus value)
	{
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null)
			{
				preferencesEditor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the following
				// broadcast is sent.
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * The status name tells receivers which failure or cancel happened; filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
