package com.evretec.morsecode.sounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The tracks of a screen, the current track and how playback moves through them.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum Ordering { MANUAL }

    /**
     * What asks for the next track: the user, or the end of the track that was playing.
     */
    public enum Trigger { MANUAL, AUTO }

    /**
     * The assets folder that holds a soundboard's sounds. Both builders start with it, so an
     * expanded playlist finds its assets where the template's would be.
     */
    static final String DEFAULT_FOLDER = "sounds";

    public String id;
    public String title;
    public String description;
    public String category;
    public String artist;
    public String artwork;
    public String folder;
    public String label;
    public String metadata;
    public String ownerClassName;
    public Ordering ordering = Ordering.MANUAL;
    public Builder.Source source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<>();
    public AudioService.PlaybackState playbackState;

    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist that storage has loaded.
     */
    public Playlist(Storage storage, Context context) {
        JSONObject json = storage.json;
        id = json.optString("id", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        category = json.optString("category", null);
        artist = json.optString("artist", null);
        artwork = json.optString("artwork", null);
        folder = json.optString("folder", null);
        label = json.optString("label", null);
        metadata = json.optString("metadata", null);
        ownerClassName = json.optString("ownerClassName", null);
        ordering = Ordering.valueOf(json.optString("ordering", ordering.name()));
        source = json.has("source") ? Builder.Source.valueOf(json.optString("source")) : null;
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                    o.optString("description", null), AudioItem.Type.fromString(o.optString("type")));
            item.artist = o.optString("artist", null);
            item.album = o.optString("album", null);
            item.year = o.optString("year", null);
            items.add(item);
        }
        setCurrentIndex(json.optInt("currentIndex", -1));
    }

    /**
     * Playlists are expanded through the playlist manager, and kept in a file, when the app's
     * playlist_expandable setting says so; otherwise a screen builds its playlist itself.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Playlist keeps no static state that needs setting up, so there is nothing to do here.
     */
    public static void ensureInitialized() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves no current track.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index >= 0 && index == currentIndex;
    }

    /**
     * The same playlist, possibly in another instance or another version of its tracks.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && ObjectUtils.equals(id, other.id);
    }

    /**
     * The key of a track in the audio cache, its URI; null for an index outside the list.
     */
    public String getCacheKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves to the next track and returns its index, or -1 when playback is to stop. At the end of
     * a track (AUTO) OFF stops, ONE_TRACK stays on the track and ALL_TRACKS goes on. Past the last
     * track only ALL_TRACKS wraps to the first.
     */
    public int next(Trigger trigger) {
        int index;
        if (trigger == Trigger.AUTO && repeatMode == RepeatMode.OFF) {
            index = -1;
        } else if (trigger == Trigger.AUTO && repeatMode == RepeatMode.ONE_TRACK) {
            index = currentIndex;
        } else if (currentIndex + 1 < items.size()) {
            index = currentIndex + 1;
        } else {
            index = repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty() ? 0 : -1;
        }
        if (index != -1) {
            currentIndex = index;
        }
        return index;
    }

    /**
     * Moves to the previous track and returns its index. Before the first track only ALL_TRACKS
     * wraps to the last; otherwise the first stays current.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        int index = currentIndex - 1;
        if (index < 0) {
            index = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = index;
        return index;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id).put("title", title).put("description", description).put("category", category)
                .put("artist", artist).put("artwork", artwork).put("folder", folder).put("label", label)
                .put("metadata", metadata).put("ownerClassName", ownerClassName)
                .put("ordering", ordering.name()).put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name()).put("currentIndex", currentIndex);
        if (source != null) {
            json.put("source", source.name());
        }
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("type", item.type.name())
                    .put("artist", item.artist).put("album", item.album).put("year", item.year));
        }
        return json.put("items", array);
    }

    /**
     * Makes a playlist from the track arrays of a screen. It may be cancelled from another thread
     * while it builds.
     */
    public static class Builder {

        public enum Source { ARRAYS, STORAGE }

        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        public volatile State state = State.PENDING;

        public String id;
        public String title;
        public String description;
        public String category;
        public String artist;
        public String artwork;
        public String folder = DEFAULT_FOLDER;
        public String ownerClassName;
        public Source source;
        public Ordering ordering = Ordering.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        /**
         * A builder whose playlist is titled with the app's name.
         */
        public Builder(Context context) {
            this(null, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        }

        public Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The arrays run in parallel: track i is files[i], with titles[i], descriptions[i] and
         * types[i] where those arrays reach that far.
         */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * Returns null when the builder was cancelled before or while building.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = State.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            playlist.artist = artist;
            playlist.artwork = artwork;
            playlist.folder = folder;
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            playlist.ordering = ordering;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            for (int i = 0; files != null && i < files.length; i++) {
                if (isCancelled()) {
                    return null;
                }
                playlist.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.Type.fromString(at(types, i))));
            }
            if (isCancelled()) {
                return null;
            }
            state = State.DONE;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private static String at(String[] array, int i) {
            return array != null && i < array.length ? array[i] : null;
        }
    }

    /**
     * Saves a playlist to a private file as JSON with the time it was saved, and loads it back.
     */
    public static class Storage {

        public enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        public volatile State state = State.PENDING;
        /**
         * When the loaded copy was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        private JSONObject json;

        /**
         * Storage to load a playlist with.
         */
        public Storage() {
        }

        /**
         * Storage to save a playlist with.
         */
        public Storage(Playlist playlist) {
            try {
                json = playlist.toJson();
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when no copy is saved. A copy that is not a saved playlist
         * leaves the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject root = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                timestamp = root.getLong("timestamp");
                json = root.getJSONObject("playlist");
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            if (json == null) {
                throw new IOException("No playlist to save");
            }
            state = State.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                out.write(new JSONObject().put("timestamp", timestamp).put("playlist", json).toString()
                        .getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            state = State.DONE;
        }
    }
}
