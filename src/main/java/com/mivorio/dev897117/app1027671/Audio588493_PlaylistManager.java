/*
 * Runs playlist work on an IntentService worker thread, one intent at a time. Load intents read a
 * saved playlist through PlaylistLoader, expand intents build a new playlist from four
 * string-array resources through PlaylistExpander, and save intents write the shared current
 * playlist to a file. Every step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can poll it through the static helpers even after the
 * service is gone. Results go out as local broadcasts whose actions are BROADCAST_ACTION plus a
 * suffix. Cancel intents are acted on in onStartCommand on the main thread, before they are
 * queued.
 */
package com.mivorio.dev897117.app1027671;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev897117.app1027671.Playlist.PlaylistExpander;
import com.mivorio.dev897117.app1027671.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio588493_PlaylistManager extends IntentService
{
	/**
	 * Only a prefix: receivers must register for the full action, such as this value plus ".ERROR"
	 * or ".PLAYLIST_LOADED".
	 */
	public static final String					BROADCAST_ACTION	= getActionPrefix()
																			+ "broadcast";

	public static final String					ACTION_LOAD			= getActionPrefix()
																			+ "action.LOAD";

	public static final String					ACTION_EXPAND		= getActionPrefix()
																			+ "action.EXPAND";
	
	public static final String					ACTION_SAVE			= getActionPrefix()
																			+ "action.SAVE";

	public static final String					ACTION_CANCEL		= getActionPrefix()
																			+ "action.CANCEL";

	/**
	 * Key under which the last status name is stored in the preferences file shared by getStatus
	 * and saveStatus.
	 */
	private static final String					STATUS				= "STATUS";

	/**
	 * Process-wide playlist, set by a successful load or expand and read by the expand and save
	 * actions.
	 */
	private static Playlist						currentPlaylist;

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, so it must be
	 * volatile to be seen there.
	 */
	volatile private boolean					cancelled;

	private volatile PlaylistStatus				status				= PlaylistStatus.UNKNOWN;

	private volatile PlaylistExpander			expander;

	private volatile PlaylistLoader				loader;

	private LocalBroadcastManager				broadcaster;

	public Audio588493_PlaylistManager()
	{
		super("Audio588493_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
	 * falls back to 86400000 ms, one day.
	 */
	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio588493_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null unless the file opens without cancel or failure and is fresh. With a max age of
	 * 86400000 and a timestamp 90000000 ms old, the age exceeds the limit, so the status becomes
	 * STALE and null is returned. A timestamp in the future gives a negative age and is also
	 * stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;

		// Kept in a field so onStartCommand and onDestroy can cancel it from the main thread.
		loader = new PlaylistLoader();

		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// On cancel or failure no status is set here, so it stays LOADING and null is
				// returned.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long ageMillis = now - loader.timestamp;

					if (maxAgeMilliSecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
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

		return playlist;
	}

	/**
	 * A missing key gives UNKNOWN. A stored name that is not a constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(
				"com.mivorio.dev897117.app1027671.Audio588493.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains(STATUS))
				status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev897117.app1027671.Audio588493.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist2, String filename2)
	{
		if (playlist2 != null && filename2 != null && !"".equals(filename2))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist2);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename2);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename2);
					// Returning here keeps the failure steps below for error paths only.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename2, null);
	}

	/**
	 * The field is set first because broadcastError reads it for the STATUS extra; commit then
	 * writes it synchronously on the calling thread.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(Audio588493_PlaylistManager.BROADCAST_ACTION + ".PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcast);
	}

	private void saveStatus(String name, PlaylistStatus status)
	{
		SharedPreferences sp = getSharedPreferences(
				"com.mivorio.dev897117.app1027671.Audio588493.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null)
		{
			Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers set the failure status before calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio588493_PlaylistManager.BROADCAST_ACTION + ".ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME",
					filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper uses this, so it must exist before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);		
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is not cancelled, so the file write can finish; a pending or running
		// load is cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}			
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
			
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
						"com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME");
				long maxAgeMilliSecs = intent.getLongExtra(
						"com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked only after the load returns; any of the three flags
					// yields CANCELLED_LOADING instead of a result.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(Audio588493_PlaylistManager.BROADCAST_ACTION
									+ ".PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so a receiver that calls getCurrentPlaylist sees
							// the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(
									"com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME",
									filename);
							broadcast.putExtra(
									"com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					}
					else
					{
						// The STATUS extra holds whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader failed.
						Intent broadcast = new Intent();
						broadcast.setAction(Audio588493_PlaylistManager.BROADCAST_ACTION
								+ ".PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS",
								status.name());
						broadcast.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME",
								filename);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
				Playlist playlist = null;
				if (sourcePlaylist != null)
				{
					// The source id is reported as the playlist id in the error broadcasts below.
					String filename = sourcePlaylist.id;
					// All four ids must name string-array resources; the default 0 names none, so
					// getStringArray would throw.
					int filesResId = intent.getIntExtra(
							"com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String expandedFilename = intent.getStringExtra(
							"com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(expandedFilename)
							&& intent.getBooleanExtra(
									"com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Stored in the field so a cancel can reach it; the source playlist's
							// metadata is copied over before expanding.
							expander = new PlaylistExpander(sourcePlaylist.id,
									sourcePlaylist.title);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = sourcePlaylist.author;
								expander.link = sourcePlaylist.link;
								expander.description = sourcePlaylist.description;
								expander.imageUrl = sourcePlaylist.imageUrl;
								playlist = expander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, filename);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// This receives the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(Audio588493_PlaylistManager.BROADCAST_ACTION
									+ ".PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// As with loading, the shared playlist is replaced before the
							// broadcast goes out.
							currentPlaylist = playlist;
							broadcast.putExtra(
									"com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}

						// Saving runs after the expanded broadcast, so the status moves EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, expandedFilename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Status is set here and again inside savePlaylist, which sets it only once its
				// checks pass.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(
						"com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME"));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// This is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel reaches the loader and
	 * expander while an earlier intent is still being handled. The cancel intent is still passed
	 * to super and queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if (loader != null)
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
