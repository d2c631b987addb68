/*
 * Holds the track list together with the navigation state the audio service needs: current index,
 * play order, repeat and shuffle modes, player state and position. Sequential mode walks item
 * indexes directly. Shuffle mode walks the order array, which maps each step to an item index, and
 * stepOf and indexAt translate between the two so next and previous share one code path.
 * PlaylistExpander builds playlists from string arrays, and PlaylistLoader saves them to JSON
 * files and reads them back. Both keep a volatile LoaderState that another thread can set to
 * CANCELLED; it is checked between steps.
 */
package com.mivorio.dev897117.app1027671;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** An ordered list of tracks with a current track, repeat and shuffle modes, and descriptive texts. */
public class Playlist extends PlaylistInfo {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the playlist moves on: the user asked, or the current track ended. */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    /** When an expander's playlist is expanded. */
    public enum ExpandMode { AUTOMATIC }

    /** The playlist key, "AudioNNNNNN/playlist_NN". */
    public String id;
    /** The asset folder the bundled tracks' names are relative to. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Saved with the playlist and restored on load; when it is null it is left out of the JSON and
     * a reloaded playlist keeps Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** The playback position in the current track, in milliseconds. */
    public int position;

    /**
     * The constructor keeps the list it is given rather than a copy, and sizes order to it, so the
     * list must not change size afterwards.
     */
    private final List<AudioItem> items;
    /** The shuffle order: the item index to play at each step while shuffling. */
    private int[] order;
    /**
     * Holds -1 for an empty list. setCurrentIndex stores any value, so callers keep it in range;
     * getCurrentItem copes with an out-of-range value.
     */
    private int currentIndex;

    Playlist(String id, String folder, List<AudioItem> items) {
        this.id = id;
        this.folder = folder;
        this.items = items;
        // Starts with the identity order, so play order equals list order until shuffle is called;
        // for example, 3 items give order {0, 1, 2} and current index 0.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // For an empty list, -1 makes isValidIndex(currentIndex) false, so getCurrentItem returns
        // the empty item.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Whether the track arrays name a track that is not bundled (a remote file or a live stream);
     * such a playlist is expanded, saved and reloaded by the page's playlist manager.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        // Only the types array is consulted. One non-asset type returns true, while an all-asset
        // or empty array returns false.
        for (String type : context.getResources().getStringArray(trackTypesResId)) {
            if (AudioItem.Type.fromName(type) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return items.get(index);
    }

    /** The current track, or the empty item when there is none. */
    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : AudioItem.empty();
    }

    public String getUri(int index) {
        return items.get(index).url;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches with AudioItem.isSameAs and returns the first match, or -1 when there is
            // none.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Uses an exact, case-sensitive URL comparison; the first match wins.
            if (items.get(i).url.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Makes a new random shuffle order that starts with the current track. */
    public void shuffle() {
        // Every index except the current one is shuffled. The current index goes to step 0, so the
        // playing track stays put and next continues with the rest of the new order.
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        // The order array is only read while shuffleMode is SHUFFLE, so shuffling in sequential
        // mode has no effect on navigation until the mode changes.
        Collections.shuffle(rest);
        int step = 0;
        // With no valid current track, rest already holds every index and fills the whole array.
        // For example, 4 items with current 2 give order {2, x, y, z}, where x, y and z are some
        // arrangement of 0, 1 and 3.
        if (isValidIndex(currentIndex)) {
            order[step++] = currentIndex;
        }
        for (int index : rest) {
            order[step++] = index;
        }
    }

    /**
     * Moves to the next track in play order. A track that ended is played again under ONE_TRACK;
     * past the last track the playlist wraps under ALL_TRACKS and otherwise stays where it is.
     *
     * @return whether there is a track to play
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Under ONE_TRACK, a track that ended keeps currentIndex unchanged and reports true so the
        // caller replays it; a MANUAL skip still advances.
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Gives the position in play order plus one. With currentIndex -1, stepOf gives -1 in
        // either mode, so step 0 is the first track. Example: order {2, 0, 3, 1} with current 3
        // gives step 2 + 1 = 3, which is index 1.
        int step = stepOf(currentIndex) + 1;
        if (step >= items.size()) {
            // Past the end without ALL_TRACKS, currentIndex stays on the last track and false
            // tells the caller there is nothing more to play.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            step = 0;
        }
        currentIndex = indexAt(step);
        return true;
    }

    /** Moves to the previous track in play order; before the first it wraps only under ALL_TRACKS. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // Example: 3 items, sequential, current 0 gives step -1, which wraps to index 2 under
        // ALL_TRACKS and otherwise stays at 0. Unlike next, ONE_TRACK has no effect here and
        // nothing is returned.
        int step = stepOf(currentIndex) - 1;
        if (step < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return;
            }
            step = items.size() - 1;
        }
        currentIndex = indexAt(step);
    }

    private int stepOf(int index) {
        // In sequential mode an index is its own step. In shuffle mode a linear search finds the
        // step, or -1 if the index is not in order.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        for (int step = 0; step < order.length; step++) {
            if (order[step] == index) {
                return step;
            }
        }
        return -1;
    }

    private int indexAt(int step) {
        // Inverse of stepOf. In shuffle mode, stepOf lies within -1..size-1, so next and previous
        // only pass steps within the order array.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order[step] : step;
    }

    /** Whether the other playlist has the same key and the same tracks. */
    public boolean isSamePlaylist(Playlist other) {
        if (other == this) {
            return true;
        }
        // Compares the key, then the track count, then each track in position with isSameAs;
        // modes, current index and texts are ignored.
        if (other == null || !Objects.equals(id, other.id) || items.size() != other.items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Whether the other playlist is the same playlist in the same shuffle order. */
    public boolean hasSameOrder(Playlist other) {
        // The order arrays are compared even when shuffle is off, so two otherwise identical
        // playlists with different stored orders differ here.
        return isSamePlaylist(other) && Arrays.equals(order, other.order);
    }

    /**
     * Each track object also carries order[i], the shuffle-order entry at the same position, so
     * the order array is saved and restored through the track list.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("folder", folder);
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        if (playerState != null) {
            json.put("playerState", playerState.name());
        }
        json.put("position", position);
        json.put("currentIndex", currentIndex);
        JSONObject info = new JSONObject();
        try {
            // putOpt skips null values, so unset info texts are simply absent from the info
            // object.
            for (Field field : infoFields()) {
                info.putOpt(field.getName(), field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        json.put("info", info);
        JSONArray tracks = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            AudioItem item = items.get(i);
            JSONObject track = new JSONObject();
            track.put("url", item.url);
            track.put("title", item.title);
            track.put("description", item.description);
            // artist, album and year may be null, and putOpt then leaves their keys out.
            track.putOpt("artist", item.artist);
            track.putOpt("album", item.album);
            track.putOpt("year", item.year);
            track.put("type", item.type.name());
            track.put("order", order[i]);
            tracks.put(track);
        }
        json.put("tracks", tracks);
        return json;
    }

    /**
     * Reverses toJson. A missing required key throws JSONException; an unknown enum name throws
     * IllegalArgumentException from valueOf.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("tracks");
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.getString("url"), track.getString("title"),
                    track.getString("description"), AudioItem.Type.valueOf(track.getString("type")));
            // optString with a null fallback turns an absent key back into null, matching what
            // toJson left out.
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            items.add(item);
        }
        // The constructor builds the identity order and current index 0 (or -1); both are then
        // overwritten from the saved values.
        Playlist playlist = new Playlist(json.getString("id"), json.optString("folder", null), items);
        for (int i = 0; i < tracks.length(); i++) {
            // The order array has one slot per track, so each saved entry goes back to its track's
            // position.
            playlist.order[i] = tracks.getJSONObject(i).getInt("order");
        }
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        if (json.has("playerState")) {
            playlist.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
        }
        playlist.position = json.getInt("position");
        playlist.currentIndex = json.getInt("currentIndex");
        JSONObject info = json.getJSONObject("info");
        try {
            for (Field field : infoFields()) {
                // Every info field is set, so any field absent from the JSON becomes null on the
                // loaded playlist.
                field.set(playlist, info.optString(field.getName(), null));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return playlist;
    }

    /** Builds a playlist from the four parallel track arrays: files, titles, descriptions and types. */
    public static class PlaylistExpander extends PlaylistInfo {
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        /** The class name of the page that owns the playlist. */
        public String ownerClassName;
        /** The playlist key, "AudioNNNNNN/playlist_NN"; also the asset folder unless folder is set. */
        public String path;
        public String folder;
        public int currentIndex;
        public int position;

        /**
         * Filled by expand; build copies the list, so later expand calls do not change a playlist
         * already built.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so a cancel from another thread is seen by the running expand loop, which
         * checks it before each track.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
            // A page-side expander records the page's class name and leaves path and folder unset.
            ownerClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            // The key becomes path, and the given name fills the inherited name text.
            this.path = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            // The arrays are used as parallel lists: the files array sets the track count, and the
            // other three must have at least as many entries.
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /** Adds one track per entry of the parallel arrays; types are "asset", "file" or "stream". */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancelled expander adds nothing. A cancel seen mid-loop returns with the tracks
            // added so far and leaves the state CANCELLED. Repeated calls append, so tracks pile
            // up across calls.
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            for (int i = 0; i < files.length; i++) {
                if (state == PlaylistLoader.LoaderState.CANCELLED) {
                    return this;
                }
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i])));
            }
            state = PlaylistLoader.LoaderState.DONE;
            return this;
        }

        /** The playlist, or null when the expander was cancelled. */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            // Texts, modes and position are carried over. currentIndex is applied only when it is
            // in range; otherwise the playlist keeps 0, or -1 when it is empty.
            Playlist playlist = new Playlist(path, (folder != null) ? folder : path,
                    new ArrayList<AudioItem>(items));
            copyInfoTo(playlist);
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.position = position;
            if (playlist.isValidIndex(currentIndex)) {
                playlist.setCurrentIndex(currentIndex);
            }
            // Shuffling after the index is set puts the chosen current track at the front of the
            // new order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }
    }

    /** Saves a playlist to a JSON file in the app's files folder, or reads one back with its save time. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread can set CANCELLED. open and save skip their work
         * only if it is set before they start; set mid-way, the I/O still runs but the state stays
         * CANCELLED instead of DONE.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the named file; a missing file throws FileNotFoundException, an unreadable one
         * IOException.
         */
        public void open(Context context, String fileName) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                // The file lives in the app's files folder and is read fully into memory before it
                // is parsed.
                InputStream in = new FileInputStream(new File(context.getFilesDir(), fileName));
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // I/O failures mark the loader FAILED and are rethrown unchanged, so a
                // FileNotFoundException still tells a missing file apart from other errors.
                state = LoaderState.FAILED;
                throw e;
            }
            try {
                // The file holds {"savedAt": millis, "playlist": {...}}. Malformed JSON or missing
                // keys mark the loader FAILED and become an IOException naming the file.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = json.getLong("savedAt");
                playlist = fromJson(json.getJSONObject("playlist"));
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unreadable playlist file " + fileName, e);
            }
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        /** The playlist read by open. */
        public Playlist readPlaylist(Context context) {
            // Ignores the context. Returns the playlist read by the last successful open, the one
            // given to the constructor, or null when there is neither.
            return playlist;
        }

        /** Writes the playlist to the named file, stamped with the current time. */
        public void save(Context context, String fileName) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            byte[] bytes;
            try {
                // The stamp is taken before serialising and stays in timestamp even if a later
                // step fails.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("savedAt", timestamp);
                json.put("playlist", playlist.toJson());
                bytes = json.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write playlist " + playlist.id, e);
            }
            // Replaces any existing file of that name in the files folder; the stream is closed
            // even when the write fails.
            FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName));
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
