package com.dranelix.LaguThomasAryaOffline;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current track, a shuffle order and a repeat mode.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC }

    public String id;
    /**
     * Carries the same id as id.
     */
    public String playlistId;
    public String title;
    public String ownerName;
    public PlaylistSource playlistSource;
    /**
     * The assets folder the track files sit in, or null when they sit at the top of the assets.
     */
    public String audioFolder;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AdvanceReason lastAdvanceReason;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 means no current track. advance then starts at the first index of the play order, and
     * previous at the last.
     */
    public int currentIndex = -1;
    public int position;
    public int options;
    public int mode;
    public Bundle extras;

    Playlist() {
    }

    /**
     * Creates the playlist a PlaylistFile has loaded.
     *
     * @param file    The file the playlist was loaded by.
     * @param context Not needed: the file holds everything.
     */
    public Playlist(PlaylistFile file, Context context) {
        Playlist loaded = file.playlist;
        id = loaded.id;
        playlistId = loaded.playlistId;
        title = loaded.title;
        ownerName = loaded.ownerName;
        playlistSource = loaded.playlistSource;
        audioFolder = loaded.audioFolder;
        // The lists are taken over, not copied, so this playlist and the file's one share them.
        // extras stays null because the file does not store it.
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        lastAdvanceReason = loaded.lastAdvanceReason;
        playerState = loaded.playerState;
        currentIndex = loaded.currentIndex;
        position = loaded.position;
        options = loaded.options;
        mode = loaded.mode;
    }

    /**
     * Called by the activity before it compares its playlist with the service's. A playlist keeps
     * no state outside its instances, so there is nothing to check here.
     */
    public static void checkState() {
    }

    /**
     * Checks if the activity's saved playlist file exists in the app's files folder. Its name is
     * the activity's simple class name plus "_playlist.json".
     *
     * @param context The activity.
     * @return True if the file exists.
     */
    public static boolean hasSavedPlaylist(Context context) {
        // The name comes from the context's own class: an activity MainActivity looks for
        // "MainActivity_playlist.json", and another context gives another name.
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    /**
     * Gets the number of tracks.
     *
     * @return The number of tracks.
     */
    public int size() {
        return items.size();
    }

    /**
     * Checks if the other playlist is the same playlist: same id and same owner.
     *
     * @param other The other playlist, or null.
     * @return True if the other playlist has this playlist's id and owner.
     */
    public boolean matches(Playlist other) {
        // playlistId, title and the tracks are not compared.
        return (other != null) && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(ownerName, other.ownerName);
    }

    /**
     * Makes a new random order of all track indexes.
     */
    public void shuffle() {
        List<Integer> order = listOrder();
        Collections.shuffle(order);
        // The field is replaced, not changed in place, so a list returned earlier by order() keeps
        // the old order.
        shuffleOrder = order;
    }

    /**
     * Gets the index of the current track.
     *
     * @return The index of the current track, or -1 for none.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Sets the current track.
     *
     * @param index The index of the track; an index outside the list leaves no current track.
     */
    public void setCurrentIndex(int index) {
        // An invalid index gives -1, so the next advance starts at the first track of the play
        // order.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /**
     * Checks if an index names a track of this playlist.
     *
     * @param index The index.
     * @return True if the index is within the list.
     */
    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /**
     * Checks if an index names the current track.
     *
     * @param index The index.
     * @return True if the index is valid and is the current index.
     */
    public boolean isCurrent(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    /**
     * Gets a track.
     *
     * @param index The index of the track.
     * @return The track, or null for a bad index.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * Gets the current track.
     *
     * @return The current track, or null for none.
     */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Gets the uri of a track.
     *
     * @param index The index of the track.
     * @return The uri, or null for a bad index.
     */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * Moves to the next track, in the shuffle order while shuffling. A completed track repeats
     * under ONE_TRACK; past the end, a completed track wraps to the start only under ALL_TRACKS,
     * while a manual next always moves (wrapping at the end).
     *
     * @param reason Why the playlist advances.
     * @return True if there is a track to play, false at the end of the list or for an empty list.
     */
    public boolean advance(AdvanceReason reason) {
        lastAdvanceReason = reason;

        if (items.isEmpty()) {
            return false;
        }

        // Only a completed track repeats under ONE_TRACK. A manual next moves on, and with no
        // valid current track the move goes on below.
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }

        List<Integer> order = order();
        // A current index missing from the order, such as -1, gives indexOf -1 and so next 0. For
        // example, order [2, 0, 1] with current 0 gives next 2 and current track 1.
        int next = order.indexOf(currentIndex) + 1;

        if (next >= order.size()) {
            // A completed last track under OFF ends the list: false, with currentIndex unchanged.
            if ((reason == AdvanceReason.COMPLETED) && (repeatMode != RepeatMode.ALL_TRACKS)) {
                return false;
            }

            next = 0;
        }

        currentIndex = order.get(next);
        return true;
    }

    /**
     * Moves to the previous track, in the shuffle order while shuffling, wrapping to the end of
     * the list; a manual move, so it always moves.
     *
     * @return True if there is a track to play, false for an empty list.
     */
    public boolean previous() {
        lastAdvanceReason = AdvanceReason.MANUAL;

        if (items.isEmpty()) {
            return false;
        }

        List<Integer> order = order();
        // For example, current -1, or the first track of the order, gives -2 or -1, which wraps to
        // the last entry.
        int previous = order.indexOf(currentIndex) - 1;

        if (previous < 0) {
            // With one track, previous from 0 wraps back to 0 and still returns true.
            previous = order.size() - 1;
        }

        currentIndex = order.get(previous);
        return true;
    }

    /**
     * Gets the play order: the shuffle order while shuffling (made anew when it does not fit the
     * list), otherwise the list order.
     *
     * @return The track indexes in play order.
     */
    private List<Integer> order() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Only the size is compared, so an order of the right length is kept as it is.
            if ((shuffleOrder == null) || (shuffleOrder.size() != items.size())) {
                shuffle();
            }

            return shuffleOrder;
        }

        // This is a new list on each call; changing it does not change the playlist.
        return listOrder();
    }

    /**
     * Gets the track indexes in list order.
     *
     * @return A new list of all track indexes.
     */
    private List<Integer> listOrder() {
        List<Integer> order = new ArrayList<>();

        for (int i = 0, n = items.size(); i < n; i++) {
            order.add(i);
        }

        return order;
    }

    /**
     * Builds a playlist from the four parallel track arrays and the fields the caller sets. A build
     * running on a worker thread can be stopped through cancel().
     */
    public static class PlaylistBuilder {

        /**
         * Where the tracks come from (RESOURCES), and the states of a build.
         */
        public enum BuilderSource { RESOURCES, PENDING, RUNNING, FINISHED, CANCELLED }

        public String id;
        public BuilderSource source;
        public PlaylistSource playlistSource;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerName;
        public int position;
        public int options;
        public int mode;
        public Bundle extras;
        /**
         * Volatile because cancel() may come from another thread than the one running addTracks or
         * build.
         */
        public volatile BuilderSource state = BuilderSource.PENDING;
        private String title;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * Creates a builder for an activity's playlist; the caller sets the id and other fields.
         *
         * @param context The activity (the builder needs nothing from it).
         */
        public PlaylistBuilder(Context context) {
        }

        /**
         * Creates a builder for a playlist with a known id and title.
         *
         * @param id    The playlist id.
         * @param title The playlist title.
         */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds tracks from four parallel arrays: entry i of each describes track i.
         *
         * @param files        The asset file names or URLs.
         * @param titles       The titles.
         * @param descriptions The descriptions.
         * @param types        The types: "asset", "remote" or "live".
         * @return This builder.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only a pending build becomes RUNNING; a cancelled one stays cancelled.
            if (state == BuilderSource.PENDING) {
                state = BuilderSource.RUNNING;
            }

            // titles, descriptions and types need at least files.length entries, or this throws
            // ArrayIndexOutOfBoundsException. A cancel stops the loop between tracks, and tracks
            // added before it stay.
            for (int i = 0; (i < files.length) && (!isCancelled()); i++) {
                AudioItem item = new AudioItem();
                item.uri = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.type = toType(types[i]);
                items.add(item);
            }

            return this;
        }

        /**
         * Builds the playlist.
         *
         * @return The playlist, or null when the build was cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }

            Playlist playlist = new Playlist();
            playlist.id = id;
            // Built playlists always have playlistId equal to id. audioFolder is not set and stays
            // null, so assets are opened from the top of the assets.
            playlist.playlistId = id;
            playlist.title = title;
            playlist.ownerName = ownerName;
            playlist.playlistSource = playlistSource;
            // A copy, so tracks the builder adds later do not reach the built playlist.
            playlist.items = new ArrayList<>(items);
            playlist.shuffleMode = (shuffleMode != null) ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = (repeatMode != null) ? repeatMode : RepeatMode.OFF;
            playlist.position = position;
            playlist.options = options;
            playlist.mode = mode;
            playlist.extras = extras;

            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }

            state = BuilderSource.FINISHED;
            return playlist;
        }

        /**
         * Stops the build: addTracks adds no more tracks and build returns null.
         */
        public void cancel() {
            state = BuilderSource.CANCELLED;
        }

        /**
         * Checks if the build was cancelled.
         *
         * @return True if cancelled.
         */
        public boolean isCancelled() {
            return state == BuilderSource.CANCELLED;
        }

        /**
         * Turns a type string of the track types array into an item type.
         *
         * @param type "asset", "remote" or "live".
         * @return The item type; ASSET for any other string.
         */
        private static AudioItem.Type toType(String type) {
            // A null or any unknown string gives ASSET.
            if ("live".equals(type)) {
                return AudioItem.Type.LIVE_STREAM;
            } else if ("remote".equals(type)) {
                return AudioItem.Type.REMOTE;
            }

            return AudioItem.Type.ASSET;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's files folder, with the
     * time of the save.
     */
    public static class PlaylistFile {

        public enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        public volatile State state = State.PENDING;
        /**
         * The time of the save, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        /**
         * Creates a file to load a playlist with.
         */
        public PlaylistFile() {
        }

        /**
         * Creates a file to save a playlist with.
         *
         * @param playlist The playlist to save.
         */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Loads a playlist and its save time. A cancel while loading leaves the state CANCELLED.
         *
         * @param context  The context whose files folder holds the file.
         * @param filename The file name.
         * @throws java.io.FileNotFoundException When the file does not exist.
         * @throws IOException                   When the file can't be read as a playlist.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancel set before load runs is overwritten here; only one set during the track
            // loop takes effect.
            state = State.RUNNING;

            try {
                FileInputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                try {
                    byte[] buffer = new byte[8192];
                    int count;

                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }

                // Read as UTF-8, as save writes it.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                loaded.id = getString(json, "id");
                loaded.playlistId = getString(json, "playlistId");
                loaded.title = getString(json, "title");
                loaded.ownerName = getString(json, "ownerName");
                loaded.audioFolder = getString(json, "audioFolder");
                loaded.playlistSource = json.isNull("playlistSource") ? null : PlaylistSource.valueOf(json.getString("playlistSource"));
                // valueOf throws IllegalArgumentException for an unknown name, and a missing
                // required key throws JSONException. Both end below as FAILED with an IOException.
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.lastAdvanceReason = json.isNull("lastAdvanceReason") ? null : AdvanceReason.valueOf(json.getString("lastAdvanceReason"));
                loaded.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
                loaded.currentIndex = json.getInt("currentIndex");
                loaded.position = json.getInt("position");
                loaded.options = json.getInt("options");
                loaded.mode = json.getInt("mode");

                // Optional, because save writes shuffleOrder only when it is set.
                if (!json.isNull("shuffleOrder")) {
                    JSONArray order = json.getJSONArray("shuffleOrder");
                    loaded.shuffleOrder = new ArrayList<>();

                    for (int i = 0, n = order.length(); i < n; i++) {
                        loaded.shuffleOrder.add(order.getInt(i));
                    }
                }

                JSONArray items = json.getJSONArray("items");

                // loaded.items starts empty from the field's initializer; a cancel stops between
                // tracks.
                for (int i = 0, n = items.length(); (i < n) && (!isCancelled()); i++) {
                    JSONObject itemJson = items.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.uri = getString(itemJson, "uri");
                    item.title = getString(itemJson, "title");
                    item.description = getString(itemJson, "description");
                    item.artist = getString(itemJson, "artist");
                    item.album = getString(itemJson, "album");
                    item.year = getString(itemJson, "year");
                    item.type = AudioItem.Type.valueOf(itemJson.getString("type"));
                    loaded.items.add(item);
                }

                if (isCancelled()) {
                    // A cancelled load throws nothing and leaves playlist and timestamp as they
                    // were; state stays CANCELLED.
                    return;
                }

                // Read after the tracks, so a load cancelled or failing earlier keeps the previous
                // timestamp.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                state = State.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * Saves the playlist with the current time as its save time.
         *
         * @param context  The context whose files folder gets the file.
         * @param filename The file name.
         * @throws IOException When the file can't be written.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;

            try {
                // Set before writing, so a save that fails still carries the new time.
                timestamp = System.currentTimeMillis();

                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("playlistId", playlist.playlistId);
                json.put("title", playlist.title);
                json.put("ownerName", playlist.ownerName);
                json.put("audioFolder", playlist.audioFolder);
                // JSONObject.put removes the key for a null value, so null fields are absent from
                // the file. getString and isNull read a missing key as null.
                json.put("playlistSource", (playlist.playlistSource != null) ? playlist.playlistSource.name() : null);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("lastAdvanceReason", (playlist.lastAdvanceReason != null) ? playlist.lastAdvanceReason.name() : null);
                json.put("playerState", playlist.playerState.name());
                json.put("currentIndex", playlist.currentIndex);
                json.put("position", playlist.position);
                json.put("options", playlist.options);
                json.put("mode", playlist.mode);

                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }

                JSONArray items = new JSONArray();

                for (AudioItem item : playlist.items) {
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("uri", item.uri);
                    itemJson.put("title", item.title);
                    itemJson.put("description", item.description);
                    itemJson.put("artist", item.artist);
                    itemJson.put("album", item.album);
                    itemJson.put("year", item.year);
                    itemJson.put("type", item.type.name());
                    items.put(itemJson);
                }

                json.put("items", items);

                // MODE_PRIVATE replaces any file of that name.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);

                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }

                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Can't write the playlist: " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * Checks if the load was cancelled.
         *
         * @return True if cancelled.
         */
        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Gets a string that may be missing.
         *
         * @param json The object.
         * @param name The key.
         * @return The string, or null when missing.
         */
        private static String getString(JSONObject json, String name) throws JSONException {
            // isNull is true both for a missing key and for a JSON null.
            return json.isNull(name) ? null : json.getString(name);
        }
    }
}
