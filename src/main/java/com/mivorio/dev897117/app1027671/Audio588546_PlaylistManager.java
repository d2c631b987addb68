/*
 * Runs playlist load, expand and save jobs one intent at a time on a background worker and reports
 * each outcome through local broadcasts. onHandleIntent dispatches on the intent action. Each step
 * updates a status that is kept both in a volatile field and in shared preferences, and each job
 * ends with a loaded, not-loaded, expanded, saved or error broadcast. The static lastPlaylist
 * links the jobs: a successful load or expand stores its result there, and expand and save take
 * their input from it, so an expand needs a prior load or a setLastPlaylist call. Cancel intents
 * are caught in onStartCommand on the main thread, which flags the running loader or expander
 * while the worker is still busy.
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

public class Audio588546_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "com.mivorio.dev897117.app1027671.Audio588546.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev897117.app1027671.Audio588546.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev897117.app1027671.Audio588546.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev897117.app1027671.Audio588546.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev897117.app1027671.Audio588546.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1027671.Audio588546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev897117.app1027671.Audio588546.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev897117.app1027671.Audio588546.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev897117.app1027671.Audio588546.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys share one prefix, which differs from the action prefix returned by
	 * getActionPrefix.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFERENCES_NAME = "com.mivorio.dev897117.app1027671.Audio588546.PlaylistManager";
	/**
	 * Shared-preferences key under which the current status name is stored.
	 */
	private static final String FILE_STATUS = "STATUS";
	/**
	 * 24 hours (86,400,000 ms). It is used only when a load intent has no max-age extra; a value
	 * of 0 or less turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so the playlist outlives this service instance and is visible to the static
	 * accessors used by other components.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio588546_PlaylistManager()
	{
		super("Audio588546_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, so loads started this way never report STALE, whatever the file's
	 * age.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio588546_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns null on cancel, failure, staleness or I/O error, and only the success path calls
	 * AudioService.onPlaylistLoaded. The loader is kept in a field so a cancel request can reach
	 * it mid-load.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (null != this.loader)
		{
			try
			{
				long loadTime = System.currentTimeMillis(), age;
				this.loader.open(this, fileName);
				if (this.loader.isCancelled())
					return null;
				// These two early returns leave the status at LOADING; the caller's cancel check
				// or not-loaded broadcast handles them.
				if (this.loader.isFailed())
					return null;
				// Example: loadTime 100,000,000 and timestamp 10,000,000 give age 90,000,000,
				// which is above 86,400,000, so the result is STALE. A timestamp later than now
				// gives a negative age and is also treated as stale.
				age = loadTime - this.loader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
				{
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = this.loader.readPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Static so other components can query progress without a service reference. It returns
	 * UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(FILE_STATUS))
		{
			String statusName = preferences.getString(FILE_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev897117.app1027671.Audio588546.PlaylistManager.";
	}

	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}

	/**
	 * Success returns early after the SAVED broadcast; a null playlist, an empty or null name, or
	 * an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null)
				return;
			try
			{
				this.loader.save(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(fileName);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}

	/**
	 * Every status change goes through here so the field and the stored copy stay in step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		this.storeStatus(FILE_STATUS, status);
	}

	private void broadcastPlaylistSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void storeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so callers set the error status before calling this.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Flags any unfinished work as cancelled before the service goes away.
		this.stopLoader();
		this.stopExpander();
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
				final String fileName;
				Playlist playlist;

				// LOADING is stored first so isLoadingOrExpanding reports true for the whole job.
				this.setStatus(PlaylistStatus.LOADING);

				fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName == null || "".equals(fileName))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
					return;
				}
				playlist =
					this.loadPlaylist(fileName,
						((Long)intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS)).longValue());
				// Cancellation wins over the result: a playlist that did load is discarded and
				// CANCELLED_LOADING is reported.
				if (this.cancelled
					 || (this.loader != null && this.loader.isCancelled())
					 || (this.expander != null && this.expander.isCancelled()))
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(fileName,null);
					return;
				}
				// A null result covers STALE, NOT_FOUND, ERROR_LOADING or a failed loader; the
				// status extra lets receivers tell these apart.
				if (null == playlist)
				{
					this.broadcastPlaylistNotLoaded(fileName);
				}
				else
				{
					this.broadcastPlaylistLoaded(playlist, fileName);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// The source is read once, so a later change to lastPlaylist does not affect this
				// expand.
				Playlist playlist, sourcePlaylist = lastPlaylist;
				String fileName;
				int filesResId, titlesResId, descriptionsResId, typesResId;
				boolean saveAfterExpanding;
				Resources res;
				String[] files, titles, descriptions, types;

				this.setStatus(PlaylistStatus.EXPANDING);
				if (null == sourcePlaylist)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null fileName is not excluded here; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (this.cancelled)
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, sourcePlaylist.id);
					playlist = null;
					return;
				}
				else if (null != sourcePlaylist && null != (res = this.getResources()))
				{
					// The new expander takes the source's id and title, and the lines below copy
					// the rest of its metadata.
					this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
					if (null != this.expander)
					{
						files = res.getStringArray(filesResId);
						titles = res.getStringArray(titlesResId);
						descriptions = res.getStringArray(descriptionsResId);
						types = res.getStringArray(typesResId);
						this.expander.description = sourcePlaylist.description;
						this.expander.author = sourcePlaylist.author;
						this.expander.link = sourcePlaylist.link;
						this.expander.imageUrl = sourcePlaylist.imageUrl;
						playlist = this.expander.expand(files, titles, descriptions, types).build();
					}
					else playlist = null;
				}
				else playlist = null;
				// The expander's own cancel flag is checked again after expanding, because a
				// cancel can arrive while expand runs.
				if (null != this.expander && this.expander.isCancelled())
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, sourcePlaylist.id);
					return;
				}
				if (null == playlist)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, sourcePlaylist.id);
					return;
				}
				// EXPANDED is stored before the optional save, which then moves the status on to
				// SAVING and SAVED or ERROR_SAVING.
				this.setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(playlist);
				this.broadcastPlaylistExpanded(playlist);
				if (saveAfterExpanding)
				{
					this.savePlaylist(playlist, fileName);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy with an earlier job.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action;
		if (null != intent)
		{
			action = intent.getAction();
			if (null != action)
			{
				if (action.equals(ACTION_CANCEL))
				{
					this.cancelled = true;
					if (this.loader != null)
						this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					if (this.expander != null)
						this.expander.cancel();
					// stopSelf leads to onDestroy, which also calls stopLoader and stopExpander.
					this.stopSelf();
				}
			}
		}
		// Cancel intents are still passed on and queued, where onHandleIntent ignores them.
		return super.onStartCommand(intent, flags, startId);
	}

	private void stopLoader()
	{
		// A loader in use for saving is left running so a save is not cut short when the service
		// is destroyed.
		if (this.status != PlaylistStatus.SAVING
				&& this.loader != null
				&& (this.loader.isPending() || this.loader.isRunning()))
		{
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
	}

	private void stopExpander()
	{
		if (this.expander != null
				&& (this.expander.isPending() || this.expander.isRunning()))
		{
			this.expander.cancel();
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		Intent intent;

		if (null == playlist)
			return;
		intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// lastPlaylist is set before sending so receivers calling getLastPlaylist get the expanded
		// playlist.
		lastPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String fileName)
	{
		Intent intent;
		if (null == playlist)
			return;
		intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// lastPlaylist is updated before the broadcast, so a following expand or save works on
		// this loaded playlist.
		lastPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		this.broadcastManager.sendBroadcast(intent);
	}
}
