/*
 * Keeps a cache of downloaded audio items in memory as AudioCacheMap objects, each stored in a
 * static table under a cache file name, with one of them current at a time. Work is handed to
 * helper services (AudioCacheLoader, AudioCacheSaver, FileDownloader, AudioCacheUpdater) through
 * started intents. Their results come back as local broadcasts to four inner receivers, which
 * update the current map and send this service's own broadcasts. The fields loadingFileName and
 * savingFileName keep the same file from being loaded or saved twice at once. Unsaved changes are
 * tracked by comparing lastChangeTime with lastSaveTime. pendingDownloads and activeDownloads
 * decide when the foreground download notification is taken down.
 */
package com.mivorio.dev897117.app1027671;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AdHelper {
	/**
	 * Broadcast actions this service sends through LocalBroadcastManager. Each one carries
	 * CATEGORY_DEFAULT, so a listener's filter must accept that category.
	 */
	static final String broadcastWhenDownloading = "com.mivorio.dev897117.app1027671.AudioCache.broadcast.DOWNLOADING";
	static final String broadcastDownloaded = "com.mivorio.dev897117.app1027671.AudioCache.broadcast.DOWNLOADED";
	static final String broadcastAlreadyInCache = "com.mivorio.dev897117.app1027671.AudioCache.broadcast.ALREADY_IN_CACHE";
	static final String broadcastDeleted = "com.mivorio.dev897117.app1027671.AudioCache.broadcast.DELETED";
	static final String broadcastSaved = "com.mivorio.dev897117.app1027671.AudioCache.broadcast.SAVED";
	static final String broadcastLoaded = "com.mivorio.dev897117.app1027671.AudioCache.broadcast.LOADED";
	static final String broadcastWhenCancelled = "com.mivorio.dev897117.app1027671.AudioCache.broadcast.CANCELLED";
	static final String broadcastStatusChange = "com.mivorio.dev897117.app1027671.AudioCache.broadcast.STATUS_CHANGE";
	static final String broadcastError = "com.mivorio.dev897117.app1027671.AudioCache.broadcast.ERROR";
	/**
	 * Actions that onStartCommand dispatches on. START and SET_ITEM are accepted but do nothing.
	 */
	static final String actionStart = "com.mivorio.dev897117.app1027671.AudioCache.action.START";
	static final String actionLoadCache = "com.mivorio.dev897117.app1027671.AudioCache.action.LOAD_CACHE";
	static final String actionSaveCache = "com.mivorio.dev897117.app1027671.AudioCache.action.SAVE_CACHE";
	static final String actionSetItem = "com.mivorio.dev897117.app1027671.AudioCache.action.SET_ITEM";
	static final String actionDownload = "com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD";
	static final String actionDelete = "com.mivorio.dev897117.app1027671.AudioCache.action.DELETE";
	/**
	 * Extra keys shared with the helper services, so both sides must use exactly these strings.
	 */
	static final String extraKeyKey = "com.mivorio.dev897117.app1027671.extra.KEY";
	static final String extraPath = "com.mivorio.dev897117.app1027671.extra.PATH";
	static final String extraStatus = "com.mivorio.dev897117.app1027671.extra.STATUS";
	static final String extraAutoplayIntent = "com.mivorio.dev897117.app1027671.extra.AUTOPLAY_INTENT";
	static final String extraAutoplay = "com.mivorio.dev897117.app1027671.extra.AUTOPLAY";
	static final String extraOverwrite = "com.mivorio.dev897117.app1027671.extra.OVERWRITE";
	static final String extraFile = "com.mivorio.dev897117.app1027671.extra.FILE";
	static final String extraFilename = "com.mivorio.dev897117.app1027671.extra.FILENAME";
	static final String extraOnlyIfChanged = "com.mivorio.dev897117.app1027671.extra.ONLY_IF_CHANGED";
	static final String extraErrorMessage = "com.mivorio.dev897117.app1027671.extra.ERROR_MESSAGE";
	static final String extraAudioCacheFileName = "com.mivorio.dev897117.app1027671.extra.AUDIO_CACHE_FILENAME";
	static final String extraTimestamp = "com.mivorio.dev897117.app1027671.extra.TIMESTAMP";
	static final String extraMergeAndDelete = "com.mivorio.dev897117.app1027671.extra.MERGE_AND_DELETE";
	static final String extraAcceptHeader = "com.mivorio.dev897117.app1027671.extra.ACCEPT_HEADER";
	static final String extraUnacceptableMimeTypes = "com.mivorio.dev897117.app1027671.extra.UNACCEPTABLE_MIME_TYPES";
	static final String extraProgressBytes = "com.mivorio.dev897117.app1027671.extra.PROGRESS_BYTES";
	static final String extraTotalBytes = "com.mivorio.dev897117.app1027671.extra.TOTAL_BYTES";
	@SuppressWarnings("SpellCheckingInspection")
	static final String extraFromUri = "com.mivorio.dev897117.app1027671.extra.FROM_URI";
	@SuppressWarnings("SpellCheckingInspection")
	static final String extraToPath = "com.mivorio.dev897117.app1027671.extra.TO_PATH";
	/**
	 * One id serves both startForeground and the progress updates, so each progress notify
	 * replaces the foreground notification in place rather than adding a second one.
	 */
	private static final int downloadNotificationId = R.id.audio_download_notification;

	/**
	 * Static, so maps stay reachable across service instances and by name from getCacheMap.
	 * ConcurrentHashMap takes no null keys or values, which is why putCacheMap filters both.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Optional second listener that onStatusChange calls after sending its broadcast, when it is
	 * set.
	 */
	private AdHelper.StatusListener listener;

	/**
	 * Any change after the last acknowledged save counts as unsaved. With a save acknowledged at
	 * 1200 and a change at 1000, nothing is unsaved; a later change at 1300 makes
	 * hasUnsavedChanges true.
	 */
	private long lastSaveTime;
	private long lastChangeTime;

	/**
	 * Keys of downloads this service is tracking. The field goes back to null whenever the last
	 * key is removed, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Name of the file the loader is working on, or "" when idle. loadFile refuses to start a
	 * second load of the same name.
	 */
	private String loadingFileName;
	/**
	 * Name of the file the saver is working on, or "" when idle. startSaving refuses to start a
	 * second save of the same name, and the saver receiver only acts on results for this name.
	 */
	private String savingFileName;
	private String currentFileName = "";
	/**
	 * A file to load once the running save reports back (saved, cancelled or error). "" means
	 * nothing is queued.
	 */
	private String queuedFileName = "";

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private NotificationCompat.Builder notificationBuilder;

	private NotificationManager notificationManager;

	/**
	 * Field initializers run in declaration order, so this listener has to be declared before
	 * currentMap, whose initializer passes it to the map constructor.
	 */
	private AudioCacheMap.FileDeleteListener fileDeleteListener = AudioCacheService.this::onFileDeleted;

	/**
	 * An initial empty map of size getMaxCacheSize(). onCreate replaces it if it is null or the
	 * shared EMPTY sentinel.
	 */
	private AudioCacheMap currentMap = new AudioCacheMap(getMaxCacheSize(), fileDeleteListener);

	/**
	 * Counts downloads holding the foreground notification. For example, two downloads started
	 * give 2; the first terminal broadcast drops it to 1 and the service stays in the foreground;
	 * the second drops it to 0, which triggers saveIfChanged and stopForeground(true). The count
	 * is clamped at 0 if it goes below.
	 */
	private int activeDownloads;

	LocalBroadcastManager localBroadcastManager;

	/**
	 * Attached to whichever map becomes current (in onCreate, switchCache and a merge on load), so
	 * every item state change flows into onStatusChange.
	 */
	private AdHelper.StatusListener statusListener = AudioCacheService.this::onStatusChange;

	@Override
	public IBinder onBind(Intent intent) {

		// Each bind returns a new ServiceBinder built around this instance. Because onUnbind
		// returns true, a later bind is reported to onRebind.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Obtained first, because the receiver registrations below and every broadcast helper
		// depend on it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= 26) {

			// Create the NotificationChannel, but only on API 26+ because
			// the NotificationChannel class is new and not in the support library
			NotificationChannel notificationChannel =
					new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			// Secret lockscreen visibility and no badge, lights or vibration keep download
			// progress quiet. The channel id "audio_cache" must match the one used in
			// getDownloadNotification.
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);

		}

		// A map cleared by onDestroy, or left as the EMPTY sentinel, is replaced so the service
		// always starts with a usable map.
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {

			currentMap = new AudioCacheMap(getMaxCacheSize(), fileDeleteListener);
		}

		// Routes item state changes to onStatusChange, which stamps lastChangeTime and broadcasts
		// the change.
		currentMap.statusListener = this.statusListener;

		// Each receiver is registered only when its field is null, and onDestroy unregisters it
		// and nulls the field, so a receiver is never registered twice. This one takes the
		// FileDownloader lifecycle broadcasts: downloading, progress, downloaded, cancelled and
		// error.
		if (downloaderReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev897117.app1027671.FileDownloader.broadcast.DOWNLOADED");
			broadcastFilter.addAction("com.mivorio.dev897117.app1027671.FileDownloader.broadcast.DOWNLOADING");
			broadcastFilter.addAction("com.mivorio.dev897117.app1027671.FileDownloader.broadcast.PROGRESS");
			broadcastFilter.addAction("com.mivorio.dev897117.app1027671.FileDownloader.broadcast.CANCELLED");
			broadcastFilter.addAction("com.mivorio.dev897117.app1027671.FileDownloader.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			//noinspection ConstantConditions
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, broadcastFilter);
		}

		// Takes the saver's outcomes. Resetting savingFileName clears the duplicate-save guard for
		// this instance.
		if (saverReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev897117.app1027671.AudioCacheSaver.broadcast.SAVED");
			broadcastFilter.addAction("com.mivorio.dev897117.app1027671.AudioCacheSaver.broadcast.CANCELLED");
			broadcastFilter.addAction("com.mivorio.dev897117.app1027671.AudioCacheSaver.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, broadcastFilter);
				savingFileName = "";
			}
		}

		// Takes the loader's outcomes, including FILE_NOT_FOUND, which the merge-and-delete path
		// relies on.
		if (loaderReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev897117.app1027671.AudioCacheLoader.broadcast.LOADED");
			broadcastFilter.addAction("com.mivorio.dev897117.app1027671.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			broadcastFilter.addAction("com.mivorio.dev897117.app1027671.AudioCacheLoader.broadcast.CANCELLED");
			broadcastFilter.addAction("com.mivorio.dev897117.app1027671.AudioCacheLoader.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, broadcastFilter);

				loadingFileName = "";
			}
		}

		// Takes the outcomes of AudioCacheUpdater, which records finished downloads into a cache
		// file other than the current one.
		if (updaterReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev897117.app1027671.AudioCacheUpdater.broadcast.SAVED");
			broadcastFilter.addAction("com.mivorio.dev897117.app1027671.AudioCacheUpdater.broadcast.CANCELLED");
			broadcastFilter.addAction("com.mivorio.dev897117.app1027671.AudioCacheUpdater.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, broadcastFilter);
		}
	}

	@Override
	public void onDestroy() {

		// Unregisters every receiver and resets the in-flight file names. After this, no helper
		// result can reach this instance.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);

			saverReceiver = null;

			savingFileName = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);

			loaderReceiver = null;

			loadingFileName = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);

			updaterReceiver = null;
		}

		// Runs before currentMap is nulled. startSaving then registers the map in the static
		// cacheMaps under currentFileName and starts the saver, so unsaved changes are handed off
		// before the service goes away.
		saveIfChanged();

		if (currentMap != null) {

			// The map stays referenced from cacheMaps, so its listeners are detached to keep it
			// from calling back into a destroyed service.
			currentMap.statusListener = null;
			currentMap.deleteListener = null;
		}

		currentMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {

		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Dispatches on the intent action. START_NOT_STICKY means the system does not recreate the
		// service with a null intent after killing it.
		String action = intent.getAction();

		if (action.equals(actionStart)) {


		} else if (action.equals(actionSaveCache)) {
			String filename = intent.getStringExtra(extraFilename);

			// An empty or missing filename falls back to currentFileName. If both are empty,
			// startSaving ignores the request.
			if (filename == null || filename.length() == 0) {

				if (currentFileName != null && currentFileName.length() > 0)
					filename = currentFileName;
			}

			// With onlyIfChanged set, the save is skipped unless a change was stamped after the
			// last acknowledged save.
			boolean onlyIfChanged = intent.getBooleanExtra(extraOnlyIfChanged, false);

			if (!onlyIfChanged || hasUnsavedChanges())
				saveFile(filename);

		} else if (action.equals(actionLoadCache)) {
			String filename = intent.getStringExtra(extraFilename);

			if (filename == null || filename.length() == 0) {

				if (currentFileName != null && currentFileName.length() > 0)
					filename = currentFileName;
			}

			loadFile(filename);
		} else if (action.equals(actionSetItem)) {

		}

		else if (action.equals(actionDownload)) {
			// Download request fields. A missing autoplay PendingIntent arrives as null and is
			// then simply not forwarded.
			String fromUri = intent.getStringExtra(extraFromUri);

			boolean overwrite = intent.getBooleanExtra(extraOverwrite, false);

			boolean autoplay = intent.getBooleanExtra(extraAutoplay, false);
			PendingIntent pendingIntent = intent.getParcelableExtra(extraAutoplayIntent);

			downloadFile(fromUri, overwrite, autoplay, pendingIntent);

		} else if (action.equals(actionDelete)) {

			String fromUri = intent.getStringExtra(extraFromUri);

			deleteCachedFile(fromUri);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {

		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {

		return true;
	}

	/**
	 * An empty or null filename is ignored. A null map removes the entry, because
	 * ConcurrentHashMap cannot hold null values. The table is created on first use.
	 */
	public static void putCacheMap(String filename, AudioCacheMap map) {

		if (filename != null && filename.length() > 0) {

			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();

			if (cacheMaps != null) {

				if (map != null)
					cacheMaps.put(filename, map);
				else
					cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for an empty name, a table not yet created, or an unknown name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		AudioCacheMap map = null;

		if (filename != null && filename.length() > 0) {

			if (cacheMaps != null)
				map = cacheMaps.get(filename);
		}

		return map;
	}

	/**
	 * Reads a per-file boolean stored as "notfound_" plus the filename in the private preferences
	 * "AudioCacheService". mergeAndDelete skips any file whose flag is set.
	 */
	private static boolean isNotFound(Context context, String filename) {
		boolean result = false;

		if (filename != null && filename.length() > 0) {

			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

			if (preferences != null) {
				result = preferences.getBoolean("notfound_" + filename, false);
			}
		}

		return result;
	}

	/**
	 * Sets the same flag. apply() writes it to disk in the background, while in-memory reads see
	 * it right away.
	 */
	private static void setNotFound(Context context, String filename) {

		if (filename != null && filename.length() > 0) {

			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {

					editor.putBoolean("notfound_" + filename, true);

					editor.apply();
				}
			}
		}
	}

	/**
	 * A fixed size handed to every AudioCacheMap this service creates.
	 */
	static int getMaxCacheSize() {
		return 1024;
	}

	/**
	 * Increments the counter before entering the foreground, so every startForeground here is
	 * matched by one decrement in a terminal broadcast.
	 */
	private void showForegroundNotification(Notification notification) {

		activeDownloads++;

		startForeground(downloadNotificationId, notification);
	}

	/**
	 * Built once and reused. Text and progress set on it for one download carry into later builds
	 * until something sets them again.
	 */
	private NotificationCompat.Builder getDownloadNotification() {

		if (notificationBuilder == null)
			notificationBuilder =
					new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
							.setContentTitle(getString(R.string.status_downloading))
							.setCategory(Notification.CATEGORY_SERVICE)
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.setTicker("")
							.setOnlyAlertOnce(true)
							.setOngoing(true)
							.setShowWhen(false);

		return notificationBuilder;
	}

	/**
	 * If a map is already registered under filename, it is reused with its listeners reattached.
	 * With keepSaved set, the current map's entries are merged into it first. Otherwise a new
	 * empty map is registered under the name and a load is started. When the loader later reports
	 * LOADED for this name, the receiver calls this method again with keepSaved true, taking
	 * whatever map is then registered and merging the current one into it.
	 */
	private void switchCache(String filename, boolean keepSaved) {

		AudioCacheMap map = getCacheMap(filename);

		if (map == null) {

			currentMap = new AudioCacheMap(getMaxCacheSize(), fileDeleteListener);

			currentMap.statusListener = this.statusListener;

			putCacheMap(filename, currentMap);

			// No map in memory yet, read it from storage
			loadFile(filename);
		} else {

			// Listeners must be reattached, because a map left in cacheMaps may still hold the
			// listeners of an earlier instance, or none after onDestroy.
			map.deleteListener = fileDeleteListener;
			map.statusListener = statusListener;

			// The identity check stops a map from being merged into itself when the loader hands
			// back the same map that is already current.
			if (keepSaved && currentMap != null && map != currentMap)
				map.mergeFrom(currentMap);

			currentMap = map;
		}

		// Set after loadFile starts the loader. The loader's LOADED broadcast comes later, so the
		// receiver's comparison with currentFileName already sees the new name.
		currentFileName = filename;
	}

	/**
	 * Ignores empty names and a name that is already loading. loadingFileName is cleared by the
	 * loader receiver on LOADED for the current file, and on CANCELLED, FILE_NOT_FOUND or ERROR
	 * for the loading file.
	 */
	final void loadFile(String filename) {

		if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {

			Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

			loaderIntent.putExtra(extraFilename, filename);

			loadingFileName = filename;

			startService(loaderIntent);

			// A queued load that has just been started explicitly is dropped from the queue, so it
			// does not run twice after a save.
			if (filename.equals(queuedFileName)) queuedFileName = "";
		}
	}

	/**
	 * Always writes the current map, whatever filename is passed in. startSaving also registers
	 * that map under the name.
	 */
	private void saveFile(String filename) {

		startSaving(filename, currentMap);
	}

	/**
	 * Registers the current map under its name before saving, so the entry still exists after
	 * switchCache moves on to another map.
	 */
	private void saveCurrent() {

		putCacheMap(currentFileName, currentMap);

		saveFile(currentFileName);
	}

	/**
	 * Does nothing unless a change was stamped after the last acknowledged save.
	 */
	private void saveIfChanged() {

		if (hasUnsavedChanges()) {

			startSaving(currentFileName, currentMap);
		}
	}

	/**
	 * Skips empty names, a null map and a save already running for the same name. Starting a save
	 * for a different name overwrites savingFileName, and the receiver then ignores the earlier
	 * save's result.
	 */
	private void startSaving(String filename, AudioCacheMap map) {

		if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFileName)) {

			Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

			// The map is registered before the saver starts, so the saver can look it up by name.
			putCacheMap(filename, map);

			saverIntent.putExtra(extraFilename, filename);

			savingFileName = filename;

			// ContextCompat uses startForegroundService on API 26 and later, and startService
			// below that.
			ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
		}
	}

	/**
	 * True only when lastChangeTime is strictly newer. Equal timestamps count as saved.
	 */
	private boolean hasUnsavedChanges() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Starts a load of another cache file with the merge flag set. When its LOADED arrives, the
	 * current entries are merged into the loaded map, that map becomes current under
	 * currentFileName, and the other file is deleted and flagged as not found. Empty names, the
	 * current file and flagged files are skipped.
	 */
	public final void mergeAndDelete(final String filename) {

		if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFileName)) {

			Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

			loaderIntent.putExtra(extraFilename, filename);
			loaderIntent.putExtra(extraMergeAndDelete, true);

			startService(loaderIntent);
		}
	}

	/**
	 * Switching to the file that is already current does nothing.
	 */
	public final void switchFile(String filename) {

		if (filename.length() > 0) {

			if (currentMap != null) {

				if (filename.equals(currentFileName))
					return;

				// With no current name, the unnamed entries collected so far are merged into the
				// target file's map instead of being lost.
				if (currentFileName == null || currentFileName.length() <= 0) {

					switchCache(filename, true);
				} else {

					// With a named current file, that file is saved first and the switch then
					// happens without merging, so the two files stay separate.
					saveCurrent();

					switchCache(filename, false);
				}

			} else {

				switchCache(filename, false);
			}
		}
	}

	/**
	 * The set is created lazily, and a set ignores duplicates, so adding a key both here and on
	 * the DOWNLOADING broadcast still stores it once.
	 */
	private void addPendingDownload(String key) {

		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();

		pendingDownloads.add(key);
	}

	/**
	 * False for a null key or while no downloads are tracked.
	 */
	final boolean isPending(String key) {

		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}

	/**
	 * Plain download: it respects the cached copy, does no autoplay and has no PendingIntent.
	 */
	@Override
	public final boolean download(String key) {

		return downloadFile(key, false, false, null);
	}

	/**
	 * Returns true when the download is already tracked, when the file is already cached, or when
	 * a new download is started. It returns false when there is no map, no key, or caching is
	 * disabled.
	 */
	public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

		// A download that is already tracked is reported as started, without queuing a second one
		// or raising the foreground count again.
		if (isPending(fromUri)) return true;

		if (currentMap == null || fromUri == null || fromUri.length() <= 0) return false;

		if (!overwrite) {
			// A cached entry whose file is gone from disk falls through and downloads again. Only
			// an existing file is marked READY and reported as already in the cache.
			if (currentMap.isCached(fromUri)) {
				String withPath = currentMap.getFilePath(fromUri);

				if (new File(withPath).exists()) {
					currentMap.setState(fromUri, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(fromUri, withPath);
					return true;
				}
			}
		}

		// Checked after the cache lookup, so files already present are still served while caching
		// is disabled.
		if (!CachePrefs.isCacheEnabled()) return false;

		currentMap.setState(fromUri, CacheItem.CacheState.QUEUED);

		// The cache directory is made before a temp path is derived. The result of mkdirs is not
		// checked.
		new File(currentMap.getCacheDirectory()).mkdirs();

		// The temp path is recorded on the item, while the downloader is given the final path
		// through extraToPath.
		String tempPath = currentMap.createTempPath(fromUri);

		currentMap.setTempPath(fromUri, tempPath);

		Intent intent = new Intent(this, FileDownloader.class);

		intent.putExtra(extraFromUri, fromUri);
		intent.putExtra(extraToPath, currentMap.getFilePath(fromUri));
		// Asks for audio and lists text/html as unacceptable, alongside the Accept header.
		intent.putExtra(extraAcceptHeader, "audio/*");
		intent.putExtra(extraAutoplay, autoplay);
		intent.putExtra(extraAudioCacheFileName, currentFileName);
		intent.putExtra(extraTimestamp, System.currentTimeMillis());

		if (autoplayIntent != null) {
			intent.putExtra(extraAutoplayIntent, autoplayIntent);
		}

		intent.putExtra(extraOverwrite, false);

		{
			ArrayList<String> mimelist = new ArrayList<>();
			mimelist.add("text/html");
			intent.putStringArrayListExtra(extraUnacceptableMimeTypes, mimelist);
		}

		Notification videoDownloadNotification = getDownloadNotification().setContentText("").build();

		// Each started download raises activeDownloads. Terminal downloader or updater broadcasts
		// for pending keys lower it, and reaching zero leaves foreground.
		showForegroundNotification(videoDownloadNotification);

		// The foreground notification is raised before the downloader starts, and the key is added
		// to pendingDownloads after it.
		startService(intent);

		addPendingDownload(fromUri);

		return true;
	}

	/**
	 * Only sends a cancel request. The counters and the pending set change when FileDownloader
	 * answers with CANCELLED or ERROR.
	 */
	public final void cancelDownload(String fromUri) {

		if (currentMap == null || fromUri == null || fromUri.length() <= 0) return;

		CacheItem.CacheState state = currentMap.getState(fromUri);

		// Items that are not queued or downloading have nothing to cancel, so no request is sent.
		if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING)
			return;

		Intent intent = new Intent("com.mivorio.dev897117.app1027671.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
		intent.putExtra(extraFromUri, fromUri);
		intent.putExtra(extraTimestamp, System.currentTimeMillis());
		intent.putExtra(extraAudioCacheFileName, currentFileName);

		startService(intent);
	}

	/**
	 * Returns true as soon as a cached entry is found, even though the file is deleted in the
	 * background. The outcome arrives later as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteCachedFile(final String fromUri) {

		if (currentMap == null || fromUri == null || fromUri.length() <= 0) return false;

		// Requires caching to be enabled. Otherwise the call returns false without touching the
		// entry.
		if (CachePrefs.isCacheEnabled() && currentMap.isCached(fromUri)) {
			final String path = currentMap.getFilePath(fromUri);

			if (path != null && path.length() > 0) {

				File toDelete = new File(path);

				if (toDelete.exists()) {

					// Only a successful delete clears the completed flag and resets the item to
					// READY. A failure leaves the entry as it was and broadcasts the error
					// message.
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onDeleteResult(boolean result) {

							if (result) {

								currentMap.setCompleted(fromUri, false);
								currentMap.setState(fromUri, CacheItem.CacheState.READY);

								broadcastDeleted(fromUri, path);
							} else {

								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				} else {
					// The file is already gone, so the entry is reset right away and no broadcast
					// is sent.
					currentMap.setCompleted(fromUri, false);
					currentMap.setState(fromUri, CacheItem.CacheState.READY);
				}
			}

			return true;
		}

		return false;

	}

	/**
	 * These accessors pass through to the current map. After onDestroy they return fallbacks: an
	 * empty item, "", or false.
	 */
	public final CacheItem getCacheItem(String forUri) {

		if (currentMap != null)
			return currentMap.getItem(forUri);

		return CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory() {

		if (currentMap != null) return currentMap.getCacheDirectory();

		return "";
	}

	@Override
	public final boolean hasItem(String key) {
		if (currentMap != null) return currentMap.hasItem(key);

		return false;
	}

	@Override
	public final boolean isCached(String uri) {

		if (currentMap != null) return currentMap.isCached(uri);

		return false;
	}

	public final String getFilePath(String forUri) {

		if (currentMap != null) return currentMap.getFilePath(forUri);

		return "";
	}

	public final String getTempPath(String forUri) {

		if (currentMap != null) return currentMap.getTempPath(forUri);

		return "";
	}

	/**
	 * These setters do nothing once currentMap is null.
	 */
	public final void setItemCompleted(String forUri, boolean completed) {

		if (currentMap != null) {

			currentMap.setCompleted(forUri, completed);
		}
	}

	public final void setItemState(String forUri, CacheItem.CacheState state) {

		if (currentMap != null) {

			currentMap.setState(forUri, state);
		}

	}

	public final void setItemProgress(String forUri, int progress) {

		if (currentMap != null) {

			currentMap.setProgress(forUri, progress);
		}
	}

	public final void setItemProgressState(String forUri, int progress, CacheItem.CacheState state) {

		if (currentMap != null) {

			currentMap.setProgressState(forUri, progress, state);
		}
	}

	/**
	 * Any state change stamps lastChangeTime, which is what makes saveIfChanged and onlyIfChanged
	 * saves write the map.
	 */
	private void onStatusChange(String key, CacheItem.CacheState state) {

		this.lastChangeTime = System.currentTimeMillis();

		{
			Intent intent = new Intent();

			intent.setAction(broadcastStatusChange);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			intent.putExtra(extraStatus, state.name());
			intent.putExtra(extraFile, key);

			localBroadcastManager.sendBroadcast(intent);
		}

		// The extra listener is called after the broadcast has gone out.
		if (listener != null)
			listener.onStatusChanged(key, state);
	}

	/**
	 * Called by the current map through fileDeleteListener with the outcome of a delete it
	 * performed. The outcome becomes a DELETED or ERROR broadcast.
	 */
	private void onFileDeleted(String fromUri, String toPath, boolean result) {

		if (!result) {

			broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
		} else
			broadcastDeleted(fromUri, toPath);
	}

	final void broadcastLoaded(String filename) {

		Intent intent = new Intent();

		intent.setAction(broadcastLoaded);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(extraFilename, filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastSaved(String filename) {

		Intent intent = new Intent();

		intent.setAction(broadcastSaved);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(extraFilename, filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Error without a message: extraFile is set to "" so listeners still find the key.
	 */
	final void broadcastError() {

		Intent intent = new Intent();

		intent.setAction(broadcastError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(extraFile, "");

		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {

		Intent intent = new Intent();

		intent.setAction(broadcastWhenCancelled);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(extraFilename, filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Same action as broadcastError, but with the message and the related file.
	 */
	final void broadcastErrorMessage(String filename, String message) {

		Intent intent = new Intent();

		intent.setAction(broadcastError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(extraErrorMessage, message);
		intent.putExtra(extraFile, filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Both the downloader and updater receivers use this once a file is in place.
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {

		Intent intent = new Intent();

		intent.setAction(broadcastDownloaded);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(extraFromUri, fromUri);
		intent.putExtra(extraToPath, toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent when downloadFile finds an existing file, instead of downloading it again.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath) {

		Intent intent = new Intent();

		intent.setAction(broadcastAlreadyInCache);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(extraFromUri, fromUri);
		intent.putExtra(extraToPath, toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {

		Intent intent = new Intent();

		intent.setAction(broadcastDeleted);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(extraFromUri, fromUri);
		intent.putExtra(extraToPath, toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Handles the updater's outcomes for downloads recorded into a cache file other than the
	 * current one. Keys that are still pending are removed and the foreground count goes down.
	 * This catches non-current downloads the current map did not hold, which the downloader
	 * receiver left tracked.
	 */
	@SuppressWarnings("unused")
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev897117.app1027671.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

				// The key arrives under extraKeyKey and the path under extraPath, as set when the
				// updater was started.
				final String url = intent.getStringExtra(extraKeyKey);

				if (url == null || url.length() <= 0) return;

				final String toPath = intent.getStringExtra(extraPath);
				boolean autoplay = intent.getBooleanExtra(extraAutoplay, false);

				// The autoplay PendingIntent fires only when the flag is set. A cancelled
				// PendingIntent is ignored.
				if (autoplay) {

					PendingIntent autoplayIntent = intent.getParcelableExtra(extraAutoplayIntent);

					if (autoplayIntent != null) {

						try {

							autoplayIntent.send();

						} catch (PendingIntent.CanceledException ignored) {
						}
					}
				}

				// If the downloader receiver already settled this key because the current map held
				// the item, it is no longer pending. Only DOWNLOADED is broadcast then, so the
				// count is not lowered twice.
				if (isPending(url)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(url);

						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					broadcastDownloaded(url, toPath);

					activeDownloads--;

					if (activeDownloads <= 0) {
						activeDownloads = 0;

						saveIfChanged();

						stopForeground(true);
					}
				} else {
					// Non-pending keys still get a DOWNLOADED broadcast for listeners.
					broadcastDownloaded(url, toPath);
				}
			} else if ("com.mivorio.dev897117.app1027671.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

				// The updater was cancelled. Only a pending key releases its foreground slot, and
				// no broadcast is sent.
				final String url = intent.getStringExtra(extraKeyKey);

				if (url == null || url.length() <= 0) return;


				if (isPending(url)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(url);

						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					activeDownloads--;

					if (activeDownloads <= 0) {
						activeDownloads = 0;

						saveIfChanged();

						stopForeground(true);
					}
				}
			} else if ("com.mivorio.dev897117.app1027671.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

				// Same release as CANCELLED. The error itself is not broadcast here.
				final String url = intent.getStringExtra(extraKeyKey);

				if (url == null || url.length() <= 0) return;


				if (isPending(url)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(url);

						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					activeDownloads--;

					if (activeDownloads <= 0) {
						activeDownloads = 0;

						saveIfChanged();

						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles the loader's outcomes. Normal loads only count for the current file, and merge loads
	 * fold the current entries into another file's map.
	 */
	@SuppressWarnings("unused")
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev897117.app1027671.AudioCacheLoader.broadcast.LOADED".equals(action)) {

				String filename = intent.getStringExtra(extraFilename);

				// The merge flag travels back from mergeAndDelete through the loader's broadcast.
				final boolean mergeAndDelete = intent.getBooleanExtra(extraMergeAndDelete, false);

				if (filename != null && filename.length() > 0) {

					if (mergeAndDelete) {

						boolean updated = false;

						// Re-checked because the current file may have changed since
						// mergeAndDelete was called.
						if (filename.length() > 0 && !filename.equals(currentFileName)) {

							AudioCacheMap map = getCacheMap(filename);

							if (map != null) {

								// The loaded map takes over as current, so it gets this service's
								// listeners.
								map.deleteListener = fileDeleteListener;
								map.statusListener = statusListener;

								// The current entries are merged into the loaded map, so the
								// result holds both.
								if (map != currentMap && currentMap != null)
									map.mergeFrom(currentMap);

								currentMap = map;

								// The merged map now belongs to the current file name. The other
								// file's entry is removed from cacheMaps below.
								AudioCacheService.putCacheMap(currentFileName, currentMap);

								// The merged file is no longer needed
								final File toDelete = getFileStreamPath(filename);

								// getFileStreamPath resolves the name inside the app's private
								// files directory. The delete result is ignored.
								final String path = toDelete.getAbsolutePath();
								if (toDelete.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeleteResult(boolean result) {

										}
									}).execute(path);
								}

								// Flagged so that mergeAndDelete never loads this file again.
								setNotFound(AudioCacheService.this, filename);

								// Removed from the table so that only the current file name points
								// at the merged map.
								if (cacheMaps != null)
									cacheMaps.remove(filename);

								updated = true;
							}
						}

						if (updated) {

							// Stamping a change makes the merged content count as unsaved, so the
							// next saveIfChanged writes it.
							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(filename);
						}

					} else if (filename.equals(currentFileName)) {

						// Called with keepSaved true, so the map the loader registered takes over
						// and entries gathered while loading are merged into it. If the registered
						// map is still the one already current, nothing is merged.
						switchCache(filename, true);

						if (filename.equals(queuedFileName)) {

							queuedFileName = "";
						}

						// The stamp marks the freshly loaded map as unsaved, so the next
						// save-if-changed writes it even without further edits.
						AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

						broadcastLoaded(filename);

						// Cleared last, so loadFile can request this name again afterwards.
						loadingFileName = "";
					}
				}

			} else if ("com.mivorio.dev897117.app1027671.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

				String filename = intent.getStringExtra(extraFilename);

				// Only the file currently loading counts. Cancellations for other names are
				// ignored.
				if (filename != null && filename.equals(loadingFileName)) {

					broadcastCancelled(filename);

					loadingFileName = "";
				}

			} else if ("com.mivorio.dev897117.app1027671.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

				String filename = intent.getStringExtra(extraFilename);
				final boolean mergeAndDelete = intent.getBooleanExtra(extraMergeAndDelete, false);


				// A missing file during a merge is only flagged, which stops later merges from
				// trying it. For a normal load of the loading file, the failure becomes a generic
				// error.
				if (mergeAndDelete) {

					setNotFound(AudioCacheService.this, filename);
				} else {

					if (filename != null && filename.equals(loadingFileName)) {

						broadcastError();

						loadingFileName = "";
					}

				}

			} else if ("com.mivorio.dev897117.app1027671.AudioCacheLoader.broadcast.ERROR".equals(action)) {

				String filename = intent.getStringExtra(extraFilename);
				final boolean mergeAndDelete = intent.getBooleanExtra(extraMergeAndDelete, false);

				// Errors during a merge are dropped with no broadcast, and the flag stays unset,
				// so the merge can be tried again.
				if (mergeAndDelete) return;

				if (filename != null && filename.equals(loadingFileName)) {

					broadcastError();

					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Every outcome only counts when it matches savingFileName. Each one clears that name and then
	 * starts any queued load, so a load never overlaps the save it waited for.
	 */
	@SuppressWarnings("unused")
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev897117.app1027671.AudioCacheSaver.broadcast.SAVED".equals(action)) {

				String filename = intent.getStringExtra(extraFilename);

				if (filename != null && filename.equals(savingFileName)) {

					// The acknowledgement time becomes the save time. hasUnsavedChanges then needs
					// a change stamped after this moment.
					lastSaveTime = System.currentTimeMillis();

					AudioCacheService.this.broadcastSaved(filename);

					savingFileName = "";

					// A queued load starts only after the save has finished, then the queue is
					// cleared.
					if (queuedFileName != null && queuedFileName.length() > 0) {

						loadFile(queuedFileName);

						queuedFileName = "";
					}

				}

			} else if ("com.mivorio.dev897117.app1027671.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

				String filename = intent.getStringExtra(extraFilename);

				if (filename != null && filename.equals(savingFileName)) {

					AudioCacheService.this.broadcastCancelled(filename);

					savingFileName = "";

					if (queuedFileName != null && queuedFileName.length() > 0) {

						loadFile(queuedFileName);

						queuedFileName = "";
					}

				}

			} else if ("com.mivorio.dev897117.app1027671.AudioCacheSaver.broadcast.ERROR".equals(action)) {

				String filename = intent.getStringExtra(extraFilename);

				if (filename != null && filename.equals(savingFileName)) {

					AudioCacheService.this.broadcastError();

					savingFileName = "";

					if (queuedFileName != null && queuedFileName.length() > 0) {

						loadFile(queuedFileName);

						queuedFileName = "";
					}

				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. forMain says whether the download belongs to the current
	 * cache file. Downloads for other files are only acted on when the current map also holds the
	 * key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		public FileDownloaderReceiver() {

		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// This is the cache file name that downloadFile or cancelDownload recorded when the
			// request was made.
			String forCacheFile = intent.getStringExtra(extraAudioCacheFileName);

			// True when the download was started for the currently loaded cache file
			boolean forMain = (forCacheFile != null && forCacheFile.equals(currentFileName));

			if ("com.mivorio.dev897117.app1027671.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

				String fromUri = intent.getStringExtra(extraFromUri);

				if (fromUri == null || fromUri.length() <= 0) return;

				// Events for another cache file are ignored unless the current map has the same
				// key.
				if (!forMain) {
					if (!currentMap.hasItem(fromUri)) return;
				}

				String toPath = intent.getStringExtra(extraToPath);

				currentMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);

				// Also tracks downloads that other code started for this item, so their terminal
				// broadcast releases a foreground slot.
				addPendingDownload(fromUri);

				Intent downloadingIntent = new Intent();

				downloadingIntent.setAction(broadcastWhenDownloading);
				downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

				downloadingIntent.putExtra(extraFromUri, fromUri);
				downloadingIntent.putExtra(extraToPath, toPath);

				localBroadcastManager.sendBroadcast(downloadingIntent);


			} else if ("com.mivorio.dev897117.app1027671.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

				String fromUri = intent.getStringExtra(extraFromUri);

				if (fromUri == null || fromUri.length() <= 0) return;

				// The current map is updated when the download is for the current file or the item
				// exists there. Otherwise only the forwarding below happens.
				if (forMain || currentMap.hasItem(fromUri)) {

					String toPath = intent.getStringExtra(extraToPath);

					currentMap.setCompleted(fromUri, true);
					currentMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

					boolean autoplay = intent.getBooleanExtra(extraAutoplay, false);

					// The autoplay PendingIntent fires only when the flag is set. A cancelled
					// PendingIntent is ignored.
					if (autoplay) {

						PendingIntent autoplayIntent = intent.getParcelableExtra(extraAutoplayIntent);

						if (autoplayIntent != null) {

							try {

								autoplayIntent.send();

							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}

					// Computed before the key is removed from pendingDownloads, because after
					// removal isPending would always be false and the foreground slot would never
					// be released.
					boolean isFileBeingPlayed = (forMain || isPending(fromUri));

					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);

						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					broadcastDownloaded(fromUri, toPath);

					// Only downloads this service counted give up a foreground slot. When the
					// count reaches zero, pending changes are saved and the notification is
					// removed.
					if (isFileBeingPlayed) {

						activeDownloads--;

						if (activeDownloads <= 0) {
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
				}

				// Runs even when the block above already updated the current map, so the
				// originating cache file is recorded as well.
				if (!forMain) {

					// Record the download in the cache file it was started for
					String audioFileName = intent.getStringExtra(extraAudioCacheFileName);
					String toUri = intent.getStringExtra(extraToPath);

					if (audioFileName != null && !audioFileName.isEmpty() &&
							fromUri != null && !fromUri.isEmpty() &&
							toUri != null && !toUri.isEmpty()
							) {

						// All of the downloader's extras are copied first, then the file name, key
						// and path are set under the names AudioCacheUpdaterReceiver reads back.
						Intent updaterIntent = new Intent("com.mivorio.dev897117.app1027671.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

						if(intent != null)
							updaterIntent.putExtras(intent.getExtras());

						updaterIntent.putExtra(extraAudioCacheFileName, audioFileName);
						updaterIntent.putExtra(extraKeyKey, fromUri);
						updaterIntent.putExtra(extraPath, toUri);

						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}

			} else if ("com.mivorio.dev897117.app1027671.FileDownloader.broadcast.PROGRESS".equals(action)) {

				String fromUri = intent.getStringExtra(extraFromUri);

				if (fromUri == null || fromUri.length() <= 0) return;


				if (!forMain) {
					if (!currentMap.hasItem(fromUri)) return;
				}

				// Byte counts are cast to int for setProgress. A missing total gives 0, and values
				// above 2147483647 wrap when cast.
				long progress = intent.getLongExtra(extraProgressBytes, 0);
				long total = intent.getLongExtra(extraTotalBytes, 0);

				String toPath = intent.getStringExtra(extraToPath);

				// The name shown is what follows the last '/', or failing that the last '\\', or
				// else the whole path. For example, "/data/cache/a.mp3" shows "a.mp3".
				String toName = "";

				if (toPath != null) {
					int pos = toPath.lastIndexOf('/');

					if (pos < 0)
						pos = toPath.lastIndexOf('\\');

					if (pos >= 0) {
						toName = toPath.substring(pos + 1);
					} else {
						toName = toPath;
					}
				}

				Notification videoDownloadNotification = getDownloadNotification().setContentText(toName).setProgress((int) total, (int) progress, false).build();

				// Notifying with the foreground id updates the existing notification instead of
				// posting a new one.
				notificationManager.notify(downloadNotificationId, videoDownloadNotification);

			} else if ("com.mivorio.dev897117.app1027671.FileDownloader.broadcast.CANCELLED".equals(action)) {

				String fromUri = intent.getStringExtra(extraFromUri);

				if (fromUri == null || fromUri.length() <= 0) return;

				if (!forMain) {
					if (!currentMap.hasItem(fromUri)) return;
				}

				// The state is set to CANCELLED for the current file, or for an item the current
				// map holds.
				currentMap.setState(fromUri, CacheItem.CacheState.CANCELLED);


				// Releases the slot for the current file's downloads and for tracked keys, and at
				// zero it saves and leaves the foreground.
				if (forMain || isPending(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);

						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					activeDownloads--;

					if (activeDownloads <= 0) {
						activeDownloads = 0;

						saveIfChanged();

						stopForeground(true);
					}
				}

			} else if ("com.mivorio.dev897117.app1027671.FileDownloader.broadcast.ERROR".equals(action)) {

				String fromUri = intent.getStringExtra(extraFromUri);

				if (fromUri == null || fromUri.length() <= 0) return;

				if (!forMain) {
					if (!currentMap.hasItem(fromUri)) return;
				}

				currentMap.setState(fromUri, CacheItem.CacheState.ERROR);

				// A message from the downloader is carried in extraFile of the outgoing ERROR
				// broadcast. Without one, the generic error is sent.
				String message = intent.getStringExtra(extraErrorMessage);

				if (message != null && message.length() > 0) {
					Intent errorIntent = new Intent();

					errorIntent.setAction(broadcastError);
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

					errorIntent.putExtra(extraFile, message);

					localBroadcastManager.sendBroadcast(errorIntent);
				} else
					broadcastError();

				// Same release rule as a cancellation: the current file's downloads and tracked
				// keys give up their foreground slot.
				if (forMain || isPending(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);

						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					activeDownloads--;

					if (activeDownloads <= 0) {
						activeDownloads = 0;

						saveIfChanged();

						stopForeground(true);
					}
				}

			}

		}
	}
}
