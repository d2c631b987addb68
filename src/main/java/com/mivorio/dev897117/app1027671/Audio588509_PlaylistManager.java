/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records progress as a status that is kept both in a field and in shared preferences, and
 * reports results through local broadcasts. A load opens the file with a PlaylistLoader, checks
 * its age, and publishes the result as the static current playlist. An expand builds a new
 * playlist from four string-array resources with a PlaylistExpander, then optionally saves it; a
 * save writes the current playlist. A cancel intent is caught in onStartCommand on the main thread
 * and flags or cancels the active loader or expander, which the worker thread checks afterwards.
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

public class Audio588509_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing here sets it back to false, so it affects every later request this instance handles.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status passed to setStatus; the error and not-loaded broadcasts read it, so setStatus
	 * has to run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced on each load or save and kept in a field so onStartCommand and onDestroy can cancel
	 * the one in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives one service instance; expand and save both start from it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio588509_PlaylistManager() {
		super("Audio588509_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev897117.app1027671.Audio588509.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept any timestamp, because its check passes whenever
	 * maxAgeMillisecs <= 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio588509_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); //playlists never expire
		return intent;
	}
	
	/**
	 * Reads the same preferences file and key that putStatus writes, giving UNKNOWN when the key
	 * is absent; a stored string that is not an enum name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev897117.app1027671.Audio588509.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is writing the file and is not marked cancelled here; otherwise
		// a pending or running loader is.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel(); //sets expander to canceled
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if( loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME");
				// The one-day default (86400000 ms = 24 h) applies only when the extra is absent;
				// createLoadIntent always sets 0.
				long maxAge = intent.getLongExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist pl = loadPlaylist(filename, maxAge);

					// A cancel seen through the flag, the loader state or the expander state all
					// discard the loaded playlist and report CANCELLED_LOADING.
					if (!cancelled && 
							(loader == null || (!loader.isCancelled())) &&
							(expander == null || (!expander.isCancelled()))) {
						if (pl != null) {
							if (pl != null) {
								Intent bcastIntent = new Intent();
								bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(pl);
								
								bcastIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);
								bcastIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID", pl.id);

								this.broadcastManager.sendBroadcast(bcastIntent);
							}
						}
						else {
							//don't set status, loadPlaylist() already did
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Carries whatever loadPlaylist last set, such as STALE or NOT_FOUND,
							// or LOADING if the loader ended failed.
							bcastIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS", status.name());
							bcastIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);

							this.broadcastManager.sendBroadcast(bcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist plToExpand = getCurrentPlaylist();
				if (plToExpand != null) {
					Playlist plExpanded = null;
					String plToExpandId = plToExpand.id;
					// Each id defaults to 0 when missing; an id with no matching array makes
					// getStringArray throw Resources.NotFoundException, which is not caught here.
					int filesResId = intent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME");
					// Needs the flag and a filename that is not empty; a null filename passes this
					// check, but savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// A cancel that came in before expansion returns here without creating an
					// expander.
					if (cancelled) {
						plExpanded = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plToExpand.id);
						return;
					}
					else if (plToExpand != null) {
						Resources res = getResources();
						if (res != null) {
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] tracktypes = null;
							// Stored in the field before expand runs, so a cancel arriving during
							// expansion can reach it.
							expander = new Playlist.PlaylistExpander(plToExpand.id, plToExpand.name);
							if (expander != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								tracktypes = res.getStringArray(trackTypesResId);
								
								// Copies these four fields from the source so the expanded
								// playlist keeps them.
								expander.settings = plToExpand.settings;
								expander.options = plToExpand.options;
								expander.attributes = plToExpand.attributes;
								expander.metadata = plToExpand.metadata;

								plExpanded = expander.expand(files, titles, descriptions, tracktypes).build();
							}
						}
					}
					// Checked before the result, so a playlist already built is dropped if the
					// expander was cancelled meanwhile.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plToExpandId);
					}
					else if (plExpanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(plExpanded);
						if (plExpanded != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(plExpanded);
							
							bcastIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID", plExpanded.id);

							this.broadcastManager.sendBroadcast(bcastIntent);
						}
						if (saveAfterExpanding) {
							// savePlaylist moves the status on from EXPANDED to SAVING and then to
							// SAVED or ERROR_SAVING, and sends its own broadcast.
							savePlaylist(plExpanded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plToExpand.id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// savePlaylist sets SAVING again; a null current playlist or a null or empty
				// filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						getCurrentPlaylist(),
						intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME"));
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed; in the last
	 * two cases no status is set, so it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist pl = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so the time spent opening does not count toward the age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// Example: with a max age of 86400000 and a file 90000000 ms old, age exceeds
					// the limit and the status becomes STALE; a timestamp in the future gives a
					// negative age and is also stale unless max age is 0 or less.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						pl = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Called before onHandleIntent's cancel check decides whether to broadcast
						// the load.
						AudioService.onPlaylistLoaded(pl);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// Must come before the IOException catch because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return pl;
	}
	
	/**
	 * Keeps the field and the stored copy in step so readStatus callers in other components see
	 * the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev897117.app1027671.Audio588509.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next step runs.
				editor.commit();
			}
		}
	}
	
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field like a load loader, but onDestroy does not cancel it while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} 
				catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		// Reached on any failed precondition or IOException; the success path returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);

		this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Adds the current status name so receivers can tell which failure occurred; filename and
	 * playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String plId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);
		}
		if (plId != null) {
			intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID", plId);
		}

		this.broadcastManager.sendBroadcast(intent);
	}
}
