/*
 * Holds one playlist in memory: an id, a name, four JSON groups and an ordered track list.
 * PlaylistFile moves it to and from a timestamped JSON object in an app-private file. Setting
 * PlaylistFile's state to CANCELLED from another thread stops a read in progress. PlaylistExpander
 * builds a new playlist from parallel string arrays and stops the same way when cancelled; build
 * then attaches the groups.
 */
package com.ralvevo.umer0104;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, four groups of named values and its tracks. PlaylistFile reads and
 * writes it as JSON in the app's private files; PlaylistExpander builds it from string arrays.
 */
public class Playlist {

    /**
     * Immutable; each field may be "" when read from a file that lacks it.
     */
    public static class Track {
        final String file;
        final String title;
        final String description;
        final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    String id;
    String name;
    /**
     * The groups are shared references: the file constructor and build assign the objects
     * themselves, and write puts the same objects into its JSON.
     */
    JSONObject attributes = new JSONObject();
    JSONObject metadata = new JSONObject();
    JSONObject properties = new JSONObject();
    JSONObject extras = new JSONObject();
    /**
     * The list is final, so loading and expansion only ever add to it.
     */
    final List<Track> tracks = new ArrayList<Track>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The playlist that file has read. Missing values are left empty.
     */
    Playlist(PlaylistFile file, Context context) {
        // optString and group give "" or an empty object for missing or wrongly typed values, so a
        // file holding only a timestamp gives an empty playlist.
        this(file.content.optString("id"), file.content.optString("name"));
        attributes = group(file.content, "attributes");
        metadata = group(file.content, "metadata");
        properties = group(file.content, "properties");
        extras = group(file.content, "extras");
        final JSONArray array = file.content.optJSONArray("tracks");
        // A missing or non-array tracks value gives no tracks. Entries that are not objects are
        // skipped, so the track count can be lower than the array length.
        for (int i = 0; (array != null) && (i < array.length()); i++) {
            final JSONObject track = array.optJSONObject(i);
            if (track != null) {
                tracks.add(new Track(track.optString("file"), track.optString("title"),
                        track.optString("description"), track.optString("trackType")));
            }
        }
    }

    private static JSONObject group(JSONObject content, String name) {
        final JSONObject group = content.optJSONObject(name);
        return (group != null) ? group : new JSONObject();
    }

    public static class PlaylistFile {

        public enum LoadState {
            PENDING,
            RUNNING,
            CANCELLED,
            FAILED,
            FINISHED
        }

        /**
         * volatile so that a cancel set on another thread is seen by the read loop.
         */
        volatile LoadState state = LoadState.PENDING;
        // When the file was written, as stored in it
        long timestamp;
        /**
         * playlist is set only by the second constructor and is what write saves; content is set
         * only by a read that parsed.
         */
        private Playlist playlist;
        private JSONObject content;

        public PlaylistFile() {
        }

        /**
         * Use this constructor before write, because write dereferences playlist.
         */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reading stops, with nothing read, once the state is CANCELLED. A file that isn't a
         * playlist leaves the state FAILED.
         */
        void read(Context context, String filename) throws IOException {
            // A read that starts after a cancel returns at once, with state CANCELLED and nothing
            // read.
            if (isCancelled()) return;
            state = LoadState.RUNNING;
            // openFileInput throws FileNotFoundException for a missing file, leaving the state
            // RUNNING.
            final BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            final StringBuilder text = new StringBuilder();
            try {
                String line;
                // The cancel is polled between lines, so a long line is read in full first.
                while (!isCancelled() && ((line = reader.readLine()) != null)) {
                    text.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
            // A cancel during reading leaves content and timestamp as they were.
            if (isCancelled()) return;
            try {
                content = new JSONObject(text.toString());
                // A timestamp that is missing or not a number fails the read just like bad JSON.
                timestamp = content.getLong("timestamp");
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            state = LoadState.FINISHED;
        }

        void write(Context context, String filename) throws IOException {
            // timestamp is set before the JSON is built, so this object and the file hold the same
            // value.
            timestamp = System.currentTimeMillis();
            final JSONObject json = new JSONObject();
            final JSONArray tracks = new JSONArray();
            try {
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("trackType", track.trackType));
                }
                json.put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("attributes", playlist.attributes)
                        .put("metadata", playlist.metadata)
                        .put("properties", playlist.properties)
                        .put("extras", playlist.extras)
                        .put("tracks", tracks);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of that name. write never checks state, so a
            // cancel cannot stop it.
            final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
    }

    /**
     * Builds a playlist of the given id and name whose tracks come from four parallel arrays.
     */
    public static class PlaylistExpander {

        public enum ExpandState {
            PENDING,
            RUNNING,
            CANCELLED,
            FINISHED
        }

        /**
         * volatile for the same reason as PlaylistFile.state.
         */
        volatile ExpandState state = ExpandState.PENDING;
        JSONObject attributes = new JSONObject();
        JSONObject metadata = new JSONObject();
        JSONObject properties = new JSONObject();
        JSONObject extras = new JSONObject();
        /**
         * Starts with no tracks; the tracks of any playlist the id and name came from are not
         * copied.
         */
        private final Playlist playlist;

        PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * One track for each file; a title, description or track type that is missing is "".
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Called after a cancel, expand adds nothing and returns this, so build still runs.
            if (isCancelled()) return this;
            state = ExpandState.RUNNING;
            // The files array sets the track count: 3 files and 2 titles give a third track titled
            // "".
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], item(titles, i), item(descriptions, i), item(trackTypes, i)));
            }
            // A cancel during the loop keeps the tracks added so far and leaves the state
            // CANCELLED.
            if (!isCancelled()) {
                state = ExpandState.FINISHED;
            }
            return this;
        }

        private static String item(String[] array, int i) {
            return (i < array.length) ? array[i] : "";
        }

        /**
         * The groups are assigned here, so values set on the expander before build win. Calling
         * build again returns the same object.
         */
        Playlist build() {
            playlist.attributes = attributes;
            playlist.metadata = metadata;
            playlist.properties = properties;
            playlist.extras = extras;
            return playlist;
        }
    }
}
