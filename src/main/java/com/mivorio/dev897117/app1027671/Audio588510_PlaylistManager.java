/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are caught in onStartCommand on the main thread and flag the running loader or
 * expander through volatile fields. Each step records its progress with setStatus, which keeps the
 * value in a field and in private SharedPreferences, so the static readStatus helpers can query it
 * from other components. Results go out as local broadcasts, and a loaded or expanded playlist is
 * stored in the static currentPlaylist before its broadcast is sent. Expanding and saving both
 * work on that static playlist, so a load has to succeed before either has anything to use.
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

public class Audio588510_PlaylistManager extends IntentService {
	/**
	 * Set while an expand runs, so onStartCommand and onDestroy can cancel it from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand; it is checked after a load returns and before
	 * an expand starts.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Last value given to setStatus; broadcastError and the not-loaded broadcast send its name as
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the latest load or save, kept so cancellation can mark it CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private static final String STATUS_PREF = "STATUS";
	private static final String SHARED_PREF_NAME = "com.mivorio.dev897117.app1027671.Audio588510.PlaylistManager";
	public static final String ACTION_LOAD = "com.mivorio.dev897117.app1027671.Audio588510.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev897117.app1027671.Audio588510.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev897117.app1027671.Audio588510.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev897117.app1027671.Audio588510.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev897117.app1027671.Audio588510.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1027671.Audio588510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev897117.app1027671.Audio588510.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev897117.app1027671.Audio588510.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev897117.app1027671.Audio588510.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS";
	/**
	 * Private, so outside callers can only set it through createLoadIntent.
	 */
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Static, so the playlist outlives one service instance and stays readable through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	public Audio588510_PlaylistManager() {
		super("Audio588510_PlaylistManager");
	}
	/**
	 * Builds an explicit ACTION_LOAD intent with a max age of 0, which turns off the staleness
	 * check in loadPlaylist, so a saved file is read whatever its timestamp.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		final Intent intent = new Intent(Audio588510_PlaylistManager.ACTION_LOAD, null, 
				ctx, Audio588510_PlaylistManager.class);
		intent.putExtra(Audio588510_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio588510_PlaylistManager.EXTRA_MAX_AGE, (long) 0);
		return intent;
	}
	/**
	 * Returns UNKNOWN when no status was ever stored; otherwise the stored enum name is mapped
	 * back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_PREF))
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Prefix shared by every ACTION_ and BROADCAST_ constant, so this service's intents can be
	 * matched by prefix; the EXTRA_ keys do not start with it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev897117.app1027671.Audio588510.PlaylistManager.";
	}
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A save is left to finish when the service is destroyed, but a pending or running load is
		// marked CANCELLED; any active expand is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistFile != null) && (playlistFile.isRunning()|| playlistFile.isPending()))
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning()|| expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Read the parameters from the Intent's extras
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86400000 ms, one day; createLoadIntent always
				// passes 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns, so a cancelled load reports
					// CANCELLED_LOADING even if loadPlaylist had set another status.
					if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent outIntent = new Intent();
							outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers get the new playlist from
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							outIntent.putExtra(EXTRA_FILENAME, filename);
							outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(outIntent);
						}
					} else {
						final Intent outIntent = new Intent();
						outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason loadPlaylist left behind; for example, with maxAge
						// 86400000 and a file saved 25 hours ago, the age exceeds the limit and
						// the status is STALE.
						outIntent.putExtra(EXTRA_STATUS, status.name());
						outIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(outIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				Playlist newPlaylist = null;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Missing resource ids default to 0.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one leaves the choice to the
					// extra, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander starts from the old id and title; url, author,
							// description and image are then set from the source playlist so the
							// expanded one keeps them.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesId);
								final String[] titles = res.getStringArray(titlesId);
								final String[] descriptions = res.getStringArray(descriptionsId);
								final String[] trackTypes = res.getStringArray(trackTypesId);
								expander.url = playlist.url;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.image = playlist.image;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before the result, so a cancel that arrived during the expand wins
					// over a built playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This receives the expanded playlist; currentPlaylist is replaced just
						// below.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							final Intent outIntent = new Intent();
							outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							outIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(outIntent);
						}
						// Saving runs only after currentPlaylist holds the new playlist and the
						// expanded broadcast is sent; it sets its own SAVING, SAVED or
						// ERROR_SAVING status.
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No loaded playlist to expand, so the error carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last load or expand stored; with none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
			
		}
	}
	/**
	 * The field is set first, then the preference, so a broadcast sent right after carries the
	 * same status that readStatus returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(STATUS_PREF, status);
	}
	private void broadcastPlaylistSaved(String filename) {
		final Intent outIntent = new Intent();
		outIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(outIntent);
	}
	/**
	 * Sends the current status name, adding filename and id only when non-null; receivers tell
	 * failure kinds apart by EXTRA_STATUS.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent outIntent = new Intent();
		outIntent.setAction(BROADCAST_ERROR);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			outIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(outIntent);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf leads to onDestroy, which again cancels any loader or expander still
				// active.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename all fail before any file work.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onStartCommand can mark it cancelled; onDestroy leaves it alone
			// while status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null)
				return;
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	/**
	 * Returns null unless the file opens, is recent enough and is read; the reason is left in
	 * status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null)
			return playlist;
		try {
			// Time taken before open, so age is measured from when the load started.
			final long now = System.currentTimeMillis();
			playlistFile.open(this, filename);
			if (playlistFile.isCancelled() || playlistFile.isFailed())
				return playlist;
			final long age = now - playlistFile.timestamp;
			// A maxAge of 0 or less skips the check; a timestamp in the future (negative age)
			// counts as stale, as does one older than maxAge.
			if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = playlistFile.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}	
		return playlist;
	}
	private void persistStatus(String prefName, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefName, value.name());
				// commit writes synchronously, so readStatus elsewhere sees the value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
}
