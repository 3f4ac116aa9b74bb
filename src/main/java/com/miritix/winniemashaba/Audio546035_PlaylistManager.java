/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast, while a cancel request takes effect at once from
 * onStartCommand. Each step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, and the static is...() helpers read the SharedPreferences copy from any
 * context. The static currentPlaylist links requests: a successful load or expand replaces it, and
 * expand and save work on whatever it holds, so they need an earlier successful load or a
 * setCurrentPlaylist call. The active PlaylistFile and Builder are kept in fields so cancellation
 * and onDestroy can stop them from the main thread.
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

public class Audio546035_PlaylistManager extends IntentService {
    private static final String PACKAGE = "com.miritix.winniemashaba";
    /**
     * Serves both as the SharedPreferences file name for the status and as the base of every
     * action and broadcast string below; the extras use a separate PACKAGE-based prefix.
     */
    private static final String STATUS_PREFERENCES_NAME = PACKAGE + ".Audio546035.PlaylistManager";
    private static final String EXPAND_INTENT = STATUS_PREFERENCES_NAME + ".action.EXPAND";
    private static final String LOAD_INTENT = STATUS_PREFERENCES_NAME + ".action.LOAD";
    private static final String CANCEL_INTENT = STATUS_PREFERENCES_NAME + ".action.CANCEL";
    private static final String SAVE_INTENT = STATUS_PREFERENCES_NAME + ".action.SAVE";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = STATUS_PREFERENCES_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_LOADED_BROADCAST = STATUS_PREFERENCES_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = STATUS_PREFERENCES_NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = STATUS_PREFERENCES_NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = STATUS_PREFERENCES_NAME + ".broadcast.ERROR";
    private static final String FILENAME_EXTRA = PACKAGE + ".PlaylistManager.extra.FILENAME";
    private static final String FILES_RES_ID_EXTRA = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String MAX_AGE_EXTRA = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String SAVE_PLAYLIST_EXTRA = PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS_PREFERENCE = "STATUS";
    private static final String PLAYLIST_ID_EXTRA = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS_EXTRA = PACKAGE + ".PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives a single service instance and is shared by every request handled in
     * the process.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; once CANCEL sets it, nothing clears it, so it affects every later
     * request handled by this instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; the static helpers read the persisted copy, not
     * this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These two hold the file and builder of the request in progress, so that cancellation and
     * onDestroy can reach them from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.Builder playlistExpander;
    private LocalBroadcastManager broadcastManager;

    public Audio546035_PlaylistManager() {
        super("Audio546035_PlaylistManager");
    }

    /**
     * Every action and broadcast string here begins with this prefix, so a receiver can match them
     * by prefix alone.
     */
    public static String getActionPrefix() {
        return STATUS_PREFERENCES_NAME + ".";
    }

    /**
     * These helpers read the persisted status rather than the field, so they need no service
     * instance; they reflect only the latest setStatus call, which may come from a request that
     * has already finished.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets the playlist that later expand and save requests work on.
     * @param playlist The active Playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the preference is absent; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREFERENCE)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sets a max age of 0, which turns off the staleness check in loadPlaylist, so the file is
     * read whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(LOAD_INTENT, null, context, Audio546035_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_EXTRA, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't interrupt a save in progress.
        if (status != PlaylistStatus.SAVING) {
            // While SAVING, the file is left to finish, but the expander is cancelled whatever the
            // status; with EXPAND plus save, savePlaylist has already set SAVING before writing,
            // so that write is spared too.
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending()
                || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_INTENT.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // The 86,400,000 default applies only when the extra is absent; createLoadIntent
                // always sets 0.
                final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, 86400000L);
                Playlist playlist = null;
                // A null or empty filename skips loading and reports ERROR_LOADING; the filename
                // extra is added for an empty string but not for null.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked on the flag and on both workers, because a cancel
                    // can arrive from the main thread at any point during loadPlaylist; it wins
                    // even when a playlist was returned.
                    if (cancelled
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Let the caller know that the load succeeded.
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Keep the loaded playlist for later requests.
                        setCurrentPlaylist(playlist);
                        loadedIntent.putExtra(FILENAME_EXTRA, filename);
                        loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        // Let the caller know that the load failed.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left, for example STALE, NOT_FOUND
                        // or ERROR_LOADING, or still LOADING when the file reported failure
                        // without throwing.
                        notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
                        notLoadedIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // Let the caller know that the load failed.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_INTENT.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    // Let the caller know that the expansion failed.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The id is taken from the playlist before expansion so that cancel and error
                    // broadcasts can carry it even when no expanded playlist exists.
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // Only an empty filename blocks the save here; a null filename with the save
                    // flag set still reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean doSave
                            = !"".equals(filename)
                            && intent.getBooleanExtra(SAVE_PLAYLIST_EXTRA, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point ends the request without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the field before building so onStartCommand
                            // and onDestroy can cancel it partway through addTracks or build.
                            playlistExpander = new Playlist.Builder(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                final String[] filesRes = resources.getStringArray(filesResId);
                                final String[] titlesRes = resources.getStringArray(titlesResId);
                                final String[] descriptionsRes = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesRes = resources.getStringArray(trackTypesResId);
                                // The list's own details are copied over to the expanded playlist.
                                playlistExpander.description = playlist.description;
                                playlistExpander.artist = playlist.artist;
                                playlistExpander.category = playlist.category;
                                playlistExpander.genre = playlist.genre;
                                playlistExpander.ownerClassName = playlist.ownerClassName;
                                expandedPlaylist = playlistExpander
                                        .addTracks(filesRes, titlesRes, descriptionsRes, trackTypesRes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a playlist built by a builder
                    // that was cancelled meanwhile is neither broadcast nor kept.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Let the caller know that the expansion was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Let the caller know that the expansion succeeded.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced and before the broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Keep the expanded playlist for later requests.
                        setCurrentPlaylist(expandedPlaylist);
                        expandedIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                        // The save runs after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                        if (doSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Let the caller know that the expansion failed.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (SAVE_INTENT.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // broadcasts ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (CANCEL_INTENT.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_INTENT.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename, final long maxPlaylistAgeMillis) {
        Playlist playlist = null;
        // This local shadows the field: it collects a failure outcome and is written once at the
        // end, while the fresh path calls setStatus directly and leaves it null.
        PlaylistStatus status = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                final long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // Loading was interrupted; nothing to return.
                } else {
                    // Example: a max age of 86,400,000 and a file stamped two days earlier gives
                    // an age of 172,800,000, which is STALE; a timestamp in the future gives a
                    // negative age, also STALE; a max age of 0 skips the check.
                    final long age = now - playlistFile.timestamp;
                    if (maxPlaylistAgeMillis > 0L && (age < 0 || age > maxPlaylistAgeMillis)) {
                        // The caller doesn't know from the returned null whether the returned null is
                        // because the playlist timestamp is too old or because it wasn't loaded.
                        status = PlaylistStatus.STALE;
                    } else {
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (final IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
        }
        if (status != null) {
            setStatus(status);
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, null filename or empty filename skips the write and goes straight to
        // ERROR_SAVING.
        boolean failed = (playlist == null || filename == null || "".equals(filename));
        if (!failed) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistFile, so cancellation and onDestroy now see the writer rather than
            // an earlier load's file.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Let the caller know that the save succeeded.
                final Intent savedIntent = new Intent();
                savedIntent.setAction(PLAYLIST_SAVED_BROADCAST);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(savedIntent);
                // Returns here so the failure block below runs only for invalid input or an
                // IOException.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
                failed = true;
            }
        }
        if (failed) {
            // Let the caller know that the save failed.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first because broadcastError reads it; commit writes synchronously, so
     * readStatus elsewhere sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(STATUS_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFERENCE, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current field value, so every caller sets the failure status first;
     * filename and id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Let the caller know that the operation failed.
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_BROADCAST);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            errorIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

}
