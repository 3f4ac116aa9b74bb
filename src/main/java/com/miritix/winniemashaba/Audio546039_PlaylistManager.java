/*
 * Loads, expands and saves one Playlist on the IntentService worker thread, and reports each step
 * both as a status persisted in SharedPreferences and as local broadcasts. onHandleIntent
 * dispatches on the action: load reads a saved file and checks its age, expand rebuilds the shared
 * playlist's tracks from string-array resources, and save writes the shared playlist to a file.
 * The result is kept in a static field that outlives each service instance and is read through
 * getCurrentPlaylist. A cancel request is caught in onStartCommand on the main thread, which sets
 * a flag and cancels the file or builder in progress; the worker checks for this after each stage.
 * Static helpers read the persisted status so other components can ask whether work is under way.
 */
package com.miritix.winniemashaba;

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
 * Using a Service to load, expand and save Playlists allows those time-consuming operations to
 * be done on a background thread.  All the details of constructing and manipulating
 * Playlists are encapsulated by this Service.
 */
public class Audio546039_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built from PREF_FILE_NAME, which is also the preferences file
     * that holds the status, so every action and broadcast string starts with the prefix that
     * getActionPrefix returns; the extra keys use the separate EXTRA_PREFIX.
     */
    private static final
    String PREF_FILE_NAME = "com.miritix.winniemashaba.Audio546039.PlaylistManager",
            EXTRA_PREFIX = "com.miritix.winniemashaba.PlaylistManager.extra",
            ACTION_LOAD = PREF_FILE_NAME + ".action.LOAD",
            ACTION_EXPAND = PREF_FILE_NAME + ".action.EXPAND",
            ACTION_CANCEL = PREF_FILE_NAME + ".action.CANCEL",
            ACTION_SAVE = PREF_FILE_NAME + ".action.SAVE",
            EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME",
            EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS",
            EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING",
            EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID",
            EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
                    + ".DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID",
            EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID",
            EXTRA_STATUS = EXTRA_PREFIX + ".STATUS",
            BROADCAST_PLAYLIST_LOADED = PREF_FILE_NAME
                    + ".broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED =
                    PREF_FILE_NAME + ".broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = PREF_FILE_NAME
                    + ".broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = PREF_FILE_NAME + ".broadcast.PLAYLIST_SAVED",
            BROADCAST_ERROR = PREF_FILE_NAME + ".broadcast.ERROR",
            PREF_STATUS = "STATUS";
    // Playlist shared with the rest of the application
    private static Playlist sharedPlaylist = null;

    // local broadcaster
    private LocalBroadcastManager localBroadcastManager;

    // Used to load and expand the Playlist
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * These fields are written by the worker thread in onHandleIntent and read on the main thread
     * by onStartCommand and onDestroy to cancel work, which is why they are volatile.
     */
    private volatile Playlist.Builder builder;

    // Current status of this Service, and whether it was cancelled
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This flag is set only by a CANCEL intent in onStartCommand and is never cleared, so once it
     * is set every later load or expand handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio546039_PlaylistManager() {
        // The name passed to IntentService is used for its worker thread.
        super(Audio546039_PlaylistManager.class.getSimpleName());
    }

    /**
     * Helper to create an Intent to load the Playlist.
     *
     * @param context      The context to use
     * @param filename     The name of the file to load (not including the file path)
     * @return An `Intent` that can be launched to actually perform the loading of the Playlist
     *
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {

        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio546039_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent would fall back to a default of one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the Playlist from the playlist file if it is not too old.
     *
     * @param filename     The name of the file to load
     * @param maxAgeMillis Maximum age of the saved Playlist; 0 or less accepts any age
     * @return The loaded Playlist, or null
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {

        // Returns null when the file is stale, missing or unreadable, or when opening it was
        // cancelled or failed without throwing; the status set on each path tells these cases
        // apart.
        Playlist playlist = null;
        // The file is kept in the field rather than a local so that onStartCommand and onDestroy
        // can mark an open in progress as cancelled.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                final long now = System.currentTimeMillis();
                // Try and load the previously saved Playlist
                playlistFile.open(this, filename);
                // When open was cancelled or failed quietly, no status is set here, so the status
                // stays at LOADING, as onHandleIntent set it.
                if (!playlistFile.isCancelled()
                        && !playlistFile.hasFailed()) {
                    // Check to see if the timestamp was good
                    final long age = now - playlistFile.timestamp;
                    // For example, with timestamp 1,000, now 5,000 and maxAgeMillis 3,000, age is
                    // 4,000 and the playlist is stale. A negative age, meaning a timestamp later
                    // than now, also counts as stale whenever a max age is given.
                    if (maxAgeMillis > 0
                            && (age < 0 || age > maxAgeMillis)) {

                        // Saved Playlist is too old
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // loaded from the saved file
                    playlist = playlistFile.readPlaylist(this);
                    // AudioService is told here, before onHandleIntent checks for cancellation,
                    // while the shared playlist is only replaced after that check.
                    setStatus(PlaylistStatus.FRESH);

                    // Tell the AudioService about the loaded Playlist
                    AudioService.onPlaylistLoaded(playlist);
                }

            } catch (final FileNotFoundException fnfe) {
                // A missing file sets NOT_FOUND without a stack trace, and onHandleIntent then
                // reports it through PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Get the value of `status` from the shared preferences
     * @param context The context to use
     * @return The current shared status
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {

        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

        if (preferences != null
                && preferences.contains(PREF_STATUS)) {

            // The stored string is the enum name written by setStatus, so valueOf maps it back to
            // the same constant.
            storedStatus =  PlaylistStatus.valueOf(
                    preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return storedStatus;
    }

    public static String getActionPrefix() {
        // Every action and broadcast constant in this class begins with this string.
        return PREF_FILE_NAME + ".";
    }

    /**
     * Set the Playlist shared by this Service.
     * @param playlist The new Playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Because the field is static, the value outlives service instances and is what a later
        // EXPAND or SAVE intent works on.
        sharedPlaylist = playlist;
    }

    /**
     * Save the specified Playlist to the file with `filename`.
     *
     * @param playlist    The playlist to save
     * @param filename    The name of the file to be used to store it for later loading
     */
    private void savePlaylist(final Playlist playlist,
                               final String filename) {

        // A null playlist or a null or empty filename skips the write and falls through to the
        // ERROR_SAVING path below.
        if (playlist != null &&
                filename != null &&
                !"".equals(filename)) {

            // SAVING is stored before writing so that isSavingOrExpanding reports true during the
            // write, and so that onDestroy leaves the file alone.
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field means any later cancel acts on this write object, not on an
            // earlier load.
            playlistFile= new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(intent);
                    // Returning here keeps the error path below for invalid input or an
                    // IOException only.
                    return;
                } catch (final IOException iox) {
                    iox.printStackTrace();
                }
            }
        }
        // On this path the error broadcast carries ERROR_SAVING and the filename when it is not
        // null, but never a playlist id.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Save 'status' into the shared preferences for this application.
     * @param newStatus The new status to save
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // Store the status for later
        this.status = newStatus;
        // The status is also persisted so that the static helpers can read it through readStatus
        // without a reference to this instance.
        SharedPreferences preferences =
                getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor =
                    preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit writes synchronously on the calling thread, so the new status is stored
                // before any broadcast sent after it.
                editor.commit();
            }
        }
    }

    /**
     * Receivers learn the kind of failure only from EXTRA_STATUS, which is the last status set, so
     * every caller sets the status before calling this.
     */
    private void broadcastError(final String filename,
                                 final String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These helpers compare the persisted status, not the instance field, so any ContextWrapper in
     * the app can query them.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return
                readStatus(context)
                        == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // The broadcaster must exist before any intent is handled, because every result path sends
        // through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A file being written during a save is left to finish; only a load that is running or
        // pending is marked cancelled.
        if (status != PlaylistStatus.SAVING
            && playlistFile != null
            && (playlistFile.isRunning()
                || playlistFile.isPending())) {

            // Cancel the loading of the Playlist
            playlistFile.loadState
                    = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        // An expansion still running when the service is destroyed is cancelled through the
        // builder.
        if (builder != null
                && (builder.isRunning()
                    || builder.isPending())) {

            // Cancel the expansion of the Playlist
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        // IntentService calls this on a single worker thread, one intent at a time in arrival
        // order, so load, expand and save never overlap within one instance.
        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is stored first so that isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                // Load the Playlist
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
                // day; createLoadIntent always supplies 0 instead.
                final long maxAge
                        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000);
                if (filename == null
                   || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {

                    final Playlist playlist
                            = loadPlaylist(filename, maxAge);
                    // A cancel that arrives during loading discards even a successfully read
                    // playlist: the shared playlist is not replaced and an error is broadcast
                    // instead.
                    if (cancelled
                        || (playlistFile != null
                            && playlistFile.isCancelled())
                        || (builder != null
                            && builder.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, so receivers
                        // that call getCurrentPlaylist get the newly loaded one.
                        sharedPlaylist = playlist;
                        broadcastIntent.putExtra(
                                EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(
                                EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                    // A null playlist without cancellation leaves the status at STALE, NOT_FOUND,
                    // ERROR_LOADING or still LOADING, and receivers read it from EXTRA_STATUS.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Expand the Playlist before optionally saving it
                // Get the shared playlist
                final Playlist sharedPlaylist = getCurrentPlaylist();
                if (null == sharedPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = sharedPlaylist.id;
                // Each resource id defaults to 0 when its extra is absent, so callers supply all
                // four array ids.
                final int filesResId
                        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId
                        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId
                        = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId
                        = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String playlistFilename
                        = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the flag is true and the filename is not empty. A null
                // filename passes this check, but savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding
                        = (!"".equals(playlistFilename)
                        && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist playlist = null;
                // A cancel that arrived before expansion started ends the request here, before any
                // resources are read.
                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sharedPlaylist.id);
                    return;
                } else if (sharedPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The builder is stored in the field before tracks are added so that
                        // onStartCommand or onDestroy can cancel it during addTracks or build.
                        this.builder = new Playlist.Builder(sharedPlaylist.id,
                                sharedPlaylist.name);
                        if (builder != null) {
                            // Finally we have everything we need to create the playlist
                            final String[] files = resources.getStringArray(
                                    filesResId);
                            final String[] titles = resources.getStringArray(
                                    titlesResId);
                            final String[] descriptions = resources.getStringArray(
                                    descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(
                                    trackTypesResId);
                            // Copying these fields from the shared playlist lets the expanded
                            // playlist keep its descriptive data, while only the tracks are
                            // rebuilt.
                            builder.description = sharedPlaylist.description;
                            builder.artist = sharedPlaylist.artist;
                            builder.category = sharedPlaylist.category;
                            builder.genre = sharedPlaylist.genre;
                            builder.ownerClassName = sharedPlaylist.ownerClassName;
                            playlist = builder.addTracks(
                                    files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // This check comes after build, so a cancel during building discards the result
                // even when build returned a playlist.
                if (this.builder != null
                        && this.builder.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {

                    // The order is: EXPANDED status, AudioService, the shared field, then the
                    // broadcast. Receivers calling getCurrentPlaylist therefore see the expanded
                    // playlist, and an optional save afterwards moves the status on to SAVING and
                    // then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(
                            Intent.CATEGORY_DEFAULT);
                    Audio546039_PlaylistManager.sharedPlaylist = playlist;
                    broadcastIntent.putExtra(
                            EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    if (saveAfterExpanding) {
                        // Save the expanded playlist if requested
                        savePlaylist(playlist, playlistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // This saves whatever the static field holds at this moment; if it is null,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Save the shared playlist to the named file
                savePlaylist(
                        sharedPlaylist, intent.getStringExtra(
                                EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread as each intent arrives, before it is queued for the worker, so
     * CANCEL takes effect at once instead of waiting behind a running load or expand.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (playlistFile != null) {
                    playlistFile.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (this.builder != null) {
                    this.builder.cancel();
                }
                // stopSelf without a start id asks the system to stop the service, which leads to
                // onDestroy and its cancellation checks.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
