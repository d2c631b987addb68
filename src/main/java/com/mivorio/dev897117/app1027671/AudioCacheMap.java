/*
 * Holds one cache entry per URL in a LinkedHashMap ordered by access, and caps the number of
 * entries. Every public accessor locks on the map itself. Setters create a missing entry through
 * itemFor, and new entries go through put, which enforces the cap and deletes an evicted entry's
 * file. load and save turn the entries into JSON keyed by URL; progress and temp paths are not
 * stored.
 */
package com.mivorio.dev897117.app1027671;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: URL → CacheItem, kept in least-recently-used order. Beyond maxSize entries the
 * oldest is dropped and its file deleted. Saved to and loaded from a file in the app's storage.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean result);
    }

    /**
     * This is a map with no entries and no size limit, made with the default constructor.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * setState calls statusListener after releasing the lock. put calls deleteListener when it
     * deletes an evicted entry's file.
     */
    AdHelper.StatusListener statusListener;
    FileDeleteListener deleteListener;

    /**
     * The default constructor uses Integer.MAX_VALUE, which means no entry is ever evicted.
     */
    private final int maxSize;
    private final String cacheDirectory = defaultDirectory();
    /**
     * With accessOrder true, every get or put moves an entry to the end, so the first entry in
     * iteration order is the one least recently used. containsKey, used by hasItem, does not count
     * as an access.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap() {
        this(Integer.MAX_VALUE, null);
    }

    public AudioCacheMap(int maxSize, FileDeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /** The app's cache directory (java.io.tmpdir is set to it for every app process), sub-folder "audio". */
    static String defaultDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key returns CacheItem.empty() and adds no entry.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // An entry that is still downloading, or that failed, counts as not cached.
        return item != null && item.completed;
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    /** The item's file path, or for a key without one the path it would be downloaded to. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // An empty fileName counts as no path. For a URL whose path ends in /song.mp3,
        // guessFileName gives "song.mp3", so the result is the cache directory plus "/song.mp3".
        if (item != null && item.fileName.length() > 0)
            return item.fileName;
        return new File(cacheDirectory, URLUtil.guessFileName(key, null, null)).getAbsolutePath();
    }

    public synchronized String getTempPath(String key) {
        return getItem(key).tempPath;
    }

    public String createTempPath(String key) {
        // The path is built but not stored. For example, ".../song.mp3" gives ".../song.mp3.part",
        // and setTempPath records it.
        return getFilePath(key) + ".part";
    }

    public void setState(String key, CacheItem.CacheState state) {
        // An unknown key gets a new entry here. The listener is called after the lock is released,
        // so a slow listener does not hold up other threads using the map.
        synchronized (this) {
            itemFor(key).state = state;
        }
        if (statusListener != null)
            statusListener.onStatusChanged(key, state);
    }

    public synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    public void setProgressState(String key, int progress, CacheItem.CacheState state) {
        // Progress is stored before the state changes, so a status listener already sees the new
        // progress.
        setProgress(key, progress);
        setState(key, state);
    }

    public synchronized void setCompleted(String key, boolean completed) {
        itemFor(key).completed = completed;
    }

    public synchronized void setPath(String key, String path) {
        itemFor(key).fileName = path;
    }

    public synchronized void setTempPath(String key, String path) {
        itemFor(key).tempPath = path;
    }

    /** Takes in every entry of the other map; its entries replace this map's for the same URL. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> taken;
        // The other map's entries are copied under its own lock and added here afterwards, so the
        // two map locks are never held at once. The CacheItem objects are shared by both maps
        // afterwards.
        synchronized (other) {
            taken = new LinkedHashMap<>(other.items);
        }
        // Entries are added oldest first in the other map's access order, so its most recent entry
        // ends up newest here. Any put may evict entries and delete their files.
        for (Map.Entry<String, CacheItem> entry : taken.entrySet())
            put(entry.getKey(), entry.getValue());
    }

    /** Replaces the entries with those of the named file; FileNotFoundException when it is missing. */
    public void load(Context context, String fileName, CancelSignal cancelSignal) throws IOException {
        String text;
        // openFileInput throws FileNotFoundException for a missing file, which AudioCacheLoader
        // reports on its own.
        try (InputStream in = context.openFileInput(fileName)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Cancellation is checked before each buffer is written, so a cancel stops the read
            // within one buffer of 8192 bytes.
            for (int n; (n = in.read(buffer)) > 0 && !cancelSignal.isCancelled(); )
                bytes.write(buffer, 0, n);
            text = bytes.toString("UTF-8");
        }
        // A cancelled read returns before parsing, so the current entries are left unchanged.
        if (cancelSignal.isCancelled())
            return;
        try {
            JSONObject json = new JSONObject(text);
            synchronized (this) {
                // The old entries are dropped only after the text has parsed as a JSON object.
                items.clear();
            }
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                // A state name that is not a CacheState constant makes valueOf throw
                // IllegalArgumentException, which is rethrown below as an IOException.
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.fileName = entry.getString("fileName");
                item.completed = entry.getBoolean("completed");
                // Entries go through put, so maxSize applies while loading too. progress and
                // tempPath keep the defaults of a new CacheItem.
                put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + fileName, e);
        }
    }

    /** Writes the entries to the named file unless cancelled first. */
    public void save(Context context, String fileName, CancelSignal cancelSignal) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // The JSON is built under the lock, giving a consistent snapshot, and the file is
            // written after the lock is released.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject()
                            .put("state", item.state.name())
                            .put("fileName", item.fileName)
                            .put("completed", item.completed));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Cancellation is checked before the file is opened, so an existing file is left as it is
        // when the save is cancelled.
        if (cancelSignal.isCancelled())
            return;
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    /**
     * The item for key, made when there is none, with its default file path; a path another URL
     * already has gets the URL's hash in front of the file name.
     */
    private CacheItem itemFor(String key) {
        // Every caller holds the map's lock here. getFilePath is also synchronized, and Java
        // monitors are reentrant, so calling it is fine.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = getFilePath(key);
            for (CacheItem other : items.values()) {
                // Only the first match is handled. For example, if a second URL also maps to
                // song.mp3 and its hashCode is 255, its file becomes "ff-song.mp3" in the same
                // folder.
                if (other.fileName.equals(item.fileName)) {
                    File file = new File(item.fileName);
                    item.fileName = new File(file.getParent(), Integer.toHexString(key.hashCode()) + "-" + file.getName()).getPath();
                    break;
                }
            }
            put(key, item);
        }
        return item;
    }

    /** Adds an entry; past maxSize the least recently used one is dropped and its file deleted. */
    private void put(String key, CacheItem item) {
        Map.Entry<String, CacheItem> eldest = null;
        // Each put adds at most one entry, so removing a single eldest entry keeps the size at or
        // below maxSize. For example, with maxSize 2, keys A and B present and A read last,
        // putting C evicts B. Replacing an existing key evicts nothing.
        synchronized (this) {
            items.put(key, item);
            if (items.size() > maxSize) {
                eldest = items.entrySet().iterator().next();
                items.remove(eldest.getKey());
            }
        }
        // put releases its own block before the file is deleted. Callers coming through itemFor
        // still hold the map's lock at this point. An evicted entry whose file is missing tells
        // the listener nothing.
        if (eldest != null && eldest.getValue().fileName.length() > 0) {
            File file = new File(eldest.getValue().fileName);
            if (file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null)
                    deleteListener.onFileDeleted(eldest.getKey(), file.getPath(), deleted);
            }
        }
    }
}
