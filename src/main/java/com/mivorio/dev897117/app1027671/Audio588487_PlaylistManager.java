/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * Each phase is recorded as a PlaylistStatus, both in a field and in private SharedPreferences, so
 * readStatus and its helpers can query it from any Context. Outcomes go out as local broadcasts.
 * The current playlist lives in a static field: LOAD stores it, EXPAND rebuilds it from
 * string-array resources and replaces it, and SAVE writes it, so EXPAND and SAVE depend on one
 * having been set first. CANCEL is handled in onStartCommand on the main thread, through volatile
 * flags that the busy worker thread checks.
 */
package com.mivorio.dev897117.app1027671;

import static com.mivorio.dev897117.app1027671.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves playlists in the background
public class Audio588487_PlaylistManager extends IntentService 
{
	// The playlist most recently loaded or expanded
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;
	
	private volatile Playlist.PlaylistLoader worker;
	
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static final String STATUS = "STATUS";

		
	/**
	 * The max age extra is forced to zero, which loadPlaylist treats as accepting any file age.
	 * The one-day default read in onHandleIntent therefore applies only to LOAD intents built
	 * without this extra.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588487.PlaylistManager.action.LOAD", null, context, Audio588487_PlaylistManager.class);
		
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);
		
		// Always pass in a value of zero for maxAgeMillisecs.
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}

	
	/**
	 * Returns UNKNOWN when no status has been stored yet. Otherwise it returns the name last
	 * written by saveStatus; valueOf throws IllegalArgumentException if that name matches no
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus tmpStatus = UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev897117.app1027671.Audio588487.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			String statusString;

			if (prefs.contains(STATUS))
			{
				statusString = prefs.getString(STATUS, UNKNOWN.name());

				tmpStatus = PlaylistStatus.valueOf(statusString);
			}
		}

		return  tmpStatus;
	}


	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == EXPANDING;
	}


	/**
	 * The status is persisted, so this also answers callers in other components. A status left at
	 * LOADING stays that way until the next setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus tmpStatus = readStatus(context);

		boolean loadingOrExpanding = tmpStatus == LOADING || tmpStatus == EXPANDING;

		return loadingOrExpanding;
	}


	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus tmpStatus = readStatus(context);

		boolean savingOrExpanding = tmpStatus == SAVING || tmpStatus == EXPANDING;

		return savingOrExpanding;
	}


	/**
	 * IntentService needs a name for its worker thread.
	 */
	public Audio588487_PlaylistManager()
	{
		super("Audio588487_PlaylistManager");
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Every broadcast helper uses this manager, so none of them may run before onCreate.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING plus an error
	 * broadcast. Otherwise the status moves SAVING, then SAVED with a saved broadcast, or
	 * ERROR_SAVING on IOException. The loader is kept in worker while status is SAVING, and
	 * onDestroy deliberately leaves it running.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Savability
		boolean savable = playlist != null;

		if (savable)
		{
			savable = filename != null && ! "".equals(filename);
		}

		if (savable)
		{
			setStatus(PlaylistStatus.SAVING);
			
			this.worker = new Playlist.PlaylistLoader(playlist);
	
			if (this.worker != null)
			{
				try
				{
					this.worker.save(this, filename);
	
					setStatus(PlaylistStatus.SAVED);
					
					broadcastSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					
					setStatus(ERROR_SAVING);
	
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	
	/**
	 * Opens the file with a fresh PlaylistLoader and converts it only when its age passes the
	 * check. A converted playlist is marked FRESH and handed to AudioService. Null is returned
	 * otherwise, with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left unchanged if
	 * the loader reports cancelled or failed.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist tmpPlaylist = null;

		// Create the worker
		this.worker = new Playlist.PlaylistLoader();

		if (this.worker != null)
		{
			// Now, carry out the load
			try
			{
				// Current time
				long currentTimeMillis = System.currentTimeMillis();
				
				// Load the raw data
				this.worker.open(this, filename);
				
				if (! this.worker.isCancelled())
				{
					if (! this.worker.isFailed())
					{
						// File date
						long lastModifiedMillisecs = this.worker.timestamp;
						
						// Diff
						long ageMillisecs = (currentTimeMillis - lastModifiedMillisecs);
						
						// Zero or negative maxAge accepts any file. Example: maxAge 86400000 and a
						// file modified 3600000 ms before the call gives age 3600000, so it is
						// FRESH. A timestamp later than the call gives a negative age, so it is
						// STALE.
						if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
						{
							// Convert to a playlist
							tmpPlaylist = this.worker.readPlaylist(this);
							
							// Mark as fresh and hand it to the audio service
							setStatus(FRESH);
	
							// AudioService gets the playlist here, before onHandleIntent's
							// cancellation check. So it receives it even when that load is then
							// reported as CANCELLED_LOADING.
							AudioService.onPlaylistLoaded(tmpPlaylist);
						}
						else
						{
							setStatus(STALE);
						}
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				
				setStatus(ERROR_LOADING);
			}
		}

		return tmpPlaylist;
	}
	
	
	/**
	 * The static field outlives each service instance, so a playlist stored by one LOAD is still
	 * there for a later EXPAND or SAVE in the same process.
	 */
	static Playlist getLoadedPlaylist()
	{
		return Audio588487_PlaylistManager.loadedPlaylist;
	}

	
	static void setLoadedPlaylist(Playlist playlist)
	{
		Audio588487_PlaylistManager.loadedPlaylist = playlist;
	}

	
	/**
	 * The field feeds the status extra of this instance's broadcasts, and the preference feeds
	 * readStatus. commit writes synchronously, so a readStatus call after this returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus state)
	{
		this.status = state;

		saveStatus(STATUS, state);
	}
	
	
	private void saveStatus(String settingName, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev897117.app1027671.Audio588487.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(settingName, value.name());

				editor.commit();
			}
		}
	}

	
	private void broadcastSaved(String filename)
	{
		// Announce
		Intent deIntent = new Intent();
		
		deIntent.setAction("com.mivorio.dev897117.app1027671.Audio588487.PlaylistManager.broadcast.PLAYLIST_SAVED");
		deIntent.addCategory(Intent.CATEGORY_DEFAULT);
		deIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);

		this.broadcastManager.sendBroadcast(deIntent);
	}

	
	/**
	 * Sends the current status name, so setStatus must be called first for receivers to learn
	 * which failure happened. The filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Announce
		Intent deIntent = new Intent();
		deIntent.setAction("com.mivorio.dev897117.app1027671.Audio588487.PlaylistManager.broadcast.ERROR");
		deIntent.addCategory(Intent.CATEGORY_DEFAULT);
		deIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
		{
			deIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null)
		{
			deIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		this.broadcastManager.sendBroadcast(deIntent);
	}

	
	/**
	 * Both the action strings and the broadcast strings used here begin with this prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev897117.app1027671.Audio588487.PlaylistManager.";
	}
	
	
	/**
	 * Marks the loader and expander cancelled unless a save is under way, so an in-progress save
	 * can still complete.
	 */
	@Override
	public void onDestroy()
	{
		// Stop any worker task
		if (status != SAVING)
		{
			if (this.worker != null)
			{
				if (this.worker.isPending() || this.worker.isRunning())
				{
					this.worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// Stop any expander task
		if (this.expander != null)
		{
			if (this.expander.isPending() || this.expander.isRunning())
			{
				this.expander.cancel();
			}
		}

		// Carry on...
		super.onDestroy();
	}


	/**
	 * Intents arrive here one at a time on the worker thread, so a LOAD, EXPAND and SAVE never
	 * overlap within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev897117.app1027671.Audio588487.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				// Get the file name
				String filename = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME");

				// Get the max age
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);

				// Load the playlist
				Playlist playlist = null;
				
				// A missing or empty filename fails at once with ERROR_LOADING and never touches
				// the loader.
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				}
				else
				{
					setStatus(ERROR_LOADING);

					broadcastError(filename, null);

					return;
				}

				// Playlist created and ready... but are we?
				if (this.cancelled || (this.worker != null && this.worker.isCancelled())
					|| (this.expander != null && this.expander.isCancelled()))
				{
					// Any of the three cancellation signals overrides a successful load. The
					// playlist is then neither stored nor announced.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					broadcastError(filename, null);
				}
				else
				{
					if (playlist != null)
					{
						if (playlist != null)
						{
							// Announce
							Intent deIntent = new Intent();
							deIntent.setAction("com.mivorio.dev897117.app1027671.Audio588487.PlaylistManager.broadcast.PLAYLIST_LOADED");
							deIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
							// The playlist is stored before the broadcast is sent, so a
							// PLAYLIST_LOADED receiver can already read it through
							// getLoadedPlaylist.
							setLoadedPlaylist(playlist);
							deIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);
							deIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	
							this.broadcastManager.sendBroadcast(deIntent);
						}
					}
					else
					{
						// Announce
						Intent deIntent = new Intent();
						// The status extra carries whatever loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						deIntent.setAction("com.mivorio.dev897117.app1027671.Audio588487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						deIntent.addCategory(Intent.CATEGORY_DEFAULT);

						deIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS", status.name());
						deIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);

						this.broadcastManager.sendBroadcast(deIntent);
					}
				}
			} // END LOAD
			else if ("com.mivorio.dev897117.app1027671.Audio588487.PlaylistManager.action.EXPAND".equals(action))
			{
				// Doing it
				setStatus(EXPANDING);

				// Track list
				Playlist tmpLoadedPlaylist = getLoadedPlaylist();

				// The id is captured up front so that every error broadcast below names the
				// playlist that was being expanded.
				String playlistId = tmpLoadedPlaylist != null ? tmpLoadedPlaylist.id : null;

				// Did we get a playlist?
				if (tmpLoadedPlaylist != null)
				{
					// Read the resource ids
					int files = intent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles = intent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions = intent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypes = intent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String saveFileAfterExpanding = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME");

					// A null filename passes this empty-string test, so the save is still
					// attempted and then rejected inside savePlaylist with ERROR_SAVING.
					boolean save = !"".equals(saveFileAfterExpanding) && intent.getBooleanExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// Expand the playlist
					Playlist newPlaylist = null;

					// A cancel received before expansion starts ends the request here, without
					// reading any resources.
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, tmpLoadedPlaylist.id);
						return;
					}
					else if (tmpLoadedPlaylist != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							// Held in the field so that onStartCommand and onDestroy can cancel it
							// while expand runs.
							this.expander = new Playlist.PlaylistExpander(tmpLoadedPlaylist.id, tmpLoadedPlaylist.name);

							if (this.expander != null)
							{
								// Will use in expander
								String[] filesArray = resources.getStringArray(files);
								String[] titlesArray = resources.getStringArray(titles);
								String[] descriptionsArray = resources.getStringArray(descriptions);
								String[] typesArray = resources.getStringArray(trackTypes);

								// The expander is built from only the id and name, so these range
								// settings are copied from the loaded playlist before expand is
								// called.
								this.expander.fileNameStart = tmpLoadedPlaylist.fileNameStart;
								this.expander.fileNameEnd = tmpLoadedPlaylist.fileNameEnd;

								this.expander.trackNumberStart = tmpLoadedPlaylist.trackNumberStart;
								this.expander.trackNumberEnd = tmpLoadedPlaylist.trackNumberEnd;

								// newPlaylist stays null when resources or the expander are
								// unavailable, and that leads to ERROR_EXPANDING below.
								newPlaylist = this.expander.expand(
									filesArray,
									titlesArray,
									descriptionsArray,
									typesArray)
									.build();
							}
						}
					}

					// Expanding cancelled?
					if (this.expander != null && this.expander.isCancelled())
					{
						// Cancellation is checked after expand returns, so any playlist produced
						// by a cancelled expansion is discarded.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					}
					else
					{
						// Success?
						if (newPlaylist != null)
						{
							// Order on success: AudioService is notified, then the playlist
							// replaces the shared one and is broadcast, then the optional save
							// runs.
							setStatus(EXPANDED);

							AudioService.onPlaylistExpanded(newPlaylist);

							// New playlist created
							if (newPlaylist != null)
							{
								// Announce
								Intent deIntent = new Intent();

								deIntent.setAction("com.mivorio.dev897117.app1027671.Audio588487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

								deIntent.addCategory(Intent.CATEGORY_DEFAULT);

								setLoadedPlaylist(newPlaylist);
								
								deIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

								this.broadcastManager.sendBroadcast(deIntent);
							}

							// Save?
							if (save)
							{
								// The status moves on from EXPANDED to SAVING, then to SAVED or
								// ERROR_SAVING, with the matching broadcast.
								savePlaylist(newPlaylist, saveFileAfterExpanding);
							}
						}
						else
						{
							setStatus(ERROR_EXPANDING);

							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(ERROR_EXPANDING);

					broadcastError(null, playlistId);
				}
			} // END EXPAND
			else if ("com.mivorio.dev897117.app1027671.Audio588487.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME");
				
				// Saves whatever playlist is currently shared; if none is set, the result is
				// ERROR_SAVING.
				Playlist playlist = getLoadedPlaylist();
				
				savePlaylist(playlist, filename);
			}
			else if ("com.mivorio.dev897117.app1027671.Audio588487.PlaylistManager.action.CANCEL".equals(action))
			{
				// Action logic in onStartCommand
			}
		}
	}
	

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches a load or expansion
	 * already running on the worker thread. The CANCEL intent is still passed to super and later
	 * reaches onHandleIntent, which ignores it. cancelled is never reset, so later LOADs in this
	 * instance report CANCELLED_LOADING and later EXPANDs stop early.
	 */
	@Override
	public int onStartCommand(final Intent INTENT, int flags, int startId)
	{
		if (INTENT != null)
		{
			boolean cancel = "com.mivorio.dev897117.app1027671.Audio588487.PlaylistManager.action.CANCEL".equals(INTENT.getAction());

			if (cancel)
			{
				cancelled = true;

				if (worker != null)
				{
					worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// Stopping leads to onDestroy, which repeats the loader and expander cancellation.
				stopSelf();
			}
		}

		return super.onStartCommand(INTENT, flags, startId);
	}
}
