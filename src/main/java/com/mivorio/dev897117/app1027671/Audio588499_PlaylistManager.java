/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * stores each step's PlaylistStatus in shared preferences and reports outcomes as local
 * broadcasts. A load reads a playlist file, rejects it if it is older than the allowed age, and on
 * success makes it the static currentPlaylist. Expand builds a larger playlist from
 * currentPlaylist plus four string-array resources, and save writes currentPlaylist to a file, so
 * both need an earlier load, expansion or setCurrentPlaylist call. Cancel requests are handled in
 * onStartCommand on the main thread, which flags the loader and expander the worker is using.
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

public class Audio588499_PlaylistManager extends IntentService
{
	/**
	 * Actions are private constants, and of them only ACTION_LOAD has a builder here,
	 * createLoadIntent.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev897117.app1027671.Audio588499.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev897117.app1027671.Audio588499.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev897117.app1027671.Audio588499.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev897117.app1027671.Audio588499.PlaylistManager.action.CANCEL";

	private static final String P_STATUS = "STATUS";

	/**
	 * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT; the error and
	 * not-loaded broadcasts also carry the current status name in EXTRA_STATUS.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev897117.app1027671.Audio588499.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1027671.Audio588499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev897117.app1027671.Audio588499.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev897117.app1027671.Audio588499.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev897117.app1027671.Audio588499.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME                 = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS        = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Resource ids of the four string arrays that an expand request turns into tracks; each one
	 * reads as 0 when the extra is absent.
	 */
	static final String EXTRA_FILES_RES_ID        = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID       = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID  = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_STATUS      = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel the running job.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrors the last value setStatus wrote to preferences; broadcasts copy it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared in this class, so it affects every request
	 * this instance handles afterwards.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives a single service instance; set by the loaded and expanded broadcasts
	 * or by setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	
	public Audio588499_PlaylistManager()
	{
		super("Audio588499_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so the file is used however old it
	 * is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
		                           Audio588499_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return intent;
	}

	/**
	 * Returns the playlist read from the file, or null when the file is stale, missing or
	 * unreadable, or when the loader was cancelled or failed. The loader goes into the volatile
	 * field before open, so a cancel arriving on the main thread can mark it CANCELLED while it is
	 * loading. In that case, or on failure, status stays LOADING and onHandleIntent decides the
	 * outcome.
	 */
	private Playlist loadPlaylist(String filename,
	                              long    maxAgeMillisecs)
	{
		Playlist newPlaylist = null;

		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null)
		{
			try
			{
				long loadStart = System.currentTimeMillis();

				playlistStore.open(this, filename);

				if (!playlistStore.isCancelled() && !playlistStore.isFailed())
				{
					// Example: a maxAge of 86,400,000 (24 h) and a timestamp 25 h before loadStart
					// give an age of 90,000,000, which exceeds the limit, so the result is STALE
					// and null is returned.
					long age = loadStart - playlistStore.timestamp;

					// With a positive maximum age, a playlist that is too old
					// or dated in the future is not used.
					if ((maxAgeMillisecs > 0) &&
					    ((age < 0) || (age > maxAgeMillisecs)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						newPlaylist = playlistStore.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService gets the playlist here, before onHandleIntent broadcasts
						// it; currentPlaylist is set only in broadcastPlaylistLoaded.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// This is caught ahead of IOException, its superclass, so a missing file gets
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	/**
	 * Reads the status last saved by setStatus in any instance, or UNKNOWN if none was stored. A
	 * stored string that is not a PlaylistStatus constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp =
			contextWrapper.getSharedPreferences("com.mivorio.dev897117.app1027671.Audio588499.PlaylistManager", Context.MODE_PRIVATE);

		if (sp != null)
		{
			if (sp.contains(P_STATUS))
			{
				status = PlaylistStatus.valueOf(sp.getString(P_STATUS,
											   PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Common prefix of every action and broadcast name here, so receivers can match them by
	 * prefix; the EXTRA_ names use a different prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev897117.app1027671.Audio588499.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Saves through a new loader that wraps the playlist. A null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING and an error broadcast carrying the
	 * filename; only a completed save sets SAVED and sends the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist,
	                          String   filename)
	{
		boolean error = false;

		if ((playlist != null) && (filename != null) &&
		    (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistLoader(playlist);

			if (playlistStore != null)
			{
				try
				{
					playlistStore.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();

					error = true;
				}
			}
		}
		else
			error = true;

		if (error)
		{
			// Status must be set before broadcasting, because broadcastError copies the current
			// status into the intent.
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	/**
	 * Updates both the field that broadcasts read and the preference that the static is* helpers
	 * read, so the two stay equal.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		putStatus(P_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously on the worker thread, so readStatus sees the new value as soon
	 * as this returns.
	 */
	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sp =
			getSharedPreferences("com.mivorio.dev897117.app1027671.Audio588499.PlaylistManager", Context.MODE_PRIVATE);

		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();

			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename,
								String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		boolean expanding = false;
		
		PlaylistStatus status = readStatus(contextWrapper);
		
		if (status == PlaylistStatus.EXPANDING)
			expanding = true;

		return expanding;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		boolean loading = false;
		
		PlaylistStatus status = readStatus(contextWrapper);
		
		// EXPANDING counts as loading here and as saving in isSaving, since an expand can end with
		// a save.
		if ((status == PlaylistStatus.LOADING) ||
		    (status == PlaylistStatus.EXPANDING))
			loading = true;

		return loading;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		boolean saving = false;
		
		PlaylistStatus status = readStatus(contextWrapper);
		
		if ((status == PlaylistStatus.SAVING) ||
		    (status == PlaylistStatus.EXPANDING))
			saving = true;

		return saving;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast method uses this manager; onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// When the service is destroyed, a pending or running loader is marked CANCELLED unless
		// status is SAVING, so a save in progress is left to finish. The expander is cancelled
		// whatever the status.
		if (status != PlaylistStatus.SAVING)
		{
			if ((playlistStore != null) &&
				(playlistStore.isPending() || playlistStore.isRunning()))
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((playlistExpander != null) &&
			(playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on IntentService's single worker thread, one intent at a time in arrival order, so
		// within one instance a load, an expand and a save never overlap.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{		
				setStatus(PlaylistStatus.LOADING);
				
				final String filename =
				   intent.getStringExtra(EXTRA_FILENAME);
				// The 24 h default applies only when the extra is missing; createLoadIntent always
				// supplies 0.
				final long maxAge =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				Playlist newPlaylist = null;

				if ((filename != null) && (!"".equals(filename)))
				{
					newPlaylist = loadPlaylist(filename, maxAge);

					// Cancellation takes priority over any result: the flag from onStartCommand, a
					// cancelled loader or a cancelled expander all report CANCELLED_LOADING, even
					// if a playlist was read.
					if (cancelled ||
					    ((playlistStore != null) && playlistStore.isCancelled()) ||
					    ((playlistExpander != null) && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
					else if (newPlaylist != null)
					{
				    	broadcastPlaylistLoaded(filename, newPlaylist);
					}
					else
					{
						// Reached for stale, missing or unreadable files and for failed loaders;
						// EXTRA_STATUS carries the status that was set.
						broadcastPlaylistNotLoaded(filename);
					}
				}
				else
				{
					// A null or empty filename skips loading entirely.
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Takes a snapshot of the static field, so the whole expansion works on one
				// playlist even if setCurrentPlaylist replaces it meanwhile.
				final Playlist originalPlaylist = currentPlaylist;

				if (originalPlaylist != null)
				{
					Playlist newPlaylist = null;

					final String originalPlaylistId = originalPlaylist.id;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
					
					// An empty target filename turns off saving. A missing one does not, and
					// savePlaylist then reports ERROR_SAVING for the null name.
					final boolean saveAfterExpanding =
						(("".equals(newFilename)) ? false :
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel that arrived earlier ends this request before any resources are
					// read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, originalPlaylist.id);
						return;
					}
					else
					{
						Resources resources = getResources();

						if (resources != null)
						{
							playlistExpander =
								new Playlist.PlaylistExpander(
										originalPlaylist.id,
										originalPlaylist.title);
							
							if (playlistExpander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Settings, extras, flags and metadata carry over from the
								// original, so the expanded playlist keeps them.
								playlistExpander.settings = originalPlaylist.settings;
								playlistExpander.extras = originalPlaylist.extras;
								playlistExpander.flags = originalPlaylist.flags;
								playlistExpander.metadata = originalPlaylist.metadata;
								
								newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The expander can be cancelled from onStartCommand while expand runs, and
					// that outcome takes priority over a built playlist.
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, originalPlaylistId);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is given the expanded playlist. It also goes out in the
						// broadcast, which makes it currentPlaylist.
						AudioService.onPlaylistExpanded(newPlaylist);

				    	broadcastPlaylistExpanded(newPlaylist);
				    	
				    	// The save runs after the expanded broadcast has made newPlaylist the
				    	// currentPlaylist.
				    	if (saveAfterExpanding)
				    		savePlaylist(newPlaylist, newFilename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, originalPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current when this request runs, not when the request
				// was sent.
				final Playlist playlist = currentPlaylist;
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Sets currentPlaylist before sending, so a receiver handling the broadcast can read it
	 * through getCurrentPlaylist.
	 */
	private void broadcastPlaylistLoaded(String filename,
	                                     Playlist playlist)
	{
		if (playlist != null)
		{

			Intent intent = new Intent();
			
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Like broadcastPlaylistLoaded, this publishes the playlist as currentPlaylist first; only the
	 * id is sent, with no filename.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist)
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

	/**
	 * Runs on the main thread as each request arrives, before it is queued, so a cancel can reach
	 * the job the worker is running. The cancel intent is still passed to super and queued, and
	 * onHandleIntent ignores it.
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
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	
				if (playlistExpander != null)
					playlistExpander.cancel();
	
				// Stopping the service leads to onDestroy, which repeats the cancellation for any
				// loader or expander still pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
