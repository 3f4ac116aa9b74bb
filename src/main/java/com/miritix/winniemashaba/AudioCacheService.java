package com.miritix.winniemashaba;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.miritix.winniemashaba.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService - a class encapsulating the audio cache functionality.
 */
public class AudioCacheService extends Service implements AudioCacheController {

	/**
	 * Retrieve an AudioCacheMap object for the given cache file.
	 * @param filename filename of the cache file.
	 * @return an AudioCacheMap object for the cache file (or null if not registered).
	 */
	static public AudioCacheMap lookup(String filename) {
		// Returns null for a null or empty name, and before anything has been registered.
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}
		return null;
	}

	////////////////////////////////////////////////////////////////////
	// Private members
	////////////////////////////////////////////////////////////////////

	// Local broadcasting helper.
	LocalBroadcastManager localBroadcastManager;
	// Notification manager.
	private NotificationManager notificationManager;
	// Notification builder.
	private NotificationCompat.Builder notificationBuilder;
	// Current cache file name.
	private String currentFile = "";
	// Next cache file name.
	private String nextFile = "";
	// File name of file currently being saved.
	private String savingFile;
	// File name of file currently being loaded.
	private String loadingFile;
	// Time that the data has last changed in any way.
	private long lastChangeTime;
	// Time that the current cache file was last saved successfully.
	private long lastSaveTime;
	// Time that the save of savingFile started: later changes are not in that save.
	private long savingTime;
	// This just keeps track of the download actions we have initiated but which
	// have not been completed yet.
	private Set<String> pendingUrls;
	// Active download counter.
	private int activeDownloads;
	// Map of AudioCacheMap objects registered by cache filename.
	static private Map<String, AudioCacheMap> cacheMaps;

	// Cache map callbacks.
	private AudioCacheMap.DeleteCallback mapCallback = new AudioCacheMap.DeleteCallback() {

		@Override
		public final void onFileDeleted(String key, String path, boolean deleted) {
			if (deleted)
				broadcastDeleted(key, path);
			else
				broadcastErrorWithMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};

	// Actual cache map to use.
	AudioCacheMap cacheMap =
			new AudioCacheMap(mapCallback);

	/**
	 * Optional listener, called after each status-change broadcast.
	 */
	private AudioCacheController.StatusListener statusListener;

	// Cache map callbacks.
	private AudioCacheController.StatusListener statusCallback = new AudioCacheController.StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheState state) {
			// Broadcast the status change.
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.miritix.winniemashaba.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.miritix.winniemashaba.extra.STATUS", state.name());
			intent.putExtra("com.miritix.winniemashaba.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);
			if (statusListener != null)
				statusListener.onStatusChanged(key, state);
		}
	};

	/**
	 * Merge data from the given cache file into the current cache table.
	 * Delete the loaded cache when finished.
	 * @param filename the name of the cache to load and merge into the current cache table.
	 */
	private boolean mergeAndDeleteLoaded(String filename) {
		// Only a map registered under filename, and never the current file itself, is merged. It
		// returns false when no map is registered under that name, so the caller then sends no
		// LOADED broadcast.
		if (filename != null && filename.length() > 0 && (!filename.equals(currentFile))) {
			AudioCacheMap map = lookup(filename);
			// The loaded map becomes the current one, with the previous current map merged into it.
			if (map != null) {
				// The loaded map takes over this service's callbacks so that its deletes and
				// status changes are broadcast like those of the map it replaces.
				map.deleteCallback = mapCallback;
				map.statusListener = statusCallback;

				// Current entries go into the loaded map rather than the other way round,
				// because the loaded map becomes cacheMap.
				if (map != cacheMap && cacheMap != null) {
					map.mergeFrom(cacheMap);
				}

				cacheMap = map;
				// Re-register the (changed) map object again.
				register(currentFile, cacheMap);
				// Verify existence of file - if so, then attempt to delete it.
				File f = getFileStreamPath(filename);
				final String path = f.getAbsolutePath();
				if (f.exists()) {
					FileDeleteTask task = new FileDeleteTask(new MergedCacheDeleteCallback(this, path));
					task.execute(path);
				}
				// Mark the absence of the given file name, so that it is not merged again.
				markNotFound(this, filename);
				if (filename != null && filename.length() > 0 && cacheMaps != null) {
					// Once merged, the name is unregistered so lookup no longer returns the
					// current map under it.
					cacheMaps.remove(filename);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Register an AudioCacheMap object to the given cache filename.
	 * @param filename filename of the cache file.
	 * @param map AudioCacheMap object to register; null unregisters the file name.
	 */
	public static void register(String filename, AudioCacheMap map) {
		// Null or empty names are ignored. The registry is static, so registrations outlive any
		// single service instance. ConcurrentHashMap rejects null values, so a null map removes
		// the entry instead of storing it.
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(filename, map);
				}
				else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////
	// Protected members
	////////////////////////////////////////////////////////////////////

	/**
	 * Save the current cache to storage, if it has changed since the last save.
	 */
	private void saveIfChanged() {
		if (hasChangedSinceSave()) {
			startSaver(currentFile, cacheMap);
		}
	}

	/**
	 * Mark the given cache filename as 'not found' in the preferences,
	 * so that no merge is attempted for it again.
	 * @param filename filename to mark as not found.
	 */
	static private void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			// apply writes in the background; a getBoolean call in this process still sees the new
			// value at once.
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Saver - Serialize current cache to disk.
	 * @param filename filename to use for the cache file.
	 * @param map AudioCacheMap containing the cache to save.
	 *            NOTE: map is NOT cloned; it is registered under the filename for the saver.
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		// Only save if there is something to save.
		if (filename != null && filename.length() > 0 && map != null) {
			// Skip if this file is already being saved.
			if (!filename.equals(savingFile)) {
				// The intent carries only the file name, so the map must be found under that name
				// through the registry. That is why it is registered first.
				Intent i = new Intent(this, AudioCacheSaver.class);

				// Keep track of map object for given cache.
				register(filename, map);

				// Pass the name of the file to write the cache contents to.
				i.putExtra("com.miritix.winniemashaba.extra.FILENAME", filename);
				// Blocks another save of the same file until the saver receiver sees SAVED,
				// CANCELLED or ERROR for it.
				savingFile = filename;
				savingTime = System.currentTimeMillis();
				// Begin saving for the given cache.
				ContextCompat.startForegroundService(this, i);
			}
		}
	}

	/**
	 * Set the active cache table. If this is the first time that this particular
	 * cache is being accessed, then the cache will be created and any existing items loaded.
	 * @param filename the name of the file used to store the cache contents to local storage.
	 */
	private void setCurrentCache(String filename, boolean autoLoad) {
		// Lookup cache from existing list of caches.
		AudioCacheMap map = lookup(filename);
		// A name with no registered map gets a fresh empty map at once and is loaded in the
		// background. The LOADED broadcast later calls this method again with autoLoad true.
		if (map == null) {
			// Nope. Must be first time.

			// Create a new empty AudioCache map.
			cacheMap = new AudioCacheMap(mapCallback);
			cacheMap.statusListener = statusCallback;

			register(filename, cacheMap);

			// And start loading, now that we have set the requested cache file name
			loadFile(filename);
		}
		else {
			map.deleteCallback = mapCallback;
			map.statusListener = statusCallback;

			// With autoLoad, entries of the map being replaced are carried into the target map.
			// Without it, the old map is simply dropped from cacheMap, which is why switchToFile
			// registers and saves it first.
			if (autoLoad && cacheMap != null) {
				if (map != cacheMap) {
					map.mergeFrom(cacheMap);
				}
			}
			cacheMap = map;
		}

		// currentFile is updated only after cacheMap already points at the map for that name.
		currentFile = filename;
	}

	/**
	 * Has the cache data changed since the last save?
	 * @return true if the cache data has changed since the last save.
	 */
	private boolean hasChangedSinceSave() {
		// Both are wall-clock milliseconds. For example, a change and a save both stamped 1000
		// give false, so that change counts as saved.
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Retrieve an appropriately configured notification builder for the service.
	 * Note: this is cached!
	 * @return a notification builder object.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			// The channel id must match the channel created in onCreate. The builder is reused, so
			// later setContentText and setProgress calls change this same instance.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Helper function to extract the file name alone from the given path.
	 * @param path given path (or file name!). Any leading path name info is discarded.
	 * @return the effective file name.
	 */
	private static String getFileName(final String path) {
		// Examples: "a/b/c.mp3" gives "c.mp3", "a\\b.mp3" gives "b.mp3", "x.mp3" is returned as
		// is, and null gives "". A backslash is looked for only when there is no '/', so "a/b\\c"
		// gives "b\\c".
		if (path == null)
			return "";
		int i = path.lastIndexOf('/');
		if (i < 0)
			i = path.lastIndexOf('\\');
		if (i >= 0)
			return path.substring(i + 1);
		return path;
	}

	/**
	 * Start writing the current cache's contents to the given cache file.
	 */
	private void saveCache(String filename) {
		// Save any unsaved data as the actual cache file.
		startSaver(filename, cacheMap);
	}

	/**
	 * Add the given URL to the 'Pending' list.
	 */
	private void addPendingUrl(final String key) {
		// Created lazily. The receivers set it back to null once the last key is removed, so every
		// use must check for null.
		if (pendingUrls == null)
			pendingUrls = new ArraySet<String>();
		pendingUrls.add(key);
	}

	/**
	 * Broadcast the fact that an error has occurred.
	 * Just send the Broadcast so that the UI can ideally display an error.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.miritix.winniemashaba.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.winniemashaba.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Begin loading saved contents of the cache file.
	 * If successfully loaded, the cache items and status info is restored
	 * into the cache.
	 * @param filename the name of the file from which to restore/load the cache contents.
	 */
	final void loadFile(String filename) {
		// A load already running for the same name is not restarted. loadingFile is cleared by the
		// loader receiver on LOADED for the current file, CANCELLED, FILE_NOT_FOUND or ERROR.
		if (filename != null && filename.length() > 0 && (!filename.equals(loadingFile))) {
			Intent i = new Intent(this, AudioCacheLoader.class);
			// Pass the name of the file to restore the cache contents from.
			i.putExtra("com.miritix.winniemashaba.extra.FILENAME", filename);
			// Remember the file we are trying to load.
			loadingFile = filename;
			// Start the loading service.
			startService(i);
			// Clear the switch file name now that loading has started.
			if (filename.equals(nextFile))
				nextFile = "";
		}
	}

	////////////////////////////////////////////////////////////////////
	// Public interface: AudioCacheController directives
	////////////////////////////////////////////////////////////////////

	@Override
	public final void setItemProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	/**
	 * Set item status for item specified by key url/filename.
	 * @param key
	 * @param state
	 */
	@Override
	public final void setItemStatus(String key, CacheState state) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, state);
		}
	}

	final void broadcastDownloaded(String key, String path) {
		// Broadcast that the requested URL has been downloaded to the given file path.
		Intent intent = new Intent();
		intent.setAction("com.miritix.winniemashaba.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.winniemashaba.extra.FROM_URI", key);
		intent.putExtra("com.miritix.winniemashaba.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Set item saved status for item specified by key url/filename.
	 * @param key
	 * @param saved
	 */
	@Override
	public final void setItemSaved(String key, boolean saved) {
		if (cacheMap != null) {
			cacheMap.setSaved(key, saved);
		}
	}

	/**
	 * Submit a request for downloading the specified item.
	 * If the item is already cached and overwrite is not requested, it is reported as already in cache.
	 * @param key
	 * @param overwrite
	 * @param autoplay
	 * @param autoplayIntent
	 * @return true if the item is pending, already cached or queued for download.
	 */
	public final boolean requestDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		boolean result = false;

		// A key that is already pending returns true at once, without touching the counter or the
		// notification.
		if (isPending(key))
			return true;

		// First, kick off the service interactive notification.
		Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();

		// Increment active download counter.
		++activeDownloads;

		// And make it foreground!
		startForeground(R.id.audio_download_notification, notification);

		if (cacheMap != null) {
			if (key != null && key.length() > 0) {
				// See if the file is actually really present on disk.
				if (!overwrite && cacheMap.contains(key)) {
					String path = cacheMap.getPath(key);
					File f = new File(path);
					if (f.exists()) {
						// The path contains a valid previous downloaded file.
						// Just send an update 'ALREADY IN CACHE' to display its current status/location.
						cacheMap.setStatus(key, CacheState.READY);
						Intent intent = new Intent();
						intent.setAction("com.miritix.winniemashaba.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.miritix.winniemashaba.extra.FROM_URI", key);
						intent.putExtra("com.miritix.winniemashaba.extra.TO_PATH", path);
						localBroadcastManager.sendBroadcast(intent);
						// Nothing is downloaded, so the notification started above goes again.
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							stopForeground(true);
						}
						return true;
					}
				}

				// Nothing is queued while storage is unavailable, and the result stays false.
				if (CachePolicy.isStorageAvailable()) {
					cacheMap.setStatus(key, CacheState.QUEUED);

					// Create the cache directory again if it doesn't exist.
					File dir = new File(cacheMap.getCacheDir());
					// The result is not used; mkdirs also returns false when the directory already
					// exists.
					dir.mkdirs();

					String path = cacheMap.generatePath(key);
					// The path is stored before the downloader starts, so getItemPath and
					// deleteItem can already see it during the download.
					cacheMap.setPath(key, path);

					final Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.miritix.winniemashaba.extra.FROM_URI", key);
					intent.putExtra("com.miritix.winniemashaba.extra.TO_PATH", cacheMap.getPath(key));
					intent.putExtra("com.miritix.winniemashaba.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.miritix.winniemashaba.extra.AUTOPLAY", autoplay);
					// The cache name comes back in the downloader's broadcasts. The receiver
					// compares it with currentFile to tell this cache's downloads from those of
					// another cache.
					intent.putExtra("com.miritix.winniemashaba.extra.AUDIO_CACHE_FILENAME", currentFile);
					intent.putExtra("com.miritix.winniemashaba.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null)
						intent.putExtra("com.miritix.winniemashaba.extra.AUTOPLAY_INTENT", autoplayIntent);
					intent.putExtra("com.miritix.winniemashaba.extra.OVERWRITE", false);
					ArrayList<String> unacceptable = new ArrayList<String>();
					unacceptable.add("text/html");
					intent.putStringArrayListExtra("com.miritix.winniemashaba.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
					startService(intent);
					// Keep track of the URL's that we are currently trying to download but that have not been completed.
					addPendingUrl(key);
					result = true;
				}
			}
		}
		// Nothing was queued, so the notification started above goes again.
		if (!result && --activeDownloads <= 0) {
			activeDownloads = 0;
			stopForeground(true);
		}
		return result;
	}

	final void broadcastDeleted(String key, String path) {
		// Broadcast that the cached file of the given key has been deleted.
		Intent intent = new Intent();
		intent.setAction("com.miritix.winniemashaba.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.winniemashaba.extra.FROM_URI", key);
		intent.putExtra("com.miritix.winniemashaba.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Load the given cache file for merging into the current cache table; it is deleted afterwards.
	 * Nothing is done if the file has been marked as not found, or if it is the current cache file.
	 * @param filename filename of the cache being merged.
	 */
	@Override
	public final void mergeAndDeleteCache(String filename) {
		// filename must not be null. The merge itself happens in the loader receiver when LOADED
		// arrives with MERGE_AND_DELETE set.
		if (filename.length() > 0) {
			// First check if it's in the 'not found' list...
			boolean notFound = false;
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				// The preferences file name and the "notfound_" prefix must match
				// markNotFound, or names marked there are never seen here.
				notFound = prefs.getBoolean("notfound_" + filename, false);
			}
			if (!notFound) {
				if (!filename.equals(currentFile)) {
					// Load the cache; the merge is done when the loader reports completion.
					Intent i = new Intent(this, AudioCacheLoader.class);
					i.putExtra("com.miritix.winniemashaba.extra.FILENAME", filename);
					i.putExtra("com.miritix.winniemashaba.extra.MERGE_AND_DELETE", true);
					startService(i);
				}
			}
		}
	}

	final void broadcastErrorWithMessage(String key, String message) {
		// Broadcast an error with the given message for the given key.
		Intent intent = new Intent();
		intent.setAction("com.miritix.winniemashaba.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.winniemashaba.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.miritix.winniemashaba.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Make the active/current cache table the one with the matching given cache file.
	 * If necessary, load the cache from local storage and restore it.
	 * @param filename specifies the cache table to make the current one.
	 */
	@Override
	public final void switchToFile(String filename) {
		boolean proceed = false;

		// filename must not be null, and an empty name does nothing.
		if (filename.length() > 0) {

			// Check if the requested cache table is already loaded.
			if (cacheMap != null) {
				// Check if target is already the current cache.
				if (filename.equals(currentFile)) {
					// Nop - nothing to do here!
				}
				else {
					// Yup - we need to swap caches.
					// The first thing to do is to store the current cache back to disk,
					// as it is about to be replaced by the newly loaded cache!
					if (currentFile != null && currentFile.length() > 0) {
						register(currentFile, cacheMap);
						// The outgoing map is registered and saved under its own name before
						// proceed lets setCurrentCache replace cacheMap without merging.
						saveCache(currentFile);
						proceed = true;
					}
					else {
						// No current cache file yet: keep the current contents by merging them.
						setCurrentCache(filename, true);
					}
				}
			}
			else {
				// First call. Nothing to be concerned about here... just charge ahead.
				proceed = true;
			}

			// Reached on the first call, when there is no map yet, and after a named current cache
			// has been saved.
			if (proceed) {
				setCurrentCache(filename, false);
			}
		}
	}

	/**
	 * Check if a download for the given URL has been requested and not completed yet.
	 */
	final boolean isPending(String key) {
		return (pendingUrls != null && key != null && pendingUrls.contains(key));
	}

	/**
	 * Download item for the given key/URL.
	 * @param key URL or filename of the item to download.
	 * @return true if the item is in the process of downloading.
	 */
	@Override
	public final boolean downloadItem(String key) {
		// Request download, but with autoplay turned off!
		return requestDownload(key, false, false, null);
	}

	/**
	 * Cancel any in-progress downloading of the item for the given key/URL.
	 * @param key URL or filename of the item to cancel downloading for.
	 */
	@Override
	public final void cancelDownload(String key) {
		if (cacheMap != null) {
			if (key != null && key.length() > 0) {
				// Check if the item is currently waiting or downloading.
				CacheState status = cacheMap.getStatus(key);
				// Only QUEUED or DOWNLOADING items get a cancel request. The state becomes
				// CANCELLED only when the downloader's CANCELLED broadcast arrives.
				if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
					// Send a cancel request to the FileDownloader service.
					Intent intent = new Intent("com.miritix.winniemashaba.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.miritix.winniemashaba.extra.FROM_URI", key);
					intent.putExtra("com.miritix.winniemashaba.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra("com.miritix.winniemashaba.extra.AUDIO_CACHE_FILENAME", currentFile);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Delete the cached file of the item for the given key/URL.
	 * @param key URL or filename of the item to delete.
	 * @return true if the item is in the cache and its file is deleted or absent.
	 */
	@Override
	public final boolean deleteItem(final String key) {
		if (cacheMap != null) {
			if (key != null && key.length() > 0) {
				// Check that storage is available.
				if (CachePolicy.isStorageAvailable()) {
					// If the item is in cache...
					if (cacheMap.contains(key)) {
						final String path = cacheMap.getPath(key);
						if (path != null && path.length() > 0) {
							// Check for the existence of the file at 'path' before we attempt to delete it.
							File f = new File(path);
							// Deletion runs in the background and true is returned before its
							// outcome is known. The item is reset and DELETED is broadcast only if
							// the delete succeeds.
							if (f.exists()) {
								FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
									@Override
									public final void onDeleted(boolean deleted) {
										if (deleted) {
											cacheMap.setSaved(key, false);
											cacheMap.setStatus(key, CacheState.READY);
											broadcastDeleted(key, path);
										}
										else {
											broadcastErrorWithMessage(key, getString(R.string.unable_to_delete_file, path));
										}
									}
								});
								task.execute(path);
								return true;
							}
							else {
								// The file is already gone; just reset the item.
								cacheMap.setSaved(key, false);
								cacheMap.setStatus(key, CacheState.READY);
							}
						}
						// Also reached when the stored path is null or empty; the item is then
						// left unchanged.
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Retrieve the cache item associated with the given key.
	 * @param key the full URL/key associated with the cache item.
	 * @return the cache item from the current map, or CacheItem.empty() if there is no map.
	 */
	@Override
	public final CacheItem getCacheItem(String key) {
		// With no map, an empty item is returned instead of null.
		if (cacheMap != null) {
			return cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}

	/**
	 * Check item status for fully downloaded item.
	 * @param key
	 */
	@Override
	public final boolean isItemDownloaded(String key) {
		if (cacheMap != null) {
			return cacheMap.isDownloaded(key);
		}
		else {
			return false;
		}
	}

	/**
	 * Check if the cache has an item for the given key (i.e. URL), regardless
	 * of status.
	 * @param key
	 * @return
	 */
	@Override
	public final boolean hasItem(String key) {
		return cacheMap != null && cacheMap.contains(key);
	}

	@Override
	public final String getItemPath(String key) {
		return cacheMap != null ? cacheMap.getPath(key) : "";
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.miritix.winniemashaba.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.winniemashaba.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		// Broadcast to the UI that loading or saving the cache was cancelled.
		Intent intent = new Intent();
		intent.setAction("com.miritix.winniemashaba.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.winniemashaba.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder wrapping this service.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// For Android Oreo and higher, create and register a notification channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelName = getString(R.string.audio_manager_notification_channel);
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Launch the map cache.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapCallback);
		}
		cacheMap.statusListener = statusCallback;

		// Create the Downloader receiver.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.miritix.winniemashaba.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.miritix.winniemashaba.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.miritix.winniemashaba.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.miritix.winniemashaba.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.miritix.winniemashaba.FileDownloader.broadcast.ERROR");
			// An intent matches only if every category it carries is listed in the filter. The
			// broadcasts handled here all carry CATEGORY_DEFAULT.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		// Create the Saver receiver.
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.miritix.winniemashaba.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.miritix.winniemashaba.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.miritix.winniemashaba.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// No current saving.
				savingFile = "";
			}
		}
		// Create the Loader receiver.
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.miritix.winniemashaba.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.miritix.winniemashaba.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.miritix.winniemashaba.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.miritix.winniemashaba.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				// No current loading.
				loadingFile = "";
			}
		}
		// Create the Updater receiver.
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.miritix.winniemashaba.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.miritix.winniemashaba.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.miritix.winniemashaba.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// savingFile is cleared here, before saveIfChanged below, so a save still running for
		// currentFile cannot make startSaver skip this final save. The saver receiver is already
		// gone by then, so this save's SAVED broadcast no longer updates lastSaveTime.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Is there any cache data that needs to be saved? Then save it!
		saveIfChanged();

		// The maps may stay in the static registry after the service is gone, so their callbacks
		// are detached to keep them from reaching this instance.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		if (cacheMaps != null) {
			for (AudioCacheMap map : cacheMaps.values()) {
				map.statusListener = null;
				map.deleteCallback = null;
			}
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// intent and its action must be non-null. START_NOT_STICKY means the system does not
		// restart the service with a null intent, and unknown actions do nothing.
		String action = intent.getAction();
		if (action.equals("com.miritix.winniemashaba.AudioCache.action.START")) {
			// Nothing to do.
		}
		else if (action.equals("com.miritix.winniemashaba.AudioCache.action.SAVE_CACHE")) {
			// Save the given cache file, or the current one if none is given.
			String filename = intent.getStringExtra("com.miritix.winniemashaba.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				// If both names are empty, saveCache does nothing, because startSaver ignores
				// empty names.
				filename = ((currentFile != null && currentFile.length() > 0) ? (currentFile) : (""));
			}

			boolean checkChange = intent.getBooleanExtra("com.miritix.winniemashaba.extra.ONLY_IF_CHANGED", false);
			// Without ONLY_IF_CHANGED, the save starts even when nothing has changed.
			if (!checkChange || hasChangedSinceSave()) {
				saveCache(filename);
			}
		}
		else if (action.equals("com.miritix.winniemashaba.AudioCache.action.LOAD_CACHE")) {
			// Load the given cache file, or the current one if none is given.
			String filename = intent.getStringExtra("com.miritix.winniemashaba.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = ((currentFile != null && currentFile.length() > 0) ? (currentFile) : (""));
			}
			loadFile(filename);
		}
		else if (action.equals("com.miritix.winniemashaba.AudioCache.action.SET_ITEM")) {
			// Nothing to do.
		}
		else if (action.equals("com.miritix.winniemashaba.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.miritix.winniemashaba.extra.FROM_URI");
			requestDownload(key, intent.getBooleanExtra("com.miritix.winniemashaba.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.miritix.winniemashaba.extra.AUTOPLAY", false),
				(PendingIntent)intent.getParcelableExtra("com.miritix.winniemashaba.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.miritix.winniemashaba.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.miritix.winniemashaba.extra.FROM_URI");
			deleteItem(key);
		}

		// The service is not restarted automatically after being killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again later.
		return true;
	}

	////////////////////////////////////////////////////////////////////
	// Broadcast receivers.
	//
	////////////////////////////////////////////////////////////////////

	/**
	 * FileDownloader broadcast receiver.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Whether the broadcast belongs to the current cache file.
			String cacheFilename = intent.getStringExtra("com.miritix.winniemashaba.extra.AUDIO_CACHE_FILENAME");
			// False when the extra is missing.
			boolean current = (cacheFilename != null && cacheFilename.equals(currentFile));

			if ("com.miritix.winniemashaba.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.miritix.winniemashaba.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					// Only update items of the current cache or items known to the current map.
					if (current || (cacheMap.isDownloaded(key))) {
						String path = intent.getStringExtra("com.miritix.winniemashaba.extra.TO_PATH");
						cacheMap.setStatus(key, CacheState.DOWNLOADING);
						// Keep track of the URL's that we are currently trying to download but that have not been completed.
						addPendingUrl(key);
						// Broadcast a 'downloading' response to the user interface.
						Intent broadcast = new Intent();
						broadcast.setAction("com.miritix.winniemashaba.AudioCache.broadcast.DOWNLOADING");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.miritix.winniemashaba.extra.FROM_URI", key);
						broadcast.putExtra("com.miritix.winniemashaba.extra.TO_PATH", path);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
			}

			if ("com.miritix.winniemashaba.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.miritix.winniemashaba.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					// Only update items of the current cache or items known to the current map.
					if (current || (cacheMap.isDownloaded(key))) {
						String path = intent.getStringExtra("com.miritix.winniemashaba.extra.TO_PATH");
						cacheMap.setSaved(key, true);
						cacheMap.setStatus(key, CacheState.DOWNLOADED);
						// Initiate playback, if so requested.
						boolean autoPlay = intent.getBooleanExtra("com.miritix.winniemashaba.extra.AUTOPLAY", false);
						if (autoPlay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.miritix.winniemashaba.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e) {
									// Nothing to be done here.
								}
							}
						}
						// Computed before the key leaves pendingUrls, because isPending(key) would
						// already be false afterwards.
						boolean decrement = (current || (isPending(key)));
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(key, path);
						if (decrement) {
							--activeDownloads;
							// Clamped so that an extra completion cannot leave the counter
							// negative. At zero, unsaved changes are written and the foreground
							// notification is removed.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								// And reset the notification state to be inactive.
								stopForeground(true);
							}
						}
					}
					// The download belongs to another cache file: have its saved state updated there.
					if (!current) {
						String path = intent.getStringExtra("com.miritix.winniemashaba.extra.TO_PATH");
						if (cacheFilename != null && !cacheFilename.isEmpty() && key != null &&
							!key.isEmpty() && path != null && !path.isEmpty()) {
							Intent updateIntent = new Intent("com.miritix.winniemashaba.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(), AudioCacheUpdater.class);
							// Include the whole original contents of the incoming intent.
							if (intent != null)
								updateIntent.putExtras(intent.getExtras());
							// Set after putExtras so that these values replace any same-named
							// extras copied from the downloader broadcast.
							updateIntent.putExtra("com.miritix.winniemashaba.extra.AUDIO_CACHE_FILENAME", cacheFilename);
							updateIntent.putExtra("com.miritix.winniemashaba.extra.KEY", key);
							updateIntent.putExtra("com.miritix.winniemashaba.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}

			if ("com.miritix.winniemashaba.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.miritix.winniemashaba.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (current || (cacheMap.isDownloaded(key))) {
						long progress = intent.getLongExtra("com.miritix.winniemashaba.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.miritix.winniemashaba.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.miritix.winniemashaba.extra.TO_PATH");
						String filename;
						if (path != null)
							filename = getFileName(path);
						else
							filename = "";
						Notification notification = getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int) total, (int) progress, false)
							.build();
						// Same id as startForeground, so the ongoing notification is updated in
						// place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			if ("com.miritix.winniemashaba.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.miritix.winniemashaba.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (current || (cacheMap.isDownloaded(key))) {
						cacheMap.setStatus(key, CacheState.CANCELLED);
					}
					// A download requested before a switch of cache files is still one of ours.
					if (current || (isPending(key))) {
						// Remove the cancelled URL from the set of pending downloads.
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							// And reset the notification state to be inactive.
							stopForeground(true);
						}
					}
				}
			}

			if ("com.miritix.winniemashaba.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.miritix.winniemashaba.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (current || (cacheMap.isDownloaded(key))) {
						cacheMap.setStatus(key, CacheState.ERROR);
						String message = intent.getStringExtra("com.miritix.winniemashaba.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.miritix.winniemashaba.AudioCache.broadcast.ERROR");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.miritix.winniemashaba.extra.FILE", key);
							broadcast.putExtra("com.miritix.winniemashaba.extra.ERROR_MESSAGE", message);
							localBroadcastManager.sendBroadcast(broadcast);
						}
						else {
							broadcastError();
						}
					}
					// A download requested before a switch of cache files is still one of ours.
					if (current || (isPending(key))) {
						// Remove the failed URL from the set of pending downloads.
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							// And reset the notification state to be inactive.
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * AudioCacheLoader broadcast receiver.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.miritix.winniemashaba.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.miritix.winniemashaba.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean merge = intent.getBooleanExtra("com.miritix.winniemashaba.extra.MERGE_AND_DELETE", false);
					if (merge) {
						// Merge loads are started by mergeAndDeleteCache without setting
						// loadingFile, so their result is applied whatever loadingFile holds.
						boolean loaded = mergeAndDeleteLoaded(filename);
						if (loaded) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else {
						// A plain load that finishes after currentFile has moved on is not
						// applied.
						if (filename.equals(currentFile)) {
							// Still the current file, so make the loaded map the current one.
							setCurrentCache(filename, true);
							if (filename.equals(nextFile))
								nextFile = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFile = "";
						}
					}
				}
			}
			else if ("com.miritix.winniemashaba.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.miritix.winniemashaba.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			else if ("com.miritix.winniemashaba.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.miritix.winniemashaba.extra.FILENAME");
				final boolean merge = intent.getBooleanExtra("com.miritix.winniemashaba.extra.MERGE_AND_DELETE", false);
				// A missing merge source is recorded, so later mergeAndDeleteCache calls skip that
				// name.
				if (merge) {
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
			else if ("com.miritix.winniemashaba.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.miritix.winniemashaba.extra.FILENAME");
				final boolean merge = intent.getBooleanExtra("com.miritix.winniemashaba.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are not broadcast.
				if (!merge && (filename != null && filename.equals(loadingFile))) {
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * AudioCacheSaver broadcast receiver.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.miritix.winniemashaba.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.miritix.winniemashaba.extra.FILENAME");
				// Outcomes for any file other than savingFile are ignored.
				if (filename != null && filename.equals(savingFile)) {
					// Store the start time of the successful save.
					lastSaveTime = savingTime;
					// Broadcast that the file has been saved.
					Intent broadcast = new Intent();
					broadcast.setAction("com.miritix.winniemashaba.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.miritix.winniemashaba.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(broadcast);
					// Signal that saving has finished (or terminated) for this file.
					savingFile = "";
					// Begin the load of the next cache now.
					if (nextFile != null && nextFile.length() > 0) {
						loadFile(nextFile);
						// loadFile clears nextFile itself only when it starts a load. This also
						// clears it when loadFile skipped the name because that file was already
						// loading.
						nextFile = "";
					}
				}
			}
			else if ("com.miritix.winniemashaba.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.miritix.winniemashaba.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// Broadcast to the UI that saving the cache was cancelled.
					broadcastCancelled(filename);
					// Signal that saving has finished (or terminated) for this file.
					savingFile = "";
					// Begin the load of the next cache now.
					if (nextFile != null && nextFile.length() > 0) {
						loadFile(nextFile);
						nextFile = "";
					}
				}
			}
			else if ("com.miritix.winniemashaba.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.miritix.winniemashaba.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					// Signal that saving has finished (or terminated) for this file.
					savingFile = "";
					// Begin the load of the next cache now.
					if (nextFile != null && nextFile.length() > 0) {
						loadFile(nextFile);
						nextFile = "";
					}
				}
			}
		}
	}

	/**
	 * AudioCacheUpdater broadcast receiver.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.miritix.winniemashaba.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.miritix.winniemashaba.extra.KEY");
				if (key != null && key.length() > 0) {
					// The updater has saved the downloaded entry; relay it to the UI.
					String path = intent.getStringExtra("com.miritix.winniemashaba.extra.PATH");
					// Initiate playback, if so requested.
					boolean autoPlay = intent.getBooleanExtra("com.miritix.winniemashaba.extra.AUTOPLAY", false);
					if (autoPlay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.miritix.winniemashaba.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e) {
								// Nothing to be done here.
							}
						}
					}
					// Was the download started from here?
					boolean foreground = isPending(key);
					if (foreground) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(key, path);
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							// And reset the notification state to be inactive.
							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.miritix.winniemashaba.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.miritix.winniemashaba.extra.KEY");
				if (key != null && key.length() > 0) {
					// Only downloads started from here are tracked.
					boolean foreground = isPending(key);
					if (foreground) {
						// Remove the cancelled URL from the set of pending downloads.
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							// And reset the notification state to be inactive.
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.miritix.winniemashaba.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.miritix.winniemashaba.extra.KEY");
				if (key != null && key.length() > 0) {
					// Only downloads started from here are tracked.
					boolean foreground = isPending(key);
					if (foreground) {
						// Remove the failed URL from the set of pending downloads.
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							// And reset the notification state to be inactive.
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Each is null while unregistered. onCreate and onDestroy use these fields to pair
	 * registration with unregistration.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
}
