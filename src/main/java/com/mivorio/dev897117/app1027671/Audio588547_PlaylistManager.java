/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a fuller playlist from string-array resources, and SAVE writes the current playlist to a file.
 * CANCEL is handled in onStartCommand on the main thread, so it can reach a loader or expander
 * that is still running. Every status change is written to private SharedPreferences, so the
 * static isLoading, isSaving and isExpanding checks work from any Context, even after the service
 * has stopped. The static currentPlaylist is set by a successful LOAD or EXPAND and is what SAVE
 * writes. Outcomes go out as local broadcasts, and AudioService is told about loaded and expanded
 * playlists.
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

public class Audio588547_PlaylistManager extends IntentService {
	/**
	 * Key for the status enum's name() in the preferences file; readStatus uses the same key.
	 */
	private static final String STATUS_PREF = "STATUS";
	/**
	 * Static, so it outlives a single service instance; onHandleIntent replaces it only on a
	 * successful load or expand.
	 */
	private static Playlist currentPlaylist;

	public static String getActionPrefix() {
		return "com.mivorio.dev897117.app1027671.Audio588547.PlaylistManager.";
	}

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Only onStartCommand sets this, and the class never clears it, so every later intent handled
	 * by the same instance sees it as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcaster;

	public Audio588547_PlaylistManager() {
		super("Audio588547_PlaylistManager");
	}

	/**
	 * Returns null on every failure, and onHandleIntent then reports the status left behind. For
	 * example, with a maximum age of 86,400,000 and a file stamped 25 hours ago, the age is
	 * 90,000,000, so the status becomes STALE. A maximum age of 0 or less skips the age check
	 * entirely.
	 */
	private Playlist loadPlaylist(String filename, long livePlaylistMaxAge) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;		
		try {
			// The time is read before open, so the age is measured from the moment loading began.
			// A timestamp in the future makes the age negative, which is also treated as stale.
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			
			// The status is left as LOADING here; onHandleIntent then checks the loader's
			// cancelled state.
			if (loader.isCancelled() || loader.isFailed()) {
				return null;
			}
			long playlistAge = now - loader.timestamp;
			if (livePlaylistMaxAge > 0 && (playlistAge < 0 || playlistAge > livePlaylistMaxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			Playlist playlist = loader.readPlaylist(this);
			// AudioService is told here, before onHandleIntent sets currentPlaylist and broadcasts
			// PLAYLIST_LOADED.
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}		
		return null;
	}

	/**
	 * Assigning the new loader to the field lets onDestroy see it. Because the status is SAVING
	 * while the save runs, onDestroy leaves this loader uncancelled.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);			
			broadcastError(filename, null);
			return;
		}
			
		setStatus(PlaylistStatus.SAVING);		
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);			
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588547.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);
		localBroadcaster.sendBroadcast(intent);		
	}

	/**
	 * The ERROR broadcast carries the current status name, so callers must call setStatus before
	 * this method to report the right stage.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588547.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcaster.sendBroadcast(intent);		
	}
	
	/**
	 * commit() writes synchronously, so readStatus called from another Context sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_PREF, status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev897117.app1027671.Audio588547.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				edit.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper webview) {
		return readStatus(webview) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * isSaving and isLoading both also return true while the status is EXPANDING.
	 */
	static boolean isSaving(ContextWrapper webview) {
		PlaylistStatus status = readStatus(webview);
		return status == PlaylistStatus.SAVING ||status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper webview) {
		PlaylistStatus status = readStatus(webview);
		return status == PlaylistStatus.LOADING ||status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the key is missing. valueOf would throw on a name outside the enum, but
	 * saveStatus only ever stores name() values.
	 */
	static PlaylistStatus readStatus(ContextWrapper webview) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = webview.getSharedPreferences("com.mivorio.dev897117.app1027671.Audio588547.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * A maximum age of 0 turns off the staleness check in loadPlaylist. Without this extra,
	 * onHandleIntent would apply its 24-hour default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588547.PlaylistManager.action.LOAD", null, context, Audio588547_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses localBroadcaster, so they can only run after onCreate.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An active loader is cancelled unless a save is in progress, so a half-written save is
		// not interrupted. A pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}	
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		final String action = intent.getAction();
		if ("com.mivorio.dev897117.app1027671.Audio588547.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME");
			// The 24-hour default is 86,400,000 ms and applies only when the intent lacks this
			// extra.
			final long livePlaylistMaxAge = intent.getLongExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60*60*1000);  //default maximum age of 24 hours
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, livePlaylistMaxAge);
			// This check runs even after a successful read, so a cancel that arrives during
			// loading discards the playlist and reports CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;				
			}
			if (playlist != null) {
				Intent localIntent = new Intent();
				localIntent.setAction("com.mivorio.dev897117.app1027671.Audio588547.PlaylistManager.broadcast.PLAYLIST_LOADED");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				localIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);			
				localIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

				//broadcast the results
				localBroadcaster.sendBroadcast(localIntent);
			} else {
				// The status sent here is whatever loadPlaylist left, for example STALE, NOT_FOUND
				// or ERROR_LOADING.
				Intent localIntent = new Intent();
				localIntent.setAction("com.mivorio.dev897117.app1027671.Audio588547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS", status.name());
				localIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);			
				localBroadcaster.sendBroadcast(localIntent);
			}				
		} else if ("com.mivorio.dev897117.app1027671.Audio588547.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Copies the static into a local, so a later change to currentPlaylist does not affect
			// this expansion.
			Playlist rssPlaylist = currentPlaylist;
			if (rssPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String rssPlaylistId = rssPlaylist.id; 			
			// Each id defaults to 0, which is not a valid resource id. getStringArray throws
			// Resources.NotFoundException for it, so callers must supply all four ids.
			int filesResId = intent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String saveFilename = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME");
			// An empty filename turns saving off. A missing filename does not, because
			// "".equals(null) is false, so savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, rssPlaylist.id);
				return;
			} else if (rssPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Storing the expander in the field lets onStartCommand and onDestroy cancel
					// it while expand is running.
					expander = new Playlist.PlaylistExpander(rssPlaylist.id, rssPlaylist.title);
					if (expander != null) {
						String[] paths = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.artist = rssPlaylist.artist;
						expander.imageUrl = rssPlaylist.imageUrl;
						expander.album = rssPlaylist.album;
						expander.description = rssPlaylist.description;
						expandedPlaylist = expander
				        		.expand(paths, titles, descriptions, trackTypes)
				        		.build();
					}
				}	
			}
			// A cancel during expansion wins over any playlist that build returned.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, rssPlaylistId);
				return;
			}
			if (expandedPlaylist != null) {
				// The order is: set the status, notify AudioService, replace currentPlaylist,
				// broadcast PLAYLIST_EXPANDED, then optionally save. Receivers therefore hear
				// about the expansion before the save outcome.
				setStatus(PlaylistStatus.EXPANDED);
				//at this point we know the rssPlaylist has expanded successfully, so lets tell the audio service about it
				AudioService.onPlaylistExpanded(expandedPlaylist);
				//broadcast the results
				if (expandedPlaylist != null) {
					Intent localIntent = new Intent();
					localIntent.setAction("com.mivorio.dev897117.app1027671.Audio588547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					localIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

					//broadcast the results
					localBroadcaster.sendBroadcast(localIntent);		
				}
				if (saveAfterExpanding) {  //save the expanded playlist to saveFilename
					savePlaylist(expandedPlaylist, saveFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, rssPlaylistId);
			}				
		} else if ("com.mivorio.dev897117.app1027671.Audio588547.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// If no playlist has been loaded or expanded, savePlaylist reports ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME"));			
		} else if ("com.mivorio.dev897117.app1027671.Audio588547.PlaylistManager.action.CANCEL".equals(action)) {
			//handled in onStartCommand
		} 
	}

	/**
	 * This runs on the main thread before the intent is queued, so CANCEL takes effect while the
	 * worker is busy. The CANCEL intent is still passed to super, and onHandleIntent ignores it
	 * when its turn comes.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null)  {
			String action = intent.getAction();
			if ("com.mivorio.dev897117.app1027671.Audio588547.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				//cancel loading and expanding
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();					
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation for
				// anything still pending or running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
