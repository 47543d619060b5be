/*
 * Tests PlaylistManager as a started service: it saves, loads and expands the current playlist,
 * cancels queued work, and reports a status for each failed case. Each request is a fresh service
 * started with an action intent built from PlaylistManager's prefix. Results arrive as broadcasts
 * and are read through the Broadcasts field, and the current playlist is a static value shared
 * between tests that tearDown clears. Playlist files are written to the app's private files, and
 * the saved status is read back with readStatus.
 */
package com.ralvevo.umer0104;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PREFIX = PlaylistManager.getPrefix();
    private static final String EXTRA = "com.example.player.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The watcher is a field, so a new one is created for every test instance before any service
     * starts, and it covers all broadcasts the tests await.
     */
    private final Broadcasts broadcasts = new Broadcasts(PREFIX + "broadcast.PLAYLIST_LOADED",
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
            PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");

    @After
    public void tearDown() {
        PlaylistManager.setCurrentPlaylist(null);
        Broadcasts.reset();
    }

    /**
     * Creates a fresh PlaylistManager and delivers the intent as start id 1. The controller is
     * returned so a test can send further intents to the same instance.
     */
    private static ServiceController<PlaylistManager> start(Intent intent) {
        return Robolectric.buildService(PlaylistManager.class, intent).create().startCommand(0, 1);
    }

    private static Intent action(String name) {
        return new Intent(PREFIX + "action." + name);
    }

    /**
     * Points an EXPAND request at the playlist resource arrays for files, titles, descriptions and
     * track types.
     */
    private static Intent expandIntent() {
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /**
     * Waits for the next ERROR broadcast and returns its status extra as a string.
     */
    private String errorStatus() throws InterruptedException {
        return broadcasts.await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS");
    }

    /**
     * Writes the text as UTF-8 to a private app file, where load requests look for playlist files.
     */
    private void writeFile(String filename, String text) throws Exception {
        final FileOutputStream out = app.openFileOutput(filename, 0);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void aSavedPlaylistLoadsBackAndIsHandedToTheAudioService() throws Exception {
        final Playlist playlist = new Playlist("id1", "Evening");
        playlist.attributes.put("genre", "jazz");
        playlist.tracks.add(new Playlist.Track("a.mp3", "A", "First", "audio"));
        // The playlist is set as current because SAVE writes the current playlist.
        PlaylistManager.setCurrentPlaylist(playlist);

        start(action("SAVE").putExtra(EXTRA + "FILENAME", "evening.json"));
        broadcasts.await(PREFIX + "broadcast.PLAYLIST_SAVED");
        // A successful save must record SAVED as the stored status.
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));
        // Clears the current playlist so that the following load can only take its data from the
        // saved file.
        PlaylistManager.setCurrentPlaylist(null);
        start(PlaylistManager.createLoadIntent(app, "evening.json"));

        final Intent loaded = broadcasts.await(PREFIX + "broadcast.PLAYLIST_LOADED");
        assertEquals("id1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        final Playlist current = PlaylistManager.getCurrentPlaylist();
        // The loaded playlist is expected to be the same instance that the audio service holds.
        assertSame(current, AudioService.playlist);
        assertEquals("Evening", current.name);
        assertEquals("jazz", current.attributes.getString("genre"));
        assertEquals("First", current.tracks.get(0).description);
        // After a load, the stored status becomes FRESH and neither loading nor expanding is
        // reported.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
        assertFalse(PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void expandTakesTheTracksFromTheArraysKeepsTheRestAndSavesWhenAsked() throws Exception {
        final Playlist playlist = new Playlist("id2", "Morning");
        playlist.metadata.put("year", "2020");
        playlist.tracks.add(new Playlist.Track("old.mp3", "Old", "", "audio"));
        PlaylistManager.setCurrentPlaylist(playlist);

        // One request both expands and saves. SAVE_AFTER_EXPANDING with a file name makes the
        // service write the expanded playlist, so both EXPANDED and SAVED are awaited.
        start(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "morning.json"));

        assertEquals("id2", broadcasts.await(PREFIX + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        broadcasts.await(PREFIX + "broadcast.PLAYLIST_SAVED");
        final Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals("Morning", expanded.name);
        // The metadata object is kept by identity, while the tracks grow to two, and the second
        // track comes from the resource arrays.
        assertSame(playlist.metadata, expanded.metadata);
        assertEquals(2, expanded.tracks.size());
        assertEquals("track_2.mp3", expanded.tracks.get(1).file);
        assertEquals("Track 2", expanded.tracks.get(1).title);
        assertEquals("The second track", expanded.tracks.get(1).description);
        assertTrue(app.getFileStreamPath("morning.json").exists());
        // The audio service still holds the playlist instance that was set before the expansion.
        assertSame(playlist, AudioService.playlist);
    }

    @Test
    public void cancelStopsALoadAndAnExpansion() throws Exception {
        writeFile("cancelled.json", "{\"timestamp\":1,\"id\":\"id3\"}");
        PlaylistManager.setCurrentPlaylist(new Playlist("id4", "Night"));
        // CANCEL is delivered first on a controller that is kept, so the later load and expand
        // reach the same service instance with start ids 2 and 3.
        final ServiceController<PlaylistManager> controller = start(action("CANCEL"));

        controller.withIntent(PlaylistManager.createLoadIntent(app, "cancelled.json")).startCommand(0, 2);
        // Each cancelled request is reported as an ERROR whose status names the cancelled step.
        assertEquals("CANCELLED_LOADING", errorStatus());
        controller.withIntent(expandIntent()).startCommand(0, 3);
        assertEquals("CANCELLED_EXPANDING", errorStatus());
        // The current playlist is unchanged, so the cancelled load did not replace it with the
        // file's playlist.
        assertEquals("id4", PlaylistManager.getCurrentPlaylist().id);
    }

    @Test
    public void aLoadReportsMissingStaleAndUnreadableFilesAndAnEmptyName() throws Exception {
        writeFile("stale.json", "{\"timestamp\":1}");
        writeFile("broken.json", "not json");

        // Three files: one that is missing, one that is judged stale, and one that is not JSON.
        // Each is reported through PLAYLIST_NOT_LOADED with its own status.
        start(PlaylistManager.createLoadIntent(app, "missing.json"));
        assertEquals("NOT_FOUND", broadcasts.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // A plain LOAD action with a FILENAME extra is handled in the same way as
        // createLoadIntent.
        start(action("LOAD").putExtra(EXTRA + "FILENAME", "stale.json"));
        assertEquals("STALE", broadcasts.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        start(PlaylistManager.createLoadIntent(app, "broken.json"));
        assertEquals("ERROR_LOADING", broadcasts.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // An empty file name is reported through the ERROR broadcast, not through
        // PLAYLIST_NOT_LOADED.
        start(PlaylistManager.createLoadIntent(app, ""));
        assertEquals("ERROR_LOADING", errorStatus());
    }

    @Test
    public void expandWithoutAPlaylistAndSaveWithoutAFilenameFail() throws Exception {
        // Expanding with no current playlist fails with ERROR_EXPANDING. Saving a current playlist
        // without a FILENAME extra fails with ERROR_SAVING.
        start(expandIntent());
        assertEquals("ERROR_EXPANDING", errorStatus());
        PlaylistManager.setCurrentPlaylist(new Playlist("id5", "Noon"));
        start(action("SAVE"));
        assertEquals("ERROR_SAVING", errorStatus());
    }
}
