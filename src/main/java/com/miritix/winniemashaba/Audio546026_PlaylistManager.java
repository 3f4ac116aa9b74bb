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
 * An intent service that loads, expands and saves playlists one request at a time and notifies the local broadcast
 * manager when appropriate.
 */
public class Audio546026_PlaylistManager extends IntentService {
    /** The prefix of the actions and broadcasts. */
    private static final String ACTION_PREFIX = "com.miritix.winniemashaba.Audio546026.PlaylistManager."; //$NON-NLS-1$
    /** The prefix of the extras. */
    private static final String EXTRA_PREFIX = "com.miritix.winniemashaba.PlaylistManager.extra."; //$NON-NLS-1$
    /** The name of the shared preferences holding the status. */
    private static final String PREFERENCES_NAME = "com.miritix.winniemashaba.Audio546026.PlaylistManager"; //$NON-NLS-1$
    /** The shared preferences key of the status. */
    private static final String PREFERENCE_STATUS = "STATUS"; //$NON-NLS-1$

    // Actions
    /** Load a playlist. */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; //$NON-NLS-1$
    /** Save the current playlist. */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; //$NON-NLS-1$
    /** Expand the current playlist. */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; //$NON-NLS-1$
    /** Cancel loading a playlist. */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; //$NON-NLS-1$

    // Local broadcasts
    /** Playlist loaded successfully local broadcast. */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
    /** Playlist not loaded local broadcast. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
    /** Playlist saved successfully local broadcast. */
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
    /** Playlist expanded successfully local broadcast. */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
    /** Error local broadcast. */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR"; //$NON-NLS-1$

    // Extras
    /** The status extra. */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; //$NON-NLS-1$
    /** The file name extra. */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME"; //$NON-NLS-1$
    /** The playlist ID extra. */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; //$NON-NLS-1$
    /** The file names resource ID extra. */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID"; //$NON-NLS-1$
    /** The titles resource ID extra. */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"; //$NON-NLS-1$
    /** The descriptions resource ID extra. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
    /** The track types resource ID extra. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; //$NON-NLS-1$
    /** The save after expanding extra. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

    // Settings
    /** The max age in milliseconds extra. */
    protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; //$NON-NLS-1$

    // Private fields
    /** The current working playlist. */
    private static Playlist currentPlaylist;
    /** The broadcaster. */
    private LocalBroadcastManager broadcaster;
    /** The current status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** The flag indicating that operations should be cancelled. */
    private volatile boolean cancelled;
    /** The playlist loader. */
    private volatile Playlist.PlaylistFile playlistLoader;
    /** The playlist expander. */
    private volatile Playlist.Builder playlistExpander;

    /**
     * Constructs a new playlist manager intent service.
     */
    public Audio546026_PlaylistManager() {
        // This name is given to the single worker thread that handles the queued intents one at a
        // time.
        super("Audio546026_PlaylistManager"); //$NON-NLS-1$
    }

    /**
     * Creates an intent to load a playlist.
     *
     * @param context The context.
     * @param filename The playlist file name.
     * @return The load intent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent result =
                new Intent(Audio546026_PlaylistManager.ACTION_LOAD, null, context, Audio546026_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent would use its one-day default.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Gets the action prefix.
     *
     * @return The action prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Gets the current playlist.
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        // The field is static, so it outlives each service instance. It is read and written from
        // several threads without locking.
        return Audio546026_PlaylistManager.currentPlaylist;
    }

    /**
     * Sets the current playlist.
     *
     * @param toSet The playlist to set as the current playlist.
     */
    static void setCurrentPlaylist(final Playlist toSet) {
        Audio546026_PlaylistManager.currentPlaylist = toSet;
    }

    /**
     * Reads the status from the shared preferences.
     *
     * @param contextWrapper The context wrapper.
     * @return The status.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // A missing key yields UNKNOWN. valueOf throws IllegalArgumentException if the stored name
        // is no longer a PlaylistStatus constant.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREFERENCE_STATUS)) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCE_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Gets a value indicating whether a playlist is currently being expanded.
     *
     * @param contextWrapper The context wrapper.
     * @return The result.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets a value indicating whether a playlist is currently being loaded or expanded.
     *
     * @param contextWrapper The context wrapper.
     * @return The result.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets a value indicating whether a playlist is currently being saved or expanded.
     *
     * @param contextWrapper The context wrapper.
     * @return The result.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled on destroy. This is skipped while saving,
        // because playlistLoader then holds the writer.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null) {
            if (this.playlistLoader.isPending() || this.playlistLoader.isRunning()) {
                this.playlistLoader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Loads a playlist.
     *
     * @param filename The file name.
     * @param maxAgeMilliseconds The maximum age in milliseconds
     * @return the loaded playlist
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist result = null;
        this.playlistLoader = new Playlist.PlaylistFile();
        if (this.playlistLoader != null) {
            try {
                // The time is taken before opening the file, so the age is measured from the start
                // of the request.
                final long currentTime = System.currentTimeMillis();
                this.playlistLoader.open(this, filename);
                // If opening cancelled or failed, the result stays null and the status is left as
                // the caller set it.
                if (!(this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed())) {
                    // Example: with a one-day max age, a file two days old gives 172800000 ms,
                    // which is more than 86400000, so the status is STALE. A timestamp in the
                    // future gives a negative age and also counts as stale.
                    final long fileAge = currentTime - this.playlistLoader.timestamp;
                    // A max age of 0 or less accepts a file of any age.
                    if (maxAgeMilliseconds > 0 && (fileAge < 0 || fileAge > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = this.playlistLoader.readPlaylist(this);
                        // FRESH is set only after the read returns. The playlist is then
                        // registered with AudioService.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first to be
                // reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Saves a playlist.
     *
     * @param playlist The playlist to save
     * @param filename The file name
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty name, fails at once. The error broadcast then
        // carries no playlist ID.
        if (playlist == null || filename == null || "".equals(filename)) { //$NON-NLS-1$
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before the writer is created, so onDestroy will not mark it cancelled.
            setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistFile(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.write(this, filename);
                // SAVED and its broadcast come only after write returns without an exception.
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(broadcast);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the status and stores it in the shared preferences.
     *
     * @param status The status to set.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is set first so that broadcasts built right after see the new status. commit
        // writes synchronously, so readStatus elsewhere sees it at once.
        this.status = status;
        final SharedPreferences sharedPreferences =
                this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, this.status.name());
                editor.commit();
            }
        }
    }

    /**
     * Handles the specified intent.
     *
     * @param intent The intent.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) { // Load the playlist
                // LOADING is stored before the file name is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) { //$NON-NLS-1$
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading, so a playlist read successfully is
                    // still discarded if a cancel arrived meanwhile. cancelled is never cleared in
                    // this class.
                    if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled())
                            || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Broadcast
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist see the new one.
                        Audio546026_PlaylistManager.currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcaster.sendBroadcast(broadcast);
                    } else {
                        // Broadcast
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        this.broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) { // Expand the playlist
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlistToExpand = getCurrentPlaylist();
                // With no current playlist, the error broadcast has neither a file name nor a
                // playlist ID.
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistIdToExpand = playlistToExpand.id;
                    Playlist playlist = null;
                    // All four resource IDs must be supplied. 0 is not a valid resource, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this check, so savePlaylist later reports
                    // ERROR_SAVING for it.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) //$NON-NLS-1$
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.playlistExpander =
                                    new Playlist.Builder(playlistToExpand.id, playlistToExpand.name);
                            if (this.playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // These fields are copied by hand because the Builder constructor
                                // takes only the ID and name.
                                this.playlistExpander.description = playlistToExpand.description;
                                this.playlistExpander.artist = playlistToExpand.artist;
                                this.playlistExpander.category = playlistToExpand.category;
                                this.playlistExpander.genre = playlistToExpand.genre;
                                this.playlistExpander.ownerClassName = playlistToExpand.ownerClassName;
                                playlist =
                                        this.playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }
                    // A cancel during building takes precedence over a playlist that was built.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIdToExpand);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService takes the expanded playlist before it replaces the original
                        // as current.
                        AudioService.onPlaylistExpanded(playlist);
                        // Broadcast
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio546026_PlaylistManager.currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcaster.sendBroadcast(broadcast);
                        // Saving runs after the EXPANDED broadcast, so the status then moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistIdToExpand);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) { // Save the current playlist
                // savePlaylist sets SAVING again itself. Setting it here marks the request as
                // started before the current playlist is read.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) { // Cancel loading the
                                                       // playlist
                // Handled in onStartCommand
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread while the worker may be busy. This lets a cancel
        // act at once instead of waiting behind the running request.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) { // Cancel loading the playlist
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // Stopping makes IntentService quit its worker looper, so requests still queued
                // are not handled.
                this.stopSelf();
            }
        }
        // The cancel intent is still passed on and queued. If it is ever handled, onHandleIntent
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts an error.
     *
     * @param filename The file name.
     * @param playlistId The playlist ID.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always included. The file name and playlist ID are added only when they
        // are non-null.
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(broadcast);
    }
}
