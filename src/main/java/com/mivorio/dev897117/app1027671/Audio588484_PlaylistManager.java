/*
 * Runs playlist jobs (load from a file, expand from string-array resources, save to a file) one
 * intent at a time on the IntentService worker thread, and reports each outcome as a local
 * broadcast. Each step records its progress in a PlaylistStatus that setStatus keeps both in a
 * field and in SharedPreferences, so the static is* helpers can query it from other components
 * without a service instance. Load and expand replace the static currentPlaylist; expand and save
 * read it, so expand needs a playlist already loaded or set through setCurrentPlaylist. A cancel
 * intent sets volatile flags from onStartCommand while the worker checks them between steps.
 */
package com.mivorio.dev897117.app1027671;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio588484_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX =
		"com.mivorio.dev897117.app1027671.Audio588484.PlaylistManager.";

	private static final String EXTRA_PREFIX =
		"com.mivorio.dev897117.app1027671.PlaylistManager.";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String STATUS = "STATUS";

	/**
	 * Static so the playlist outlives this short-lived service instance; each load or expand
	 * replaces it, and expand and save take their input from it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set only by a cancel intent in onStartCommand and read on the worker thread, which is why it
	 * is volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Kept as fields so onStartCommand and onDestroy can reach whatever job the worker thread is
	 * running and cancel it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	public Audio588484_PlaylistManager()
	{
		super("Audio588484_PlaylistManager");
	}

	/**
	 * Builds an explicit load intent for this service. A max age of 0 turns off the staleness
	 * check in loadPlaylist, unlike the one-day default used when the extra is missing.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i =
			new Intent(ACTION_LOAD, null, context, Audio588484_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(
			EXTRA_MAX_AGE_MILLISECS,
			0L);
		return i;
	}

	/**
	 * Returns null whenever nothing was read: on cancel, failure, a stale file or an exception. On
	 * a cancelled or failed open the status stays LOADING, so the caller checks the loader itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
		{
			return p;
		}

		try
		{
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			if (loader.isCancelled() || loader.isFailed())
			{
				return p;
			}
			// The age is measured from the timestamp the loader reports. For example, with
			// maxAgeMillis 86400000 and a file written two days earlier, loadingTime is 172800000,
			// so the status becomes STALE and no playlist is read. A negative age means a
			// timestamp in the future, which is also treated as stale.
			long loadingTime = now - loader.timestamp;
			if (maxAgeMillis > 0 && (loadingTime < 0 || loadingTime > maxAgeMillis))
			{
				setStatus(PlaylistStatus.STALE);
			}
			else
			{
				p = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent stores the playlist in
				// currentPlaylist and broadcasts it.
				AudioService.onPlaylistLoaded(p);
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

		return p;
	}

	private void writeStatus(String name, PlaylistStatus status)
	{
		SharedPreferences prefs = this.getSharedPreferences(
			"com.mivorio.dev897117.app1027671.Audio588484.PlaylistManager",
			Context.MODE_PRIVATE);
		if (prefs == null)
		{
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
		{
			return;
		}
		editor.putString(name, status.name());
		// commit() writes synchronously, so a readStatus call made after setStatus returns sees
		// the new value.
		editor.commit();
	}

	private void setStatus(PlaylistStatus value)
	{
		status = value;
		writeStatus(STATUS, status);
	}

	/**
	 * Falls back to UNKNOWN when nothing has been stored yet. Because it reads the shared
	 * preferences, any component can call it even when no service instance exists.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(
			"com.mivorio.dev897117.app1027671.Audio588484.PlaylistManager",
			Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
		{
			status =
				PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	static boolean isExpanding(android.content.ContextWrapper cw)
	{
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(android.content.ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(android.content.ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Carries the current status name in EXTRA_STATUS so that receivers can tell apart the causes
	 * that share this single error action. The filename and playlist id extras are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader wraps the playlist being written, so it is not marked cancelled
		// and the save is left to finish.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Intents are handled one at a time in arrival order, so an expand or save sent after a load
	 * sees the currentPlaylist that the load set.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day.
			long maxAgeMillis = intent.getLongExtra(
				EXTRA_MAX_AGE_MILLISECS,
				86400000L);
			// An empty or missing filename fails at once with ERROR_LOADING, before any loader is
			// created.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist p = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked after loading, so a file read in full is still thrown away
			// if a cancel arrived meanwhile.
			if (cancelled ||
				(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (p != null)
			{
				if (p != null)
				{
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = p;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID,
						currentPlaylist.id);
					broadcastManager.sendBroadcast(i);
				}
			}
			else
			{
				// The not-loaded broadcast carries whichever status loadPlaylist left behind, such
				// as STALE, NOT_FOUND or ERROR_LOADING.
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist p = null;
			if (currentPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept before expanding so that error broadcasts can still name the original playlist.
			String playlistId = currentPlaylist.id;
			// The id extras default to 0, which is not a valid resource id, so
			// Resources.getStringArray throws when a sender leaves any of them out.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing filename still passes this check, because null is not equal to "", so a
			// save can be asked for and then ends in ERROR_SAVING inside savePlaylist.
			boolean saveAfterExpanding = (!"".equals(filename)) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// This single-pass loop lets each guard break out with p still null, which then leads
			// to ERROR_EXPANDING further down.
			do
			{
				// A cancelled expansion reports CANCELLED_EXPANDING and ends here.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				if (currentPlaylist == null)
				{
					break;
				}
				Resources res = this.getResources();
				if (res == null)
				{
					break;
				}
				expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
				if (expander == null)
				{
					break;
				}
				String[] files = res.getStringArray(filesResId);
				String[] titles = res.getStringArray(titlesResId);
				String[] descriptions = res.getStringArray(descriptionsResId);
				String[] trackTypes = res.getStringArray(trackTypesResId);
				// Metadata is copied from the current playlist so that the expanded playlist keeps
				// it.
				expander.author = currentPlaylist.author;
				expander.imageUrl = currentPlaylist.imageUrl;
				expander.description = currentPlaylist.description;
				expander.copyright = currentPlaylist.copyright;

				p = expander.expand(files, titles, descriptions, trackTypes).build();
			} while (false);
			// Checks for a cancel that arrived while expand() was running, which the cancelled
			// flag at the top of the loop could not see.
			if (expander == null || !expander.isCancelled())
			{
				if (p != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// This receives the newly expanded playlist, although currentPlaylist is
					// replaced only below.
					AudioService.onPlaylistExpanded(p);
					if (p != null)
					{
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = p;
						i.putExtra(
							EXTRA_PLAYLIST_ID,
							currentPlaylist.id);
						broadcastManager.sendBroadcast(i);
					}
					if (saveAfterExpanding)
					{
						savePlaylist(p, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			Playlist p = currentPlaylist;
			savePlaylist(p, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Bad input (a null playlist or an empty filename) and IOExceptions both break out of the
	 * single pass into the shared ERROR_SAVING path, which broadcasts an error with the filename.
	 * Success returns early after the SAVED broadcast.
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		IOException exception = null;
		do
		{
			if (p == null || filename == null || "".equals(filename))
			{
				break;
			}
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field so that a cancel arriving during the save can reach it.
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
			}
			catch (IOException e)
			{
			    exception = e;
				break;
			}

			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} while (false);

		if (exception != null) {
			exception.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier job is still running on the worker thread. The cancel intent is still passed on to
	 * super, which queues it, and it then reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels the expander and, unless a save is in
			// progress, the loader as well.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
