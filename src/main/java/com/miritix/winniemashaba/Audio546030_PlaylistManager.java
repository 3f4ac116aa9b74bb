/*
 * Loads, expands and saves a Playlist on an IntentService worker thread. Each step's
 * PlaylistStatus is kept both in a field and in private SharedPreferences, and results go out as
 * local broadcasts. onHandleIntent dispatches on the action: LOAD reads a file through
 * Playlist.PlaylistFile, subject to a maximum age. EXPAND rebuilds the static currentPlaylist with
 * tracks from four resource string arrays through Playlist.Builder, and can then save it. SAVE
 * writes currentPlaylist to a file. onStartCommand handles CANCEL on arrival by marking the active
 * loader or builder cancelled, and onDestroy does the same, except that a loader is left alone
 * while saving.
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

public class Audio546030_PlaylistManager extends IntentService {
	/**
	 * Reader or writer for the current or last load or save. Volatile because onStartCommand and
	 * onDestroy touch it from the main thread while onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistFile	playlistLoader;
	private volatile Playlist.Builder	playlistExpander;
	private LocalBroadcastManager	broadcastManager;
	/**
	 * Set only by a CANCEL in onStartCommand and not cleared afterwards, so later LOAD or EXPAND
	 * intents handled by the same instance end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast put its name into their extras.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// The last loaded or expanded playlist, shared by all instances of the service.
	private static Playlist currentPlaylist;
	
	/** Creates an IntentService */
	public Audio546030_PlaylistManager() {
		// The string names the worker thread that runs onHandleIntent.
		super("Audio546030_PlaylistManager");
	}
	
	private static final String PREFERENCE_PREFIX = "com.miritix.winniemashaba.Audio546030.PlaylistManager.";
	public static String getActionPrefix() { return PREFERENCE_PREFIX; }
	
	private static final String PREFERENCES_NAME = "com.miritix.winniemashaba.Audio546030.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age. An intent without this
	 * extra gets a 24-hour limit in onHandleIntent instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent("com.miritix.winniemashaba.Audio546030.PlaylistManager.action.LOAD", null, context, Audio546030_PlaylistManager.class);
		intent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	/**
	 * Returns null when the file is cancelled, failed, stale, missing or unreadable. In the
	 * cancelled or failed case, status stays at the LOADING set by the caller. On success,
	 * AudioService is told before onHandleIntent stores currentPlaylist and broadcasts.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The clock is read before open, so the age is measured from the start of the call
				// and not after the file is read.
				final long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long age = now - playlistLoader.timestamp;
					// Example: with maxAge 86,400,000 and a file written 90,000,000 ms earlier,
					// age exceeds the limit and the result is STALE with no playlist. A negative
					// age, meaning a timestamp in the future, is also treated as stale when maxAge
					// is positive.
					if (maxAgeMilliSecs <= 0L || (age >= 0L && age <= maxAgeMilliSecs)) {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fileNotFound) {
				setStatus(PlaylistStatus.NOT_FOUND);				
			} catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS)) {
				String str = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				status =  PlaylistStatus.valueOf(str);
			}
		}
		return status;
	}
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	/**
	 * These checks read the persisted status rather than the field, so callers outside the service
	 * instance see the last value committed by setStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A successful write returns early, so the error status and broadcast at the end run only for
	 * a null playlist, a null or empty filename, or an IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {		
		// Save the playlist if both it and the filename are valid
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader != null) {
				try {

					playlistLoader.write(this, filename);


					setStatus(PlaylistStatus.SAVED);
					// Notify anyone listening that the playlist has been saved
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.miritix.winniemashaba.Audio546030.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;

				} catch (IOException ioException) {
					ioException.printStackTrace();
				}
			}
			
		}
		// Reached when the save could not happen, so receivers get an ERROR broadcast carrying
		// ERROR_SAVING and the filename, if there is one.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * The STATUS extra comes from the status field, so setStatus must be called before this method
	 * for receivers to see the right error.
	 */
	private void broadcastError(final String filename, final String playlistIdentifier) {
		// Broadcast the current status as an error
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.miritix.winniemashaba.Audio546030.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistIdentifier != null) {
			broadcastIntent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.PLAYLIST_ID", playlistIdentifier);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get a reference to the broadcast manager for sending status updates
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel any pending load or expansion on destroy
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents arrive here one at a time on the worker thread, in the order they were queued.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.miritix.winniemashaba.Audio546030.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra("com.miritix.winniemashaba.PlaylistManager.extra.FILENAME");
				// The default, 24 × 60 × 60 × 1000 = 86,400,000 ms, applies only when the intent
				// has no MAX_AGE extra.
				final long maxAge = intent.getLongExtra("com.miritix.winniemashaba.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// This check catches cancels that onStartCommand applied during the load.
				// playlistExpander may still hold a builder from an earlier EXPAND handled by this
				// instance.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);					
					broadcastError(filename, null);
					return;
				} else {
					// Broadcast a message from any loaded playlist
					if (playlist != null) {
						// Notify anyone listening that a playlist has been loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.miritix.winniemashaba.Audio546030.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only when a playlist was actually loaded; a
						// stale or failed load keeps the previous one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						// Indicate that the playlist was not loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.miritix.winniemashaba.Audio546030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
				}
			} else if ("com.miritix.winniemashaba.Audio546030.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist originalPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistIdentifier = null;
				if (originalPlaylist != null) {
					playlistIdentifier = originalPlaylist.id;
					// An absent resource-id extra yields 0, which is passed straight to
					// getStringArray below.
					final int filesArrayResId = intent.getIntExtra("com.miritix.winniemashaba.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayResId = intent.getIntExtra("com.miritix.winniemashaba.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArrayResId = intent.getIntExtra("com.miritix.winniemashaba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesArrayResId = intent.getIntExtra("com.miritix.winniemashaba.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					// Get the filename to save it to if we have been requested to save the playlist
					// when expanded.
					final String filename = intent.getStringExtra("com.miritix.winniemashaba.PlaylistManager.extra.FILENAME"); 
					// A null filename passes the empty-string test. If saving is requested,
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean savePlaylist = (!"".equals(filename) && intent.getBooleanExtra("com.miritix.winniemashaba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						
						// Expand the playlist with the items from the resource arrays
						Resources resources = getResources();
						if (resources != null) {
							// The builder takes the original's id and name; the remaining metadata
							// is copied field by field before the resource tracks are added.
							playlistExpander = new Playlist.Builder(originalPlaylist.id, originalPlaylist.name);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesArrayResId);
								final String[] titles = resources.getStringArray(titlesArrayResId);
								final String[] descriptions = resources.getStringArray(descriptionsArrayResId);
								final String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
								playlistExpander.description = originalPlaylist.description;
								playlistExpander.artist = originalPlaylist.artist;
								playlistExpander.category = originalPlaylist.category;
								playlistExpander.genre = originalPlaylist.genre;
								playlistExpander.ownerClassName = originalPlaylist.ownerClassName;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A builder cancelled from the main thread during addTracks or build ends the
					// expansion as CANCELLED_EXPANDING, even if a playlist was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdentifier);
						return;
					} else {
						// Broadcast a message from the loaded playlist
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist, before currentPlaylist
							// is replaced below.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							// Notify anyone listening that a playlist has been expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.miritix.winniemashaba.Audio546030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced after AudioService and before the
							// broadcast is sent, so receivers that read getCurrentPlaylist see the
							// expanded version.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
							// The optional save runs after the EXPANDED broadcast, so a save
							// failure is reported separately as ERROR_SAVING.
							if (savePlaylist) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistIdentifier);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,  null);
				}
			} else if ("com.miritix.winniemashaba.Audio546030.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this point, which is the result of the
				// latest successful LOAD or EXPAND.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.miritix.winniemashaba.PlaylistManager.extra.FILENAME"));
			} else if ("com.miritix.winniemashaba.Audio546030.PlaylistManager.action.CANCEL".equals(action)) {
				// We don't need to do anything here -- the cancel gets handled in onStartCommand
			}
		}
	}
	/**
	 * commit writes synchronously, so once this returns, readStatus elsewhere sees the new value;
	 * the field and the stored value are always set together here.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
				
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Runs on the main thread as each intent arrives, before it is queued. A CANCEL is still
	 * passed to super, so it later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle the cancel action immediately, before the queued intents are handled
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.miritix.winniemashaba.Audio546030.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Besides setting the flags that the worker checks, CANCEL also calls stopSelf.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
