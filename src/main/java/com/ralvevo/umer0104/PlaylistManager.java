/*
 * Runs playlist requests one at a time on the IntentService worker thread. LOAD reads a playlist
 * file and may reject it as stale. EXPAND builds a new playlist from string-array resources and
 * may then save it, and SAVE writes the current playlist. Each result is kept in the static
 * currentPlaylist, passed to AudioService and reported by local broadcasts. Every status change is
 * also committed to shared preferences so the static helpers can report progress without an
 * instance. CANCEL is caught in onStartCommand on the main thread, where it flags the running
 * PlaylistFile or PlaylistExpander, which poll their own state.
 */
package com.ralvevo.umer0104;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlist files.
 */
public class PlaylistManager extends IntentService {

    /**
     * The status is kept in these preferences so the static helpers can read it without a running
     * service instance.
     */
    private static final String PREFS_NAME = "com.example.player.Audioplayer_1596339486_90a8583b1a.PlaylistManager";
    /**
     * The one preference key: setStatus writes it and readStatus reads it.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Request actions, each handled by one branch of onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.example.player.Audioplayer_1596339486_90a8583b1a.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.player.Audioplayer_1596339486_90a8583b1a.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.player.Audioplayer_1596339486_90a8583b1a.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.player.Audioplayer_1596339486_90a8583b1a.PlaylistManager.action.CANCEL";

    /**
     * Result actions, all sent with CATEGORY_DEFAULT through LocalBroadcastManager, so only
     * receivers in this app get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.example.player.Audioplayer_1596339486_90a8583b1a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.example.player.Audioplayer_1596339486_90a8583b1a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.example.player.Audioplayer_1596339486_90a8583b1a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.example.player.Audioplayer_1596339486_90a8583b1a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.example.player.Audioplayer_1596339486_90a8583b1a.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.example.player.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.example.player.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.player.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.example.player.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.player.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 ms; used as the maximum age when a load intent carries no age extra.
     */
    private static final long MILLISEC_PER_DAY = 86400000L;

    /**
     * broadcastError and the not-loaded broadcast send this value, so it must be set before they
     * are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Playlist file currently being read or written
    private volatile Playlist.PlaylistFile playlistFile;

    // volatile: write (in one thread) always becomes visible to all other
    // threads
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent;
     * volatile keeps the write visible across the two.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the loaded or expanded playlist outlives a single service instance. EXPAND and
     * SAVE work on it.
     */
    static private Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    /**
     * Builds an explicit intent for this service but does not start it; the caller passes it to
     * startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        // A maximum age of zero means the playlist is never considered stale.
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the current status from the preferences
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Missing preferences or a missing key give UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            // In this code only putStatus writes the key, always with a PlaylistStatus name.
            if (settings.contains(PREF_STATUS))
                status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read whatever setStatus last committed, from any instance. Once a load ends,
     * the stored status is FRESH, STALE or an error, so isLoadingOrExpanding becomes false.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * The prefix of the action names, so callers can build or match actions; the extra names use a
     * different prefix.
     */
    static public String getPrefix() {
        return "com.example.player.Audioplayer_1596339486_90a8583b1a.PlaylistManager." ;
    }

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Sets the playlist that the next EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Reads the given playlist file. Returns null if reading was cancelled or
    // failed, or if the file is older than maxAgeMillis (when positive).
    private Playlist loadPlaylist(String targetFilename, long maxAgeMillis) {
        Playlist playlist = null ;
        // The file object is kept in a field so that onDestroy and onStartCommand can cancel the
        // read it runs.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // t0 is taken before reading, so the time the read takes does not count toward the
                // age.
                long t0 = System.currentTimeMillis();

                // A missing file leads to NOT_FOUND below; bad JSON or a missing timestamp leads
                // to ERROR_LOADING.
                playlistFile.read(this, targetFilename); // read from file


                // After a cancel the status stays LOADING, and onHandleIntent then reports
                // CANCELLED_LOADING.
                if (playlistFile.isCancelled() || (playlistFile.state == Playlist.PlaylistFile.LoadState.FAILED)) {
                    // Reading was cancelled or failed; no playlist is created.
                } else {
                    // The age is measured from when reading began. Example: with a maximum of
                    // 86400000 ms, a file stamped 25 h earlier gives 90000000 and is stale. A
                    // timestamp in the future gives a negative age, which also counts as stale.
                    long tAge = t0 - playlistFile.timestamp;
                    if ((maxAgeMillis > 0) && ((tAge < 0) || (tAge > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // A playlist is built only for a file within the age limit, so a stale
                        // file returns null with status STALE.
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before currentPlaylist is replaced and before
                        // PLAYLIST_LOADED is broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails before any file is touched. The
        // error broadcast carries the filename only when it is non-null.
        if ((playlist == null) || (filename == null) || ("").equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Set only after SAVING is stored, which is what lets onDestroy recognise a save and
            // leave it running.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.write(this, filename);

                    // SAVED is set only after write returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    // Sets the current status and stores it in the preferences.
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set before the commit, so the broadcasts that follow send the same status
        // that is stored.
        status = newStatus;
        putStatus(PREF_STATUS, newStatus);
    }

    /**
     * Carries only the filename, not the saved playlist's id.
     */
    private void broadcastSaved(String targetFilename) {
        Intent intent = new Intent();
        intent.setAction(PlaylistManager.ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, targetFilename);
        broadcaster.sendBroadcast(intent);
    }

    // Stores the status under the given key in the preferences.
    private void putStatus(String key, PlaylistStatus status) {
        // commit() writes synchronously, so the status is stored before any broadcast that
        // follows, and a receiver calling readStatus sees it.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // Commit the edits!
                editor.commit();
            }
        }
    }


    /**
     * A null argument leaves its extra out: EXPAND errors send no filename, and LOAD and SAVE
     * errors send no playlist id.
     */
    private void broadcastError(String targetFilename, String targetPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(PlaylistManager.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (targetFilename != null) intent.putExtra(EXTRA_FILENAME, targetFilename);
        if (targetPlaylistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, targetPlaylistId);
        broadcaster.sendBroadcast(intent);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must exist before onHandleIntent runs, because every branch sends a
        // broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    /**
     * The SAVING check relies on savePlaylist storing SAVING before it creates its PlaylistFile.
     */
    @Override
    public void onDestroy()
    {
        // Cancel unfinished reading (but not saving) and unfinished expanding.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
                && ((playlistFile.state ==
                Playlist.PlaylistFile.LoadState.PENDING) ||
                (playlistFile.state ==
                        Playlist.PlaylistFile.LoadState.RUNNING)))
            playlistFile.state =
                    Playlist.PlaylistFile.LoadState.CANCELLED;
        // Both cancellations are flagged before super.onDestroy() stops the worker thread. A
        // running read or expansion is not interrupted here; it only sees the changed state.
        if ((expander != null) && ((expander.state ==
                Playlist.PlaylistExpander.ExpandState.PENDING) ||
                (expander.state ==
                        Playlist.PlaylistExpander.ExpandState.RUNNING)))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent has no action, so nothing is done and no broadcast is sent.
        if (intent == null) return;
        // A null action, or one matching no branch, does nothing and sends nothing.
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so readStatus reports loading
            // while the file is read.
            setStatus(PlaylistStatus.LOADING);

            String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
            // createLoadIntent always puts 0, so only intents built elsewhere get the one-day
            // default.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISEC_PER_DAY);
            // An empty or missing filename fails without touching any file; a null filename is
            // left out of the error broadcast.
            if ((targetFilename == null) || ("").equals(targetFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(targetFilename, null);
            } else {
                // loadPlaylist stores its own status and replaces playlistFile before it returns.
                Playlist playlist = loadPlaylist(targetFilename, maxAge);
                // Cancellation is checked first. A playlist read before the cancel arrived is
                // discarded, and currentPlaylist keeps its old value.
                if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(targetFilename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent newIntent = new Intent();
                        newIntent.setAction(PlaylistManager.ACTION_PLAYLIST_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so a receiver calling
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        newIntent.putExtra(EXTRA_FILENAME, targetFilename);
                        // The id comes from the file and is "" when the file has none.
                        newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(newIntent);
                    }
                } else {
                    // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart. If
                    // reading failed without an exception, it is still LOADING here.
                    Intent newIntent = new Intent();
                    newIntent.setAction(PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra(EXTRA_STATUS, status.name());
                    newIntent.putExtra(EXTRA_FILENAME, targetFilename);
                    broadcaster.sendBroadcast(newIntent);
                }

            }
        } else if (ACTION_EXPAND.equals(action)) {

            // Stored before the resource arrays are read, so isExpanding is true for the whole
            // expansion.
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion needs an earlier successful load or expand. Otherwise the status becomes
            // ERROR_EXPANDING.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null)  {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                // Kept so that the cancel and error broadcasts below can name the source playlist.
                String playlistId = sourcePlaylist.id;
                // All four resource ids must be supplied. The default 0 is not a valid resource
                // id, and getStringArray then throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty check, so the flag alone decides. savePlaylist
                // then rejects the null with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // A cancel that arrived before this point skips the work entirely.
                if (cancelled) {
                    // From here the status is CANCELLED_EXPANDING, which the later check uses to
                    // avoid a second broadcast.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                } else {
                    if (sourcePlaylist != null) {
                        Resources currentResources = getResources();
                        if (currentResources != null) {
                            // Stored in the field before any work, so a cancel from onStartCommand
                            // or onDestroy reaches it.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {

                                // A NotFoundException thrown here leaves onHandleIntent with the
                                // status still EXPANDING and no broadcast sent.
                                String[] files = currentResources.getStringArray(filesResId);
                                String[] titles = currentResources.getStringArray(titlesResId);
                                String[] descriptions = currentResources.getStringArray(descriptionsResId);
                                String[] trackTypes = currentResources.getStringArray(trackTypesResId);

                                // These assign references, so the expander holds the same objects
                                // as the source playlist.
                                expander.attributes = sourcePlaylist.attributes;
                                expander.metadata = sourcePlaylist.metadata;
                                expander.properties = sourcePlaylist.properties;
                                expander.extras = sourcePlaylist.extras;
                                // The expanded playlist takes the source's id, name and groups,
                                // but its tracks come only from the arrays, not from the source's
                                // tracks.
                                expandedPlaylist = expander.expand(
                                        files, titles, descriptions, trackTypes
                                ).build();
                            }
                        }
                    }
                }
                // This also catches a cancel that arrived during expand, which left the expander's
                // state CANCELLED.
                if (cancelled || (expander != null && expander.isCancelled())) {
                    // A cancel seen before expanding has been reported above.
                    if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist, before currentPlaylist switches
                    // to the expanded one.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    if (expandedPlaylist != null) {
                        Intent newIntent = new Intent();
                        newIntent.setAction(PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, as in LOAD.
                        currentPlaylist = expandedPlaylist;
                        newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(newIntent);
                    }
                    // Saving runs after the EXPANDED broadcast, so the status moves on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) savePlaylist(
                            expandedPlaylist, filename
                    );
                } else {
                    // Reached only when nothing was built, for example when getResources returned
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again or replaces it with ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            // A null currentPlaylist, before any load or expand, ends in ERROR_SAVING inside
            // savePlaylist.
            Playlist playlist = currentPlaylist;
            String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, targetFilename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * This runs on the main thread while onHandleIntent may still be busy on the worker. A cancel
     * therefore takes effect at once instead of waiting in the queue. The cancel intent is still
     * passed on and reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Both the flag and the object states are set: the flag serves the checks in
                // onHandleIntent, while PlaylistFile.read and expand poll only their own state.
                cancelled = true;
                // A PlaylistFile created for saving is marked too, but write never checks its
                // state.
                if (playlistFile != null) playlistFile.state =
                        Playlist.PlaylistFile.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf ends the service, after which onDestroy sets the same cancel states
                // again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
