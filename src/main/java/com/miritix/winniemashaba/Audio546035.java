/*
 * Runs a playlist audio player screen: it obtains a playlist, lists it in a RecyclerView through
 * PlaylistAdapter, and drives a bound AudioService for playback, seeking, shuffle and repeat.
 * onStart binds the service and registers the local broadcast receivers, and onStop undoes both,
 * so broadcast updates from the services reach the screen only while it is started. Expandable
 * playlists come from Audio546035_PlaylistManager; PlaylistManagerReceiver reacts to its
 * broadcasts by reading the manager's static current playlist and installing it in the adapter
 * and, when it matches, in the service. Track details are fetched by metadata tasks started when
 * the progress dialog is prepared, and are shown in a second managed dialog. Context-menu actions
 * share an item, set it as a ringtone, notification or alarm sound after the write-settings and
 * storage permission steps, or drive AudioCacheService downloads.
 */
package com.miritix.winniemashaba;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for the list. Playback, caching and playlist loading run in services, and
 * this screen mirrors their state through bound references and local broadcasts.
 */
public class Audio546035 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextMenuListener {
   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio546035_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable() {
      // Delegates to the one static ParentChecker shared by every instance of this class, asking
      // about the "material" parent.
      return parentChecker.isReachable(this, "material");
   }

   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   @Override
   protected boolean isDetailActivity() { return false; }

   @Override
   protected boolean isToolbarEnabled() { return true; }

   @Override
   protected boolean getHandleCustomWindowColor() { return false; }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Drops the running lookup, its item and the fields of the track shown before.
    */
   void clearTrackInfo() {
      // Only the references are dropped: the lookup task is not cancelled here, whereas the
      // progress dialog's cancel listener and onDestroy call cancel(true) before nulling
      // metadataTask. trackInfoScrollY is left alone; prepareTrackInfo resets it.
      this.metadataTask = null;
      this.pendingItem = null;
      this.trackInfoTitle = null;
      this.trackInfoArtist = null;
      this.trackInfoAlbum = null;
      this.trackInfoYear = null;
      this.trackInfoShoutcast = null;
      this.trackInfoDescription = null;
   }

   /**
    * The dialog of a new track opens scrolled to its top.
    */
   void prepareTrackInfo() {
      this.trackInfoScrollY = 0;
   }

   /**
    * The info dialog is built anew on its next show, so its views take the fields just set.
    */
   void refreshTrackInfoViews() {
      // After removal, the next showDialog call makes onCreateDialog inflate a fresh
      // trackInfoView, which onPrepareDialog then fills from the trackInfo fields.
      this.removeDialog(DIALOG_SHOW_TRACK_INFO);
   }

   /**
    * True only for a non-null term that differs from lastFetchedHtml; a null lastFetchedHtml with
    * a non-null term counts as changed. onPrepareDialog passes a live stream's uri, so a stream
    * whose uri is stored there is not queried again.
    */
   private boolean hasChangedHtml(String searchTerm) {
      return ((searchTerm != null) && !searchTerm.equals(this.lastFetchedHtml));
   }

   /**
    * Builds the share text for one item: the title, then a parenthesised list of whichever of
    * album, artist and year are non-empty, in that order and joined by ", ", then the uri if the
    * item reports a shareable uri. For example title "Song", empty album, artist "Ann" and year
    * "1999" give "Song (Ann, 1999)". An item without a title falls back to its uri alone. The text
    * is always wrapped in the listening_to string, even when it stays empty for a null item.
    */
   private String buildNowPlayingText(AudioItem item) {
      String nowPlayingText = "";
      if (item != null) {
         String title = item.title;
         if ((title != null) && (title.length() > 0)) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));

            // The parentheses are added only when at least one detail is present, so a bare title
            // gets no empty "()".
            if (hasAlbum || hasArtist || hasYear) {
               title = title + " (";
               if (hasAlbum) {
                  title = title + album;
                  if (hasArtist) {
                     title = title + ", " + artist;
                  }

                  if (hasYear) {
                     title = title + ", " + year;
                  }
               }
               else if (hasArtist) {
                  title = title + artist;
                  if (hasYear) {
                     title = title + ", " + year;
                  }
               }
               else if (hasYear) {
                  title = title + year;
               }

               title = title + ")";
            }

            // The uri goes after the details, separated by one space.
            if (item.hasShareableUri()) {
               if (title.length() > 0) {
                  title = title + " ";
               }

               title = title + item.uri;
            }

            nowPlayingText = title;
         }
         else {
            // Without a title the uri itself is shown, and the shareable-uri check is skipped.
            String fileName = item.uri;
            if ((fileName != null) && (fileName.length() > 0)) {
               nowPlayingText = item.uri;
            }
         }
      }

      return this.getString(R.string.listening_to, nowPlayingText);
   }

   /**
    * Stores the request code and row first, because the rationale dialog and
    * onRequestPermissionsResult read them from pendingRequest and pendingPosition rather than from
    * arguments. The request code picks the sound type: 1 ringtone, 2 notification, 3 alarm, the
    * same values as the SET_AS_PERMISSION_REQUEST constants and the context-menu groups. If
    * storage write permission is already granted the sound is set at once and both pending fields
    * go back to -1; otherwise they stay set until the permission result or a dialog choice clears
    * them.
    */
   private void requestStorageAndSetAs(int requestCode, int position) {
      this.pendingRequest = requestCode;
      this.pendingPosition = position;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // Permission is not granted

         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String message = this.getString(R.string.file_save_permission_request);

            // The rationale path asks first: OK re-requests the permission with the stored code,
            // while Cancel, any other button or a tap outside the dialog resets both pending
            // fields to -1.
            this.showConfirmDialog(message,
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                           // Try again to request the permission
                           ActivityCompat.requestPermissions(
                              Audio546035.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              Audio546035.this.pendingRequest);
                           break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                           /*
                            * Negative (Cancel) button, or something
                            * we do not recognize.
                            */
                           Audio546035.this.pendingRequest = -1;
                           Audio546035.this.pendingPosition = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     // User clicked outside of dialog
                     Audio546035.this.pendingRequest = -1;
                     Audio546035.this.pendingPosition = -1;
                  }
               }
            );
         }
         else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
               new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
               requestCode);
         }
      }
      else {
         // Permission has already been granted (or this wasn't required)
         switch (requestCode) {
            // Permission already held: the stored code maps straight to a RingtoneManager type,
            // and unknown codes do nothing.
            case 1:
               this.setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
               break;

            case 2:
               this.setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case 3:
               this.setAsRingtone(position, RingtoneManager.TYPE_ALARM);
               break;

            default:
               break;
         }
         // Cleared here because no permission callback follows on this path.
         this.pendingRequest = -1;
         this.pendingPosition = -1;
      }
   }

   /**
    * Asks Audio546035_PlaylistManager to load the saved playlist file, passing the maximum age in
    * milliseconds; callers pass 86400000 (24 hours) or 0. No playlist is returned here:
    * PlaylistManagerReceiver handles the manager's PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
    * broadcasts, the latter starting an expansion.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.miritix.winniemashaba.Audio546035.PlaylistManager.action.LOAD", null, Audio546035.this, Audio546035_PlaylistManager.class);
      intent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.FILENAME", "Audio546035_playlist.json");
      intent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

      this.startService(intent);
   }

   /**
    * Background pass that brings cache entries in line with the files on disk and with what the
    * AudioService is doing, and returns whether any entry changed. The activity field must be
    * assigned before execute, since doInBackground reads it without a null check. onStop cancels a
    * running task, and both loops test isCancelled on each step.
    */
   final class PlaylistCacheTask extends AsyncTask {
      Audio546035 activity;

      @Override
      protected Object doInBackground(Object[] args) {
         Playlist playlist = this.activity.playlist;
         boolean anyChanged = false;
         // With no playlist or no bound cache service nothing is checked and the result is false.
         if ((playlist != null) && (this.activity.cacheService != null)) {
            // Both policies are read once per pass, so a change during the pass applies from the
            // next one.
            boolean cachingEnabled = CachePolicy.isCachingEnabled();
            boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
            // Two loops follow: with an AudioService the pass also fixes playing, streaming and
            // paused states; without one it only reconciles the saved-file flags.
            if (this.activity.audioService != null) {
               boolean playlistPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
               AudioItem nowPlaying;
               if (playlistPlaying) {
                  nowPlaying = this.activity.audioService.getCurrentItem();
               }
               else {
                  // A placeholder stands in when the service plays another playlist. Its match
                  // result never matters, because every use of nowPlayingItem below is paired with
                  // playlistPlaying.
                  nowPlaying = AudioItem.createEmpty();
               }

               int size = this.activity.playlist.size();
               for (int i = 0; (i < size) && !this.isCancelled(); i++) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     boolean nowPlayingItem = item.isSameItem(nowPlaying);
                     if (this.activity.cacheService.hasItem(uri)) {
                        CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                        // An entry flagged as downloaded loses the flag when caching is off or its
                        // file is gone from the cache folder.
                        if (cacheItem.downloaded) {
                           if (!(cachingEnabled && this.activity.isCachedFileAvailable(cacheItem.saveFileName))) {
                              this.activity.cacheService.setItemSaved(uri, false);
                              anyChanged = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (cachingEnabled && this.activity.isCachedFileAvailable(cacheItem.saveFileName)) {
                              this.activity.cacheService.setItemSaved(uri, true);
                           }
                           else {
                              this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }

                           anyChanged = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued entries are downloaded automatically only when auto-download is
                        // on and the item is cacheable and not a live stream.
                        if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                           if (item.isCacheable() && !item.type.isLiveStream()) {
                              this.activity.cacheService.downloadItem(item.uri);
                           }
                        }
                        else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                              && (!playlistPlaying || !nowPlayingItem)) {
                           // Only the item that is actually playing keeps a playing or streaming state
                           this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                           anyChanged = true;
                        }
                     }

                     // The item the service is on in this playlist takes its state from the
                     // service: STREAMING or PLAYING while playing, PAUSED while paused; in any
                     // other service state its stored state is kept.
                     if (playlistPlaying && nowPlayingItem) {
                        if (this.activity.audioService.isPlaying()) {
                           if (this.activity.audioService.isStreaming()) {
                              this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                           }
                           else {
                              this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                           }
                           anyChanged = true;
                        }
                        else if (this.activity.audioService.isPaused()) {
                           this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                           anyChanged = true;
                        }
                     }
                  }
               }
            }
            else {
               // Same saved-file reconciliation as above, without touching playback states.
               int size = this.activity.playlist.size();
               for (int i = 0; (i < size) && !this.isCancelled(); i++) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     if (this.activity.cacheService.hasItem(uri)) {
                        CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                        if (cacheItem.downloaded) {
                           if (!(cachingEnabled && this.activity.isCachedFileAvailable(cacheItem.saveFileName))) {
                              this.activity.cacheService.setItemSaved(uri, false);
                              anyChanged = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (cachingEnabled && this.activity.isCachedFileAvailable(cacheItem.saveFileName)) {
                              this.activity.cacheService.setItemSaved(uri, true);
                           }
                           else {
                              this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }

                           anyChanged = true;
                        }
                     }
                  }
               }
            }
         }

         return anyChanged;
      }

      @Override
      protected void onPostExecute(Object result) {
         // The adapter is redrawn only when the pass changed something and was not cancelled.
         Boolean anyChanged = (Boolean)result;
         if (!this.isCancelled() && anyChanged && (this.activity.recycler != null)) {
            RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected void onCancelled() {
      }
   }

   @Override
   public void onPlaylistItemClick(int position) {
      if (position >= 0) {
         playTrackAt(position);
      }
   }

   /**
    * Each intent in this class that sets this extra sets it to 0.
    */
   private static final String PLAYER_TYPE_EXTRA = "com.miritix.winniemashaba.extra.PLAYER_TYPE";

   /**
    * Keys for the saved-instance Bundle written in onSaveInstanceState and read back in onCreate;
    * the track-info keys carry the open info dialog's text and scroll offset across a restart.
    */
   private static final String EXPANDING_PROGRESS_KEY = "StartProgressWhenActionReady";
   private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
   private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
   /**
    * Track index extra on the play intents sent to AudioService.
    */
   private static final String CURRENT_TRACK_EXTRA = "com.miritix.winniemashaba.extra.TRACK_INDEX";
   /**
    * These three keys go into the activity's own getPreferences file through savePlaybackState;
    * refreshPlaylistAdapter reads the list index back to restore the scroll position.
    */
   private static final String LAST_LIST_INDEX_KEY = "listIndex";
   private static final String LAST_TRACK_KEY = "currentTrack";
   private static final String LAST_PLAYLIST_STATE_KEY = "playerState";
   /**
    * Shuffle and repeat modes live in the named file from getPrefs, stored as enum names.
    */
   private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
   private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
   private static final String PENDING_ITEM_DATA_KEY = "GettingTrackInfo";
   private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
   private static final String TITLE_KEY = "StatusText";
   private static final String INFO_TITLE_KEY = "TrackInfoTitle";
   private static final String INFO_ALBUM_KEY = "TrackInfoAlbum";
   private static final String INFO_ARTIST_KEY = "TrackInfoArtist";
   private static final String INFO_YEAR_KEY = "TrackInfoYear";
   private static final String INFO_SCROLL_KEY = "TrackInfoScrollY";
   private static final String INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
   private static final String INFO_DESCRIPTION_KEY = "TrackInfoDescription";
   private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
   /**
    * Intent extra naming a track to start once the service connects; absent means -1, no track.
    */
   private static final String EXTRA_AUTOPLAY = "AutoPlayTrack";
   /**
    * Context-menu group id for the track-info entry. Groups 1 to 3 are the set-as actions and
    * double as their permission request codes, group 4 is share, and onContextItemSelected also
    * handles groups 11 to 19.
    */
   private static final int MENU_SHOW_TRACK_INFO = 6;
   /**
    * Managed dialog ids: one shows the fetched track info, the other is the progress dialog whose
    * preparation starts the fetch.
    */
   static final int DIALOG_SHOW_TRACK_INFO = 2;
   static final int DIALOG_GET_TRACK_INFO = 3;
   /**
    * Starting tint for active and inactive controls until applyThemeColors resolves a theme color.
    */
   private static final int DEFAULT_ICON_COLOR = 0xDFFFFFFF;
   /**
    * Request code for the write-settings screen, kept apart from the permission codes 1 to 3 that
    * onRequestPermissionsResult switches on.
    */
   private static final int REQUEST_WRITE_SETTINGS = 50;
   private static final int SET_AS_PERMISSION_REQUEST_RINGTONE = 1;
   private static final int SET_AS_PERMISSION_REQUEST_NOTIFICATION = 2;
   private static final int SET_AS_PERMISSION_REQUEST_ALARM = 3;
   private static boolean defaultEnabled = true;

   /**
    * The playlist shown in the list. PlaylistManagerReceiver replaces it with each loaded or
    * expanded playlist, and onServiceConnected may swap in the service's own object when both hold
    * the same playlist.
    */
   private Playlist playlist;
   /**
    * Last text given to setTrackTitle, saved across restarts and compared with the no_track string
    * to decide whether the title may be overwritten.
    */
   private String statusText;

   /**
    * Set from the binder in onServiceConnected and nulled in onDestroy.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * serviceBound turns true only in onServiceConnected, while bindRequested marks a bind call
    * that may still be waiting for it; onStart checks both so a pending bind is not repeated, and
    * onStop unbinds if either is set.
    */
   private boolean serviceBound;
   private boolean bindRequested;

   /**
    * Set when the cache service connects; code that needs it either checks it for null or falls
    * back to sending an intent to AudioCacheService.
    */
   private AudioCacheService cacheService;
   private AudioCacheController cacheController;
   private boolean cacheBound;

   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   private LocalBroadcastManager broadcastManager;

   protected RecyclerView recycler;
   protected LinearLayoutManager layoutManager;
   /**
    * Resource id of the app name, resolved once in onCreate and used for the fallback share text;
    * -1 means not resolved yet.
    */
   int appNameResId = -1;

   /**
    * Background color of the controls bar from onToolbarSwatchReady.
    */
   private int swatchColor;
   /**
    * Tints set by applyThemeColors: activeColor for play, pause, prev, next and the time and title
    * texts, inactiveColor for the shuffle and repeat indicators when their mode is off.
    */
   private int activeColor = DEFAULT_ICON_COLOR;
   private int inactiveColor = DEFAULT_ICON_COLOR;
   /**
    * Inflated in onCreateDialog for the info dialog, filled in onPrepareDialog and read in
    * onSaveInstanceState for the scroll offset.
    */
   private View trackInfoView;
   /**
    * Vertical scroll of the info dialog, saved under INFO_SCROLL_KEY and applied after the
    * description text is set.
    */
   int trackInfoScrollY;

   /**
    * refreshNeeded keeps the refresh menu item, which only expandable playlists have.
    * playlistExpandable also makes onStop save the playlist and onRestart reload or re-expand it.
    */
   private boolean refreshNeeded;
   private boolean playlistExpandable;
   /**
    * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
    * shows it once the item is found.
    */
   private boolean progressWhenReady;
   private MenuItem refreshItem;
   /**
    * The set-as request code and row waiting on a permission step; -1 means nothing is pending.
    */
   private int pendingRequest = -1;
   private int pendingPosition = -1;
   /**
    * Text for the info dialog rows; an empty or null value hides that row.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose info lookup is running or about to run. It is saved in the Bundle, and a
    * restored value makes onCreate treat a lookup as in progress.
    */
   AudioItem pendingItem;
   /**
    * Running lookup task, kept so the progress dialog's cancel listener and onDestroy can cancel
    * it.
    */
   MetadataTask metadataTask;
   /**
    * Compared with a stream uri by hasChangedHtml; volatile so a value written on another thread
    * is seen by the UI thread.
    */
   volatile String lastFetchedHtml;

   /**
    * Player type from PodcastPreferences, read again on each onStart.
    */
   private PlayerType playMode = PlayerType.STREAM;
   /**
    * Requests playing the first track once both playlist and service are ready; onCreate resets it
    * to false.
    */
   private boolean pendingAutoPlay;
   /**
    * One Toast reused by showToast, so each message replaces the text of the same toast.
    */
   private Toast toast = null;
   /**
    * True from onRetainCustomNonConfigurationInstance until the next onPause.
    */
   private boolean retainingInstance;
   /**
    * The first four switches gate context-menu entries and shareMenuEnabled gates the share item
    * of the options menu; all start enabled.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;

   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;

   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Next visibility the blink runnable applies to the current-time text.
    */
   private boolean titleBlinkOn = false;
   /**
    * A Handler made with no Looper argument is tied to the thread that builds the activity, the
    * main thread, so work posted to it may touch views.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation read once in onCreate.
    */
   private int rotation = -1;

   /**
    * Index from EXTRA_AUTOPLAY; it is played when the service connects or the playlist is
    * installed, then reset to -1 so it plays only once.
    */
   private int autoPlayTrack = -1;
   /**
    * True while the info dialog is open; its OK button and cancel listener set it false, and
    * onCreate restores it.
    */
   boolean showingTrackInfo;

   /**
    * Connection to AudioService. On connect it takes the service reference, refreshes the player
    * bar, and settles which playlist object the screen and service share before any autoplay.
    */
   private ServiceConnection playConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // The binder wraps a reference to the service; a null result leaves audioService null,
         // which the checks below allow for.
         audioService = (AudioService)((ServiceBinder) binder).serviceReference.get();
         serviceBound = true;
         updatePlayerUi();

         if (audioService != null) {
            // Paused playback of this playlist makes the elapsed time blink, as the Paused
            // broadcast would.
            if (Audio546035.this.isPlayingCurrentPlaylist()) {
               if (audioService.getState() == AudioService.PlaybackState.Paused) {
                  Audio546035.this.startBlinking();
               }
            }
         }
         if ((playlist != null) && (audioService != null)) {
            Playlist bound = audioService.getPlaylist();
            // An empty or absent service playlist gets this screen's list, starting at position 0
            // without auto-resume.
            if ((bound == null) || bound.size() == 0) {
               /*
                * Set the bound playlist from this
                * activity.
                */
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
            }
            else {
               // Use the service's copy when it holds the same playlist
               if (playlist.isSamePlaylist(bound)) {
                  // Adopting the service's object makes the screen and service share one current
                  // index and state, so the adapter is pointed at it too. A different non-empty
                  // playlist in the service is left untouched.
                  playlist = bound;
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(bound);
                  }
               }
            }

            // A track named by the launching intent wins over pendingAutoPlay, and both are
            // cleared once played so a reconnect does not start it again.
            if (autoPlayTrack >= 0) {
               Audio546035.this.playTrackAt(Audio546035.this.autoPlayTrack);
               // Clear it, we've already played it
               autoPlayTrack = -1;
               pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
               Audio546035.this.playTrackAt(0);
               pendingAutoPlay = false;
            }
         }

         // Indicators are redrawn from the stored modes whether or not a service reference was
         // obtained.
         Audio546035.this.updateModeIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the bound flag is cleared; the audioService reference stays until onDestroy.
         Audio546035.this.serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // The cache service is pointed at the audio_cache.dat file before this screen's own
         // Audio546035_cache.dat is passed to mergeAndDeleteCache.
         Audio546035.this.cacheService = (AudioCacheService)((ServiceBinder) binder).serviceReference.get();
         Audio546035.this.cacheBound = true;
         Audio546035.this.cacheService.switchToFile("audio_cache.dat");
         Audio546035.this.cacheService.mergeAndDeleteCache("Audio546035_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // cacheController is dropped on disconnect, while cacheService keeps its reference.
         Audio546035.this.cacheBound = false;
         Audio546035.this.cacheController = null;
      }
   };

   /**
    * Running cache pass, cancelled and cleared in onStop.
    */
   private PlaylistCacheTask cacheUpdateTask;
   /**
    * Each tick flips the current-time text between visible and invisible while playback is paused;
    * stopBlinking ends the ticks and leaves the text visible.
    */
   private TitleBlinkTimer blinker = new TitleBlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if (Audio546035.this.currentTimeView != null) {
            int blinkVisibility;
            if (Audio546035.this.titleBlinkOn) {
               blinkVisibility = View.VISIBLE;
            }
            else {
               blinkVisibility = View.INVISIBLE;
            }

            Audio546035.this.currentTimeView.setVisibility(blinkVisibility);
            Audio546035.this.titleBlinkOn = !Audio546035.this.titleBlinkOn;
         }
      }
   });

   /**
    * While the service plays, updates the seek bar and elapsed time and posts itself again on the
    * seek bar one second later. It stops rescheduling once playback stops, the service reference
    * is null, or onStop has nulled seekBar.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (Audio546035.this.audioService != null) {
            if (Audio546035.this.seekBar != null) {
               int pos = Audio546035.this.audioService.getCurrentPosition();
               // A position of -1 shows 0:00 as the elapsed time.
               if (pos != -1) {
                  Audio546035.this.seekBar.setProgress(pos);
                  Audio546035.this.setCurrentTimeText(TimeFormatter.format(pos));
               }
               else {
                  Audio546035.this.seekBar.setProgress(pos);
                  Audio546035.this.setCurrentTimeText("0:00");
               }

               if (Audio546035.this.audioService.isPlaying()) {
                  Audio546035.this.seekBar.postDelayed(Audio546035.this.progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Builds the view, restores saved state, then gets a playlist. If the playlist manager is
    * already busy the result arrives later by broadcast; otherwise an expandable playlist is
    * loaded through the manager and a plain one is built from resource arrays at once. Binding to
    * the audio service happens later, in onStart.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio546035_activity_title);
      // The controls layout is inflated into the stub. With NO_ID as the inflated id, the inflated
      // root keeps the id from its own layout file.
      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // The buttons are looked up only if not set yet, and this activity handles their clicks in
      // onClick.
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }

      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      ImageButton prev = (ImageButton)findViewById(R.id.prev);
      if (prev != null) {
         prev.setOnClickListener(this);
      }

      ImageButton next = (ImageButton)findViewById(R.id.next);
      if (next != null) {
         next.setOnClickListener(this);
      }
      ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffle != null) {
         shuffle.setOnClickListener(this);
      }

      ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeat != null) {
         repeat.setOnClickListener(this);
      }

      // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size.
      recycler = (RecyclerView)findViewById(R.id.recycler);
      recycler.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recycler.setLayoutManager(layoutManager);

      if (appNameResId == -1) {
         appNameResId = AppInfo.getAppNameResId(this);
      }

      boolean gettingTrackInfo = false;
      // An info dialog that was open, or a lookup that was pending, counts as getting track info;
      // that later makes loadPlaylist run with a maximum age of 0 instead of 24 hours.
      if (savedInstanceState != null) {
         gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
         this.showingTrackInfo = gettingTrackInfo;
         this.lastFetchedHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
         this.pendingItem = savedInstanceState.getParcelable(PENDING_ITEM_DATA_KEY);
         if (this.pendingItem != null) {
            gettingTrackInfo = true;
         }

         this.trackInfoTitle = savedInstanceState.getString(INFO_TITLE_KEY);
         this.trackInfoAlbum = savedInstanceState.getString(INFO_ALBUM_KEY);
         this.trackInfoArtist = savedInstanceState.getString(INFO_ARTIST_KEY);
         this.trackInfoYear = savedInstanceState.getString(INFO_YEAR_KEY);
         this.trackInfoShoutcast = savedInstanceState.getString(INFO_SHOUTCAST_KEY);
         this.trackInfoDescription = savedInstanceState.getString(INFO_DESCRIPTION_KEY);
         this.trackInfoScrollY = savedInstanceState.getInt(INFO_SCROLL_KEY, 0);
         this.statusText = savedInstanceState.getString(TITLE_KEY);
         // A restored status text is put back into the title view at once.
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.progressWhenReady = savedInstanceState.getBoolean(EXPANDING_PROGRESS_KEY);
         this.refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
         this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
      }

      Intent intent = this.getIntent();
      if (intent != null) {
         // -1 when the launching intent has no autoplay track.
         this.autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY, -1);
      }

      this.pendingAutoPlay = false;

      // When the manager is neither loading nor expanding, the playlist is decided here; otherwise
      // a run already under way reports through PlaylistManagerReceiver.
      if (!Audio546035_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = (Playlist.isExpandable(this, R.array.Audio546035_track_types,
            R.array.Audio546035_track_files));
         // Expandable playlists come from the manager's saved file and keep the refresh item; the
         // maximum age is 86400000 ms, or 0 when track info was being shown or fetched.
         if (playlistExpandable) {
            this.refreshNeeded = true;
            this.loadPlaylist((!this.showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
         }
         else {
            // A fixed playlist is built straight from the resource arrays with the stored shuffle
            // and repeat modes, then handed to the adapter. Its name matches the one
            // startPlaylistExpand uses.
            Playlist.Builder builder = new Playlist.Builder(this);
            builder.name = "Audio546035/playlist_987761_861315_546035";
            Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio546035_track_files,
               R.array.Audio546035_track_titles, R.array.Audio546035_track_descriptions,
               R.array.Audio546035_track_types);
            resourceBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
            resourceBuilder.playOrder = this.getShuffleMode();
            resourceBuilder.repeatMode = this.getRepeatMode();
            resourceBuilder.ownerClassName = this.getClass().getName();
            this.playlist = resourceBuilder.build();
            this.refreshPlaylistAdapter();
         }
      }
      else {
         // On a fresh start the expandable flag is computed here; after a restart the restored
         // flags are kept.
         if (savedInstanceState == null) {
            this.playlistExpandable = (Playlist.isExpandable(this, R.array.Audio546035_track_types,
               R.array.Audio546035_track_files));
            this.refreshNeeded = playlistExpandable;
         }

         // An expansion in progress shows the refresh spinner, or remembers to show it once the
         // menu exists.
         if (Audio546035_PlaylistManager.isExpanding(this)) {
            this.showRefreshProgress();
         }
      }

      // Volume keys adjust the music stream while this screen is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.loadContentAd(this,
         (LinearLayout)this.findViewById(R.id.contentAdLayout));

      Display screen = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE))
         .getDefaultDisplay();

      if (screen != null) {
         rotation = screen.getRotation();
      }

      // -1 asks applyThemeColors to derive the tint from the toolbar theme.
      this.applyThemeColors(-1);
   }

   /**
    * Sets activeColor from the argument or the toolbar theme, derives inactiveColor from it, and
    * tints the player controls. The indicators get the inactive tint here; updateShuffleIndicator
    * and updateRepeatIndicator recolor them by mode. onToolbarSwatchReady calls this again with
    * the control color it receives.
    */
   private void applyThemeColors(int color) {
      // -1 means "derive from the toolbar theme". If that theme attribute resolves to 0,
      // activeColor keeps its previous value, which is DEFAULT_ICON_COLOR on first use.
      if (color == -1) {
         int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (toolbarThemeId != 0) {
            color = ThemeUtils.getControlNormalColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            activeColor = color;
         }
      }
      else {
         activeColor = color;
      }
      // Without a toolbar theme the inactive tint stays equal to the active one.
      inactiveColor = activeColor;

      int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
         inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
      }

      ImageView play = (ImageView)this.findViewById(R.id.play);
      if (play != null) {
         play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pause = (ImageView)this.findViewById(R.id.pause);
      if (pause != null) {
         pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView title = (TextView)this.findViewById(R.id.track_title);
      if (title != null) {
         title.setTextColor(activeColor);
      }

      TextView time = (TextView)this.findViewById(R.id.time_current);
      if (time != null) {
         time.setTextColor(activeColor);
      }

      ImageView prev = (ImageView)this.findViewById(R.id.prev);
      if (prev != null) {
         prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView next = (ImageView)this.findViewById(R.id.next);
      if (next != null) {
         next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if (shuffle != null) {
         shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (repeat != null) {
         repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalTime = (TextView)this.findViewById(R.id.time_total);
      if (totalTime != null) {
         totalTime.setTextColor(activeColor);
      }
   }

   /**
    * Creates the two managed dialogs this screen owns; any other id goes to the superclass. The
    * info dialog gets a newly inflated trackInfoView each time it is created, so removeDialog
    * followed by showDialog yields fresh views.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      if ((id == DIALOG_SHOW_TRACK_INFO) || (id == DIALOG_GET_TRACK_INFO)) {
         if (id == DIALOG_SHOW_TRACK_INFO) {
            this.trackInfoView = LayoutInflater.from(this)
               .inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                     // Closing with OK or by cancel clears the flag, so onPrepareDialog and
                     // onSaveInstanceState no longer treat the dialog as open.
                     Audio546035.this.showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                     Audio546035.this.showingTrackInfo = false;
                  }
               })
               .create();
         }
         else {
            // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
            // next request builds it again and its prepare step starts a new lookup. With no task
            // running, cancelling does nothing extra.
            ProgressDialog pDialog = new ProgressDialog(this);
            pDialog.setMessage(Audio546035.this.getString(R.string.getting_track_info));
            pDialog.setIndeterminate(true);
            pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  if (Audio546035.this.metadataTask != null) {
                     Audio546035.this.metadataTask.cancel(true);
                     Audio546035.this.metadataTask = null;
                     Audio546035.this.pendingItem = null;
                     Audio546035.this.removeDialog(DIALOG_GET_TRACK_INFO);
                  }
               }
            });

            dialog = pDialog;
         }
      }

      if (dialog == null) {
         dialog = super.onCreateDialog(id);
      }
      return dialog;
   }

   /**
    * For the info dialog, fills each row from the trackInfo fields; for the progress dialog,
    * starts the lookup that later leads to the info dialog or a fallback. onPrepareDialog runs on
    * every showDialog, so each show of the progress dialog starts a fresh lookup.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == DIALOG_SHOW_TRACK_INFO) {
         // Rows are filled only while showingTrackInfo is set and the view exists.
         if (this.showingTrackInfo && (this.trackInfoView != null)) {
            TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
               // An empty or null title shows the track_has_no_title text.
               String text = ((this.trackInfoTitle != null) &&
                  (this.trackInfoTitle.length() > 0)) ? this.trackInfoTitle :
                  this.getString(R.string.track_has_no_title);
               textView.setText(text);
            }
            View artistView = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            // Each detail row (heading, divider line and text) is shown together when its value is
            // non-empty and hidden together otherwise; album, year, stream stats and description
            // follow the same pattern.
            if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
               if (artistView != null) {
                  artistView.setVisibility(View.VISIBLE);
               }

               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if (textView != null) {
                  textView.setText(this.trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (artistView != null) {
                  artistView.setVisibility(View.GONE);
               }

               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            View albumView = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
               if (albumView != null) {
                  albumView.setVisibility(View.VISIBLE);
               }

               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if (textView != null) {
                  textView.setText(this.trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (albumView != null) {
                  albumView.setVisibility(View.GONE);
               }

               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            View yearView = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
               if (yearView != null) {
                  yearView.setVisibility(View.VISIBLE);
               }

               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if (textView != null) {
                  textView.setText(this.trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (yearView != null) {
                  yearView.setVisibility(View.GONE);
               }

               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            View shoutcastView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            // fillStreamTrackInfo fills this row for streams and blanks artist, album and year, so
            // a stream shows only title, stats and description.
            if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
               if (shoutcastView != null) {
                  shoutcastView.setVisibility(View.VISIBLE);
               }

               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if (textView != null) {
                  textView.setText(this.trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (shoutcastView != null) {
                  shoutcastView.setVisibility(View.GONE);
               }

               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            View descriptionView = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
               if (descriptionView != null) {
                  descriptionView.setVisibility(View.VISIBLE);
               }

               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if (textView != null) {
                  textView.setText(this.trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);
                  // Restore the saved scroll position of the info view
                  final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // Posting runs the scroll after the current pass on the main thread, once the
                     // newly set text is part of the view.
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, Audio546035.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else {
               if (descriptionView != null) {
                  descriptionView.setVisibility(View.GONE);
               }

               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == DIALOG_GET_TRACK_INFO) {
         // A missing item posts TrackInfoErrorTask instead of starting a lookup.
         final AudioItem item = this.pendingItem;
         if (item != null) {
            if (item.type.isLiveStream()) {
               // A stream whose status page could not be read before (lastFetchedHtml) is not queried
               // again; its info is shown without server data. A null uri also takes that path,
               // because hasChangedHtml returns false for null.
               if (this.hasChangedHtml(item.uri)) {
                  this.pendingItem = item;
                  // The stream task is stored as metadataTask so cancelling the progress dialog
                  // can stop it.
                  ShoutcastStatsFetcher streamTask = new ShoutcastStatsFetcher(new TrackInfoLoadCallback(this, item));
                  this.metadataTask = streamTask;
                  streamTask.execute(item.uri);
                  return;
               }

               // The stream could not be queried before, so no request is made again
               this.showTrackInfo(item, ShoutcastStats.empty());
               return;
            }

            // Files and assets share one callback; only the way the audio is opened differs.
            this.pendingItem = item;
            InfoCallback listener = new TrackInfoCallback(this, item);
            if (item.isAsset()) {
               AssetMetadataTask assetTask = new AssetMetadataTask(listener);
               this.metadataTask = assetTask;
               try {
                  String fileName = item.uri;
                  // Assets are opened by path under the playlist's audioFolder when one is set;
                  // for folder "audio" and uri "a.mp3" the asset opened is "audio/a.mp3".
                  String assetsPath = (playlist != null) ? playlist.audioFolder : null;
                  if ((assetsPath != null) && (!"".equals(assetsPath))) {
                     fileName = assetsPath + "/" + fileName;
                  }

                  assetTask.execute(this.getAssets().openFd(fileName));
                  return;
               }
               catch (IOException e) {
                  // The task never started, so both references are cleared before the fallback is
                  // posted.
                  e.printStackTrace();
                  this.metadataTask = null;
                  this.pendingItem = null;

                  if (this.handler != null) {
                     // Fall back to the information the playlist item carries
                     this.handler.post(new TrackInfoFallback(this, item));
                  }
                  return;
               }
            }

            // Anything else is read as a file by its uri.
            FileMetadataTask fileTask = new FileMetadataTask(listener);
            this.metadataTask = fileTask;
            fileTask.execute(item.uri);
            return;
         }

         if (this.handler != null) {
            this.handler.post(new TrackInfoErrorTask(this));
         }
      }
   }

   /**
    * Creates the adapter the first time and otherwise swaps in the current playlist, scrolls to
    * the list position savePlaybackState stored, then performs any autoplay. A requested track
    * plays only if the service is stopped, or paused on a different playlist, so playback already
    * running on this playlist is not restarted.
    */
   private void refreshPlaylistAdapter() {
      if (this.recycler == null) {
         return;
      }

      if (this.recycler.getAdapter() == null) {
         this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio546035));
      }
      else {
         PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recycler.getAdapter();
         if (playlistAdapter != null) {
            playlistAdapter.setPlaylist(this.playlist);
         }
      }

      SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
      if (preferences != null) {
         int index = preferences.getInt(LAST_LIST_INDEX_KEY, 0);
         if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(index);
         }
      }

      // Autoplay needs both a playlist and a bound service; without the service the request stays
      // for onServiceConnected.
      if ((this.playlist != null) && (this.audioService != null)) {
         if (this.autoPlayTrack >= 0) {
            boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame)) {
               this.playTrackAt(this.autoPlayTrack);
            }

            // Clear it, we've already played it
            this.autoPlayTrack = -1;
         }
         else {
            if (this.pendingAutoPlay) {
               boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame)) {
                  this.playTrackAt(0);
               }
            }
            else {
               return;
            }
         }

         // Reached after an autoplay attempt, so the request is consumed whether or not it started
         // playback.
         this.pendingAutoPlay = false;
      }
   }

   /**
    * Reads the stored play order from getPrefs, defaulting to SEQUENTIAL. Enum.valueOf throws for
    * an unknown stored name rather than returning null, so the fallbacks below run only when
    * getPrefs returns null.
    */
   private Playlist.PlayOrder getShuffleMode() {
      Playlist.PlayOrder mode = null;

      SharedPreferences preferences = this.getPrefs();
      if (preferences != null) {
         String modeName = preferences.getString(PLAYLIST_MODE_KEY,
            Playlist.PlayOrder.SEQUENTIAL.name());
         mode = Playlist.PlayOrder.valueOf(modeName);
      }

      if (mode == null) {
         if (this.playlist != null) {
            mode = this.playlist.playOrder;
         }
         else if (this.audioService != null) {
            mode = this.audioService.getPlayOrder();
         }
         else {
            mode = Playlist.PlayOrder.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Same scheme for the repeat mode, defaulting to OFF.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = null;

      SharedPreferences preferences = this.getPrefs();
      if (preferences != null) {
         String modeName = preferences.getString(REPEAT_MODE_KEY,
         Playlist.RepeatMode.OFF.name());
         mode = Playlist.RepeatMode.valueOf(modeName);
      }

      if (mode == null) {
         if (this.playlist != null) {
            mode = this.playlist.repeatMode;
         }
         else if (this.audioService != null) {
            mode = this.audioService.getRepeatMode();
         }
         else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   /**
    * A named preferences file, separate from the activity-private getPreferences file used for the
    * list position.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.miritix.winniemashaba.AudioActivity",
         MODE_PRIVATE);
   }

   /**
    * Counts the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
    * TelephonyManager also counts as a phone.
    */
   private boolean hasPhone() {
      TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
      if ((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
         return false;
      }
      return true;
   }

   @Override
   protected void onRestoreInstanceState(Bundle state) {
      super.onRestoreInstanceState(state);
   }

   /**
    * Saves what onCreate restores. The scroll offset is read from the live dialog view only while
    * the info dialog is open; otherwise the key is left out and onCreate falls back to 0.
    */
   @Override
   public void onSaveInstanceState(Bundle state) {
      super.onSaveInstanceState(state);
      // A pending lookup item survives the restart, so onCreate knows a fetch was under way.
      if (this.pendingItem != null) {
         state.putParcelable(PENDING_ITEM_DATA_KEY, this.pendingItem);
      }

      state.putString(LAST_BAD_HTML_KEY, this.lastFetchedHtml);
      state.putBoolean(SHOWING_TRACK_INFO_KEY, this.showingTrackInfo);

      if (this.showingTrackInfo && (this.trackInfoView != null)) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            state.putInt(INFO_SCROLL_KEY, this.trackInfoScrollY);
         }
      }

      state.putString(INFO_TITLE_KEY, this.trackInfoTitle);
      state.putString(INFO_ALBUM_KEY, this.trackInfoAlbum);
      state.putString(INFO_ARTIST_KEY, this.trackInfoArtist);
      state.putString(INFO_YEAR_KEY, this.trackInfoYear);
      state.putString(INFO_SHOUTCAST_KEY, this.trackInfoShoutcast);
      state.putString(INFO_DESCRIPTION_KEY, this.trackInfoDescription);
      state.putBoolean(EXPANDING_PROGRESS_KEY, this.progressWhenReady);
      state.putBoolean(NEED_REFRESH_ACTION_KEY, this.refreshNeeded);
      state.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, this.playlistExpandable);
      state.putString(TITLE_KEY, this.statusText);
   }

   /**
    * The flag is set when the system retains state across a configuration change and cleared again
    * in onPause.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Share is forced into the toolbar when enabled and removed otherwise. The refresh item exists
    * only when refreshNeeded is set; its reference is kept so the spinner can be swapped in, and a
    * spinner requested earlier is shown now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (this.shareMenuEnabled) {
         MenuItem share = menu.findItem(R.id.share);
         if (share != null) {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (share != null) {
               share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               share.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      if (this.refreshNeeded) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if (this.progressWhenReady) {
            this.showRefreshProgress();
         }
      }
      else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Replaces the refresh icon with the progress layout. Before onCreateOptionsMenu has found the
    * item, only progressWhenReady is set and the menu shows the spinner when built.
    */
   private void showRefreshProgress() {
      if (this.refreshItem != null) {
         MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
         this.progressWhenReady = false;
      }
      else {
         this.progressWhenReady = true;
      }
   }

   /**
    * Restores the icon and drops any spinner request still waiting for the menu.
    */
   private void hideRefreshProgress() {
      if (this.refreshItem != null) {
         MenuItemCompat.setActionView(this.refreshItem, null);
      }

      this.progressWhenReady = false;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Simple radio button-like behavior without using setGroupCheckable()
      SubMenu subMenu;

      // Each submenu checks the entry for the stored mode, read afresh from preferences each time:
      // shuffle shows "off" only for SEQUENTIAL and "on" for any other order.
      MenuItem orderItem = menu.findItem(R.id.shuffle_mode);
      if (orderItem != null) {
         subMenu = orderItem.getSubMenu();
         if (subMenu != null) {
            int itemId = R.id.shuffle_mode_on;
            Playlist.PlayOrder order = this.getShuffleMode();
            if (order == Playlist.PlayOrder.SEQUENTIAL) {
               itemId = R.id.shuffle_mode_off;
            }

            MenuItem item = subMenu.findItem(itemId);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      MenuItem modeItem = menu.findItem(R.id.repeat_mode);
      if (modeItem != null) {
         subMenu = modeItem.getSubMenu();
         if (subMenu != null) {
            // Repeat defaults to the off entry, which also covers any mode other than ONE_TRACK
            // and ALL_TRACKS.
            int itemId = R.id.repeat_mode_off;
            Playlist.RepeatMode mode = this.getRepeatMode();
            switch (mode) {
               case ONE_TRACK: {
                  itemId = R.id.repeat_mode_single;
                  break;
               }
               case ALL_TRACKS: {
                  itemId = R.id.repeat_mode_all;
                  break;
               }
               default:
                  break;
            }

            MenuItem item = subMenu.findItem(itemId);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Handles the options menu. Items that leave handled false also go to the superclass, which
    * includes the shuffle entries after their mode is applied.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      Playlist.PlayOrder order;
      Playlist.RepeatMode mode;
      boolean handled = true;

      switch (item.getItemId()) {
         case R.id.share: {
            // Share text prefers what the service reports as now playing, adding the current
            // item's uri when shareable; the no_track text counts as nothing. Without a prepared
            // service it describes the playlist's current item, and if the text is still empty it
            // names the app.
            String nowPlayingText = "";
            if ((this.audioService != null) && this.audioService.isPrepared()) {
               String title = this.audioService.getNowPlayingText();
               if ((title != null) && (title.length() > 0) &&
                  !title.equals(this.getString(R.string.no_track))) {
                  nowPlayingText = this.getString(R.string.listening_to, title);
               }

               AudioItem currentItem = this.audioService.getCurrentItem();
               if ((currentItem != null) && currentItem.hasShareableUri()) {
                  if (nowPlayingText.length() > 0) {
                     nowPlayingText = nowPlayingText + " ";
                  }
                  nowPlayingText = nowPlayingText + currentItem.uri;
               }
            }
            else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
               AudioItem currentItem = this.playlist.getCurrentItem();
               nowPlayingText = this.buildNowPlayingText(currentItem);
            }

            if (nowPlayingText.length() == 0) {
               nowPlayingText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            this.startActivity(sendIntent);
            break;
         }
         case R.id.refresh: {
            // Saves the list position before the playlist is rebuilt by a new expansion.
            this.savePlaybackState();
            this.startPlaylistExpand();
            break;
         }
         // This entry only shows the no_current_track message.
         case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         }
         // Repeat entries need a playlist; without one the item goes to the superclass.
         case R.id.repeat_mode_off: {
            if (playlist != null) {
               mode = Playlist.RepeatMode.OFF;
               this.setRepeatMode(mode, null);
            } else {
               handled = false;
            }
            break;
         }
         case R.id.repeat_mode_all: {
            if (playlist != null) {
               mode = Playlist.RepeatMode.ALL_TRACKS;
               this.setRepeatMode(mode, null);
            } else {
               handled = false;
            }
            break;
         }
         case R.id.repeat_mode_single: {
            if (playlist != null) {
               mode = Playlist.RepeatMode.ONE_TRACK;
               this.setRepeatMode(mode, null);
            } else {
               handled = false;
            }
            break;
         }
         case R.id.shuffle_mode_off: {
            order = Playlist.PlayOrder.SEQUENTIAL;
            this.setShuffleMode(order, null);
            handled = false;
            break;
         }
         case R.id.shuffle_mode_on: {
            order = Playlist.PlayOrder.SHUFFLE;
            this.setShuffleMode(order, null);
            handled = false;
            break;
         }
         case R.id.stop: {
            if (this.audioService != null) {
               // Stop is sent as a service intent using the action the service itself reports.
               Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
            break;
         }
         default: {
            handled = false;
            break;
         }
      }

      boolean rval;
      if (!handled) {
         rval = super.onOptionsItemSelected(item);
      }
      else {
         rval = handled;
      }

      return rval;
   }

   /**
    * Reads the player type, binds the audio service once, and registers the three local receivers
    * once each; onStop undoes each step, so broadcast updates reach this screen only between the
    * two calls.
    */
   @Override
   protected void onStart() {
      super.onStart();

      this.playMode = PodcastPreferences.getPlayerType(this);

      // bindRequested stops a second bind while the first connection may still be pending.
      if (!this.serviceBound && !this.bindRequested) {
         this.bindRequested = true;

         Intent intent = new Intent("com.miritix.winniemashaba.audio.action.START", null, this, AudioService.class);
         intent.putExtra(PLAYER_TYPE_EXTRA, 0);
         this.bindService(intent, this.playConnection, Context.BIND_AUTO_CREATE);
      }

      if (this.audioServiceReceiver == null) {
         // Local broadcasts from the audio service about state, now-playing text, position, track
         // and errors; AudioServiceReceiver handles them.
         IntentFilter filter =
            new IntentFilter("com.miritix.winniemashaba.broadcast.STATE_CHANGED");

         filter.addAction("com.miritix.winniemashaba.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.miritix.winniemashaba.broadcast.POSITION_CHANGED");
         filter.addAction("com.miritix.winniemashaba.broadcast.TRACK_CHANGED");
         filter.addAction("com.miritix.winniemashaba.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         this.audioServiceReceiver = new AudioServiceReceiver();
         if (this.audioServiceReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if (this.ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.miritix.winniemashaba.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.miritix.winniemashaba.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         this.ringtoneReceiver = new SetRingtoneReceiver();
         if (this.ringtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
         }
      }

      if (this.playlistReceiver == null) {
         // Each outcome the playlist manager broadcasts is routed to PlaylistManagerReceiver.
         IntentFilter filter = new IntentFilter("com.miritix.winniemashaba.Audio546035.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.miritix.winniemashaba.Audio546035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.miritix.winniemashaba.Audio546035.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.miritix.winniemashaba.Audio546035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.miritix.winniemashaba.Audio546035.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         this.playlistReceiver = new PlaylistManagerReceiver();
         if (this.playlistReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
         }
      }

      // Brings the player bar in line with the service at once, in case it is already bound.
      this.updatePlayerUi();
   }

   /**
    * Sends one playlist item to SetRingtoneService as the given RingtoneManager type, together
    * with the playlist's audio folder. It checks in order: external storage mounted, a playlist
    * present, a valid index with an item, not a live stream, and for ringtones a phone-capable
    * device; each failure shows a toast instead.
    */
   private void setAsRingtone(final int position, final int type) {
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         if (this.playlist != null) {
            AudioItem item = null;
            // An invalid index leaves item null, which reports error_could_not_get_selected_item.
            if (this.playlist.isValidIndex(position)) {
               item = this.playlist.getItem(position);
            }

            if (item != null) {
               if (item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                     this.getSetAsLabel(type)), Toast.LENGTH_LONG).show();
               }
               else {
                  if (!this.hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                        .show();
                  }
                  else {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.miritix.winniemashaba.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("com.miritix.winniemashaba.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                     intent.putExtra("com.miritix.winniemashaba.SetRingtoneService.RINGTONE_TYPE", type);
                     this.startService(intent);
                  }
               }
            }
            else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
            }

         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
            this.getSetAsLabel(type)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
    * Callers here pass only the ringtone, notification and alarm types.
    */
   private String getSetAsLabel(int type) {
      int labelId;

      switch (type) {
         default:
            throw new java.lang.IllegalArgumentException("Invalid type: " + type);

         case RingtoneManager.TYPE_NOTIFICATION:
            labelId = R.string.notification_sound;
            break;

         case RingtoneManager.TYPE_RINGTONE:
            labelId = R.string.ringtone;
            break;

         case RingtoneManager.TYPE_ALARM:
            labelId = R.string.alarm_sound;
            break;
      }

      return this.getString(labelId);
   }

   private boolean canWriteSettings() {
      boolean canWrite = true;
      // Before API 23 there is no runtime check, so writing is taken as allowed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         canWrite = Settings.System.canWrite(this);
      }

      return canWrite;
   }

   /**
    * Null or empty messages show nothing; otherwise the one stored Toast gets the new text and is
    * shown.
    */
   private void showToast(String message) {
      if ((message != null) && (message.length() > 0)) {
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }
   }

   /**
    * Asks the user to open the system write-settings screen for this package. The answer returns
    * through onActivityResult with REQUEST_WRITE_SETTINGS, which then continues with
    * requestStorageAndSetAs using the stored code and row; a decline or outside tap clears them.
    */
   private void requestSettingsAndSetAs(int requestCode, final int position) {
      this.pendingRequest = requestCode;
      this.pendingPosition = position;

      String message = this.getString(R.string.write_settings_permission_request);

      this.showConfirmDialog(message,
         new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                     Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     Uri uri = Uri.parse("package:com.miritix.winniemashaba");
                     i.setData(uri);
                     Audio546035.this.startActivityForResult(i, REQUEST_WRITE_SETTINGS);
                     break;
                  }

                  case DialogInterface.BUTTON_NEGATIVE:
                  default: {
                     /*
                      * Negative (Cancel) button, or something
                      * we do not recognize.
                      */
                     Audio546035.this.pendingRequest = -1;
                     Audio546035.this.pendingPosition = -1;
                     break;
                  }
               }
            }
      },
         new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               // User clicked outside of dialog
               Audio546035.this.pendingRequest = -1;
               Audio546035.this.pendingPosition = -1;
            }
         }
      );
   }

   /**
    * One listener serves both buttons, telling them apart by the which argument; the cancel
    * listener covers closing without a button.
    */
   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   /**
    * Completes a set-as request when the first result is a grant, using the row stored earlier.
    * Both pending fields are reset afterwards for every request code, including ones passed to the
    * superclass, so a denial simply ends the request.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case SET_AS_PERMISSION_REQUEST_RINGTONE:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               this.setAsRingtone(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case SET_AS_PERMISSION_REQUEST_NOTIFICATION:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               this.setAsRingtone(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case SET_AS_PERMISSION_REQUEST_ALARM:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               this.setAsRingtone(this.pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      this.pendingRequest = -1;
      this.pendingPosition = -1;
   }

   /**
    * After the write-settings screen the permission is checked again, since resultCode carries no
    * answer. If writing is now allowed and a request is still stored, the storage step runs; for
    * example tapping ringtone on row 5 leads to requestStorageAndSetAs(1, 5) and then
    * setAsRingtone(5, TYPE_RINGTONE).
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == REQUEST_WRITE_SETTINGS) {
         // resultCode doesn't mean anything
         if (canWriteSettings()) {
            if ((this.pendingRequest != -1) && (this.pendingPosition != -1)) {
               requestStorageAndSetAs(this.pendingRequest, this.pendingPosition);
            }
         }
         else {
            this.pendingRequest = -1;
            this.pendingPosition = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   /**
    * Stores the list position and playlist state each time the screen leaves the foreground.
    */
   @Override
   protected void onPause() {
      super.onPause();
      this.savePlaybackState();

      this.retainingInstance = false;
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding, stops the
    * cache pass, unbinds the service and unregisters the receivers added in onStart. titleView and
    * seekBar are dropped so the next updatePlayerUi looks them up again, and a pending spinner
    * request is cleared.
    */
   @Override
   protected void onStop() {
      super.onStop();

      if (this.playlistExpandable) {
         if (!Audio546035_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
         }
      }

      if (this.cacheUpdateTask != null) {
         this.cacheUpdateTask.cancel(true);
         this.cacheUpdateTask = null;
      }

      // Either flag means a bind call was made, so unbindService is paired with it.
      if (this.serviceBound || this.bindRequested) {
         this.unbindService(this.playConnection);
         this.serviceBound = false;
         this.bindRequested = false;
      }

      if (this.audioServiceReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if (this.ringtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if (this.playlistReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      this.titleView = null;
      this.seekBar = null;
      this.hideRefreshProgress();
   }

   /**
    * Cancels any lookup before the activity goes, drops the service reference and stops the blink
    * timer.
    */
   @Override
   protected void onDestroy() {
      if (this.metadataTask != null) {
         this.metadataTask.cancel(true);
         this.metadataTask = null;
      }

      this.pendingItem = null;
      this.audioService = null;
      this.blinker.stop();
      super.onDestroy();
   }

   /**
    * For expandable playlists, reacts to the manager's stored status: EXPANDED starts a new
    * expansion, SAVED reloads the file with a 24-hour maximum age, and any other status does
    * nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if (this.playlistExpandable) {
         AdHelper.onActivityRestart();

         PlaylistStatus status = Audio546035_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            this.startPlaylistExpand();
            return;
         }
         if (status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onUserLeaveHint() {
      /*
       * Called when the current activity is being displaced by
       * another activity as the result of the user touching
       * 'home' or 'recents'.
       */
   }

   /**
    * Called by the base class to supply this screen's layout.
    */
   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * A swatch of -1 leaves the controls background unchanged; the control color is applied either
    * way, and -1 there makes applyThemeColors use the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int controlColor) {
      if (swatchColor != -1) {
         this.swatchColor = swatchColor;
         LinearLayout controlsView = (LinearLayout)this.findViewById(R.id.music_controls);
         if (controlsView != null) {
            controlsView.setBackgroundColor(this.swatchColor);
         }
      }

      this.applyThemeColors(controlColor);
   }

   /**
    * Each entry carries the row as its item id and the action as its group id, which
    * onContextItemSelected reads back; for row 3 the ringtone entry is group 1, id 3. Nothing is
    * added for an invalid row, and a null item gets a generic header and no track-info entry.
    */
   @Override
   public void onCreatePlaylistItemContextMenu(ContextMenu menu, int position) {
      if ((this.playlist != null) && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry appears only on devices that count as a phone in hasPhone.
         if (this.ringtoneEnabled && this.hasPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (this.notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (this.alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (this.shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Dispatches on the group id, with the item id as the playlist row. Groups not listed, and
    * items with id -1, go to the superclass; every listed group returns true even when its checks
    * stop it from acting.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      int itemId = menuItem.getItemId();
      if (itemId == -1) {
         return super.onContextItemSelected(menuItem);
      }

      switch (menuItem.getGroupId()) {
         case MENU_SHOW_TRACK_INFO: {
            // Stores the item and shows the progress dialog, whose onPrepareDialog starts the
            // lookup.
            if (this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if (item != null) {
                  this.pendingItem = item;
                  this.showDialog(DIALOG_GET_TRACK_INFO);
               }
            }
            break;
         }

         case 1: {
            // Each set-as action first makes sure system settings can be written, then checks
            // storage permission; the code 1, 2 or 3 carries the sound type through both steps.
            if (this.ringtoneEnabled) {
               if (this.canWriteSettings()) {
                  this.requestStorageAndSetAs(1, itemId);
               }
               else {
                  this.requestSettingsAndSetAs(1, itemId);
               }
            }
            break;
         }

         case 2: {
            if (this.notificationEnabled) {
               if (this.canWriteSettings()) {
                  this.requestStorageAndSetAs(2, itemId);
               }
               else {
                  this.requestSettingsAndSetAs(2, itemId);
               }
            }
            break;
         }

         case 3: {
            if (this.alarmEnabled) {
               if (this.canWriteSettings()) {
                  this.requestStorageAndSetAs(3, itemId);
               }
               else {
                  this.requestSettingsAndSetAs(3, itemId);
               }
            }
            break;
         }

         case 4: {
            if (this.shareEnabled) {
               // Shares the selected row's text from buildNowPlayingText, falling back to the app
               // name when it is empty.
               Intent intent = null;
               if (this.playlist != null) {
                  AudioItem item = this.playlist.getItem(itemId);
                  if (item != null) {
                     String message = this.buildNowPlayingText(item);
                     if (message.length() == 0) {
                        message = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, message);
                  }
                  else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (intent != null) {
                  this.startActivity(intent);
               }
            }
            break;
         }

         // Downloads a cacheable, non-live item and then plays it: a PendingIntent for the audio
         // service's PLAY action carries the row, playlist id, manager action prefix, title and a
         // second PendingIntent that reloads the playlist file. It goes to the cache service if
         // bound, otherwise inside a DOWNLOAD intent to AudioCacheService.
         case 11: {
            if (this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                  // Each PendingIntent gets its own code from PendingRequestIds.next(). With flags
                  // 0, a request whose intent (extras aside) and request code match an existing
                  // PendingIntent gets that one back with its old extras, so separate codes keep
                  // this tap's row and title.
                  int requestId = PendingRequestIds.next();
                  Playlist currentPlaylist = this.playlist;
                  String title = item.title;

                  Intent intent = new Intent("com.miritix.winniemashaba.audio.action.PLAY", null, this, AudioService.class);
                  intent.putExtra(CURRENT_TRACK_EXTRA, itemId);
                  intent.putExtra(PLAYER_TYPE_EXTRA, 0);
                  if (currentPlaylist != null) {
                     intent.putExtra("com.miritix.winniemashaba.extra.PLAYLIST_ID", currentPlaylist.id);
                  }
                  intent.putExtra("com.miritix.winniemashaba.extra.PLAYLIST_MANAGER_PREFIX",
                     Audio546035_PlaylistManager.getActionPrefix());
                  if ((title != null) && !title.isEmpty()) {
                     intent.putExtra("com.miritix.winniemashaba.extra.TITLE", title);
                  }
                  Intent loadIntent = Audio546035_PlaylistManager.createLoadIntent(this,
                     "Audio546035_playlist.json");
                  intent.putExtra("com.miritix.winniemashaba.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, PendingRequestIds.next(), loadIntent, 0));
                  PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);

                  // Without a PendingIntent the download is not started and the item still counts
                  // as handled.
                  if (pendingIntent == null) {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
                     return true;
                  }

                  if (this.cacheService != null) {
                     // Playback starts through the PendingIntent once the download is done
                     this.cacheService.requestDownload(item.uri, false, true, pendingIntent);
                  }
                  else {
                     Intent downloadIntent = new Intent("com.miritix.winniemashaba.AudioCache.action.DOWNLOAD",
                        null, this.getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.miritix.winniemashaba.extra.FROM_URI", item.uri);
                     downloadIntent.putExtra("com.miritix.winniemashaba.extra.AUTOPLAY", true);
                     downloadIntent.putExtra("com.miritix.winniemashaba.extra.AUTOPLAY_INTENT", pendingIntent);
                     this.startService(downloadIntent);
                  }
               }
            }
            break;
         }

         // Download only, with autoplay off when sent by intent.
         case 12: {
            if (this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                  if (this.cacheService != null) {
                     this.cacheService.downloadItem(item.uri);
                  }
                  else {
                     Intent downloadIntent = new Intent("com.miritix.winniemashaba.AudioCache.action.DOWNLOAD",
                       null, this.getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.miritix.winniemashaba.extra.FROM_URI", item.uri);
                     downloadIntent.putExtra("com.miritix.winniemashaba.extra.AUTOPLAY", false);
                     this.startService(downloadIntent);
                  }
               }
            }
            break;
         }

         // Cancelling needs the bound cache service; without it nothing happens.
         case 13: {
            if ((this.playlist != null) && (this.cacheService != null)) {
               AudioItem item = this.playlist.getItem(itemId);
               if (item != null) {
                  this.cacheService.cancelDownload(item.uri);
               }
            }
            break;
         }

         // Both groups simply play the row.
         case 14:
         case 15: {
            this.playTrackAt(itemId);
            break;
         }

         // Pause acts only when the service plays this playlist and the row is its current track;
         // startPosition 0 and no auto-resume are set before the pause intent.
         case 16: {
            if ((this.audioService != null) && (this.playlist != null)
                  && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.startPosition = 0;
               this.audioService.setAutoResume(false);

               Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
            break;
         }

         // Stop follows the same checks as pause.
         case 17: {
            if ((this.audioService != null) && (this.playlist != null)
                  && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.startPosition = 0;
               this.audioService.setAutoResume(false);

               Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
            break;
         }

         // Restarts a track from 0. For the current track of this playlist the service seeks to 0
         // and, with a bound cache service, the stored progress is reset; for any other row only
         // the stored progress is reset, and only if the cache service is bound. The list is
         // redrawn when either change happened.
         case 18: {
            if ((this.audioService != null) && (this.playlist != null)) {
               boolean needUpdate = false;

               if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                  this.audioService.startPosition = 0;
                  this.audioService.setAutoResume(false);
                  this.audioService.seekTo(0);

                  if (this.cacheService != null) {
                     this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                  }
                  needUpdate = true;
               }
               else if (this.cacheService != null) {
                  this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                  needUpdate = true;
               }

               if (needUpdate) {
                  RecyclerView.Adapter adapter = this.recycler.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         }

         // Removes the cached copy, through the bound cache service or a DELETE intent.
         case 19: {
            if (this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if (item != null) {
                  if (this.cacheService != null) {
                     this.cacheService.deleteItem(item.uri);
                  }
                  else {
                     Intent deleteIntent = new Intent("com.miritix.winniemashaba.AudioCache.action.DELETE",
                        null, this.getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.miritix.winniemashaba.extra.FROM_URI", item.uri);
                     this.startService(deleteIntent);
                  }
               }
            }
            break;
         }

         default:
            return super.onContextItemSelected(menuItem);
      }

      return true;
   }

   /**
    * Applies the repeat mode to the service and the local playlist, repaints the indicator, stores
    * the mode name with a synchronous commit so getRepeatMode reads it back, and shows the
    * feedback text if any.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if (this.playlist != null) {
         this.playlist.repeatMode = mode;
      }
      this.updateRepeatIndicator(mode);

      SharedPreferences preferences = this.getPrefs();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString(REPEAT_MODE_KEY, mode.name());
            editor.commit();
         }
      }

      if ((feedback != null) && (feedback.length() > 0)) {
         this.showToast(feedback);
      }
   }

   /**
    * Applies the play order to the local playlist, shuffling it when switching to SHUFFLE, then to
    * the service's playlist. The service list is shuffled separately unless sharesOrderWith
    * reports it follows the local list that was just shuffled. The mode is stored the same way as
    * the repeat mode.
    */
   private void setShuffleMode(Playlist.PlayOrder order, String feedback) {
      if (this.playlist != null) {
         this.playlist.playOrder = order;
         if (order == Playlist.PlayOrder.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist boundList = null;
      if (this.audioService != null) {
         boundList = this.audioService.getPlaylist();
      }

      if (boundList != null) {
         boundList.playOrder = order;
         if ((order == Playlist.PlayOrder.SHUFFLE)
               && ((this.playlist == null) || !boundList.sharesOrderWith(this.playlist))) {
            boundList.shuffle();
         }
      }

      this.updateShuffleIndicator(order);
      SharedPreferences preferences = this.getPrefs();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString(PLAYLIST_MODE_KEY, order.name());
            editor.commit();
         }
      }

      if ((feedback != null) && (feedback.length() > 0)) {
         this.showToast(feedback);
      }
   }

   /**
    * Chooses icon and tint by mode: OFF uses the repeat icon in the inactive tint, ONE_TRACK the
    * repeat-one icon in the active tint, ALL_TRACKS the repeat icon in the active tint. The
    * colorPrimary filter set for ALL_TRACKS is replaced by the filter applied after the switch.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (repeatView != null) {
         int selectedColor;
         switch (mode) {
            case OFF: {
               repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               selectedColor = this.inactiveColor;
               break;
            }

            case ONE_TRACK: {
               repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               selectedColor = this.activeColor;
               break;
            }

            case ALL_TRACKS: {
               repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               selectedColor = this.activeColor;
               break;
            }

            default: {
               repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
            }
         }

         repeatView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * SHUFFLE keeps whatever icon is shown and only switches to the active tint; SEQUENTIAL resets
    * the icon with the inactive tint.
    */
   private void updateShuffleIndicator(Playlist.PlayOrder mode) {
      ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleView != null) {
         int selectedColor;
         switch (mode) {
            case SEQUENTIAL: {
               shuffleView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               selectedColor = this.inactiveColor;
               break;
            }

            case SHUFFLE: {
               selectedColor = this.activeColor;
               break;
            }

            default: {
               shuffleView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
            }
         }

         shuffleView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Both indicators follow the stored modes, not the playlist fields.
    */
   private void updateModeIndicators() {
      this.updateShuffleIndicator(this.getShuffleMode());
      this.updateRepeatIndicator(this.getRepeatMode());
   }

   /**
    * Publishes this playlist through the manager's static slot and then starts the SAVE request
    * for the playlist file.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.miritix.winniemashaba.Audio546035.PlaylistManager.action.SAVE", null, this, Audio546035_PlaylistManager.class);
      intent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.FILENAME", "Audio546035_playlist.json");
      Audio546035_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * True only when both exist and the service holds the same playlist as this screen.
    */
   private boolean isPlayingCurrentPlaylist() {
      return (this.audioService != null) && (this.playlist != null) ? this.playlist.isSamePlaylist(this.audioService.getPlaylist()) : false;
   }

   /**
    * True when the cache service is bound and the named file exists at the path it reports; an
    * empty or null name gives false.
    */
   private boolean isCachedFileAvailable(String fileName) {
      return (this.cacheService != null) && (fileName != null) && (fileName.length() > 0)
         && new File(this.cacheService.getItemPath(fileName)).exists();
   }

   /*
    * Hands the loaded playlist to the service, keeping the track the
    * service is currently on when it still belongs to the same playlist.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Callers assign the new list to this.playlist first, so isSameObject asks whether the
      // service already holds that very object; then only the player state is copied. A service on
      // a different playlist is left alone and not handed the new one.
      if ((this.audioService != null) && (newPlaylist != null)) {
         Playlist serviceList = this.audioService.getPlaylist();
         if (serviceList != null) {
            Playlist.ensureInitialized();
            if (!serviceList.isSameObject(this.playlist)) {
               if (!serviceList.isSamePlaylist(newPlaylist)) {
                  return;
               }

               // Finds the service's track in the new list: the service's own index if its item
               // there is the one playing, else a search of the new list by item and then by uri.
               // For example if the playing item sits at index 4 in the old list and at 2 in the
               // reloaded one, the new list's current index becomes 2. setCurrentIndex is called
               // only for an index isValidIndex accepts.
               int trackIndex = serviceList.getCurrentIndex();
               if ((trackIndex == -1) || !AudioItem.areSame(serviceList.getItem(trackIndex), this.audioService.getCurrentItem())) {
                  AudioItem serviceItem = this.audioService.getCurrentItem();
                  if (serviceItem != null) {
                     trackIndex = newPlaylist.indexOf(serviceItem);
                     if (trackIndex == -1) {
                        trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                     }
                  }
                  else {
                     trackIndex = -1;
                  }
               }

               if (newPlaylist.isValidIndex(trackIndex)) {
                  newPlaylist.setCurrentIndex(trackIndex);
               }
            }

            // The new list takes the service's playback state before it replaces the service's
            // list, with startPosition reset to 0.
            newPlaylist.playerState = this.audioService.getState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startPosition = 0;
      }
   }

   /**
    * Fills the info fields for a live stream. Only stats other than the shared empty() instance
    * count as data: a song title, when present, is added under the item title after two line
    * breaks, so "Radio" and "Tune" give Radio, a blank line, then Tune. The stats text shows
    * online or offline by a non-zero streamStatus, then listeners, peak, maximum and bitrate.
    * Artist, album and year are blanked so their rows hide.
    */
   private void fillStreamTrackInfo(AudioItem item, ShoutcastStats info) {
      String metaText;
      if ((info != null) && (info != ShoutcastStats.empty())) {
         String newline = System.getProperty("line.separator");
         this.trackInfoTitle = (info.getSongTitle().length() > 0)
            ? item.title + newline + newline + info.getSongTitle() : item.title;
         metaText = new StringBuilder()
            .append(this.getString((info.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline))
            .append(newline)
            .append(this.getString(R.string.metadata_current_listeners,
               info.currentListeners, info.uniqueListeners))
            .append(newline)
            .append(this.getString(R.string.metadata_peak_listeners, info.peakListeners))
            .append(newline)
            .append(this.getString(R.string.metadata_max_listeners, info.maxListeners))
            .append(newline)
            .append(this.getString(R.string.metadata_bitrate, info.bitrate))
            .toString();
      }
      else {
         this.trackInfoTitle = item.title;
         metaText = "";
      }

      this.trackInfoShoutcast = metaText;
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   /**
    * Takes a stream's stats, the empty() instance when none were read. Task references are cleared
    * at once; the dialog swap is posted to the handler: the progress dialog is removed, the fields
    * filled, the scroll reset to the top and the info dialog shown.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastStats info) {
      this.metadataTask = null;
      this.pendingItem = null;
      if (this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public void run() {
               Audio546035.this.removeDialog(DIALOG_GET_TRACK_INFO);
               Audio546035.this.fillStreamTrackInfo(item, info);
               Audio546035.this.trackInfoScrollY = 0;
               Audio546035.this.showingTrackInfo = true;
               Audio546035.this.showDialog(DIALOG_SHOW_TRACK_INFO);
            }
         });
      }
   }

   /**
    * Routes the player-bar buttons. Play hands this playlist to the service and starts at the
    * playlist's current index; pause and stop send the service's own actions. Previous and next go
    * to the service only when it plays this playlist, and otherwise just move the local current
    * index and redraw the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF
    * with a toast for each.
    */
   @Override
   public void onClick(View view) {
      Intent intent = null;
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startPosition = 0;

               // Index 0 is used only when there is no playlist.
               int index = 0;
               if (this.playlist != null) {
                  index = this.playlist.getCurrentIndex();
               }
               intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               intent.putExtra(CURRENT_TRACK_EXTRA, index);
               intent.putExtra(PLAYER_TYPE_EXTRA, 0);
               this.startService(intent);
            }
         }
         else if (id == R.id.pause) {
            if (this.audioService != null) {
               intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
         }
         else if (id == R.id.stop) {
            if (this.audioService != null) {
               intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
         }
         else if (id == R.id.prev) {
            if (this.isPlayingCurrentPlaylist()) {
               intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
            else {
               if (this.playlist != null) {
                  this.playlist.previous();
                  RecyclerView.Adapter adapter = this.recycler.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
               intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
            else {
               if (this.playlist != null) {
                  playlist.next(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = this.recycler.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
               this.setShuffleMode(Playlist.PlayOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
               this.setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = this.getRepeatMode();
            switch (mode) {
               case OFF: {
                  this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                  break;
               }

               case ONE_TRACK: {
                  this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                  break;
               }

               case ALL_TRACKS: {
                  this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                  break;
               }

               default:
                  break;
            }
         }
      }
   }

   /**
    * Shows one of play and pause: pause only while the service plays this playlist, play in every
    * other case.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean playingThis = playing && this.isPlayingCurrentPlaylist();
      /*
       * Replace play icon with pause icon, or the opposite.
       */
      ImageButton button = null;

      if (this.playButton == null) {
         this.playButton = (ImageButton)findViewById(R.id.play);
      }

      button = this.playButton;
      if (button != null) {
         if (playingThis) {
            button.setVisibility(View.GONE);
         }
         else {
            button.setVisibility(View.VISIBLE);
         }
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      button = this.pauseButton;
      if (button != null) {
         if (playingThis) {
            button.setVisibility(View.VISIBLE);
         }
         else {
            button.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Syncs the player bar with the service. When the service holds this playlist it enables
    * seeking, sets range, times and title, starts the once-a-second updater while playing and
    * installs the seek listener; otherwise it resets the bar to 0:00 and no_track, stops the
    * blinking and redraws the list. seekBar is looked up again on each call, which restores it
    * after onStop nulled it.
    */
   private void updatePlayerUi() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if (this.seekBar != null) {
         if ((this.audioService != null) && this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The service's now-playing text replaces the title only when no title view is
               // cached, no text is known or the text is no_track, so a title set by a broadcast
               // stays; playTrackAt clears titleView to force this update.
               if ((this.titleView == null) || (this.statusText == null) ||
                  this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }
               int progress = this.audioService.getCurrentPosition();
               if (progress != -1) {
                  this.seekBar.setProgress(progress);
                  this.setCurrentTimeText(TimeFormatter.format(progress));
               }
               else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTimeText("0:00");
               }

               // A duration of -1 shows 0:00 as the total.
               int duration = this.audioService.getDuration();
               if (duration != -1) {
                  String text = TimeFormatter.format(duration);
                  this.setTotalTimeText(text);
               }
               else {
                  this.setTotalTimeText("0:00");
               }

               if (this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
            else {
               this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                  // Only drags by the user seek, and only on this playlist; the elapsed text
                  // follows the thumb either way while a service reference exists.
                  if (fromUser) {
                     if (Audio546035.this.audioService != null) {
                        if (Audio546035.this.isPlayingCurrentPlaylist()) {
                           Audio546035.this.audioService.seekTo(value);
                        }
                        Audio546035.this.setCurrentTimeText(TimeFormatter.format(value));
                     }
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {

               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {

               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         }
         else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();

            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Remembers the text in statusText, which is saved across restarts, and shows it if the title
    * view can be found.
    */
   private void setTrackTitle(String title) {
      this.statusText = title;
      if (this.titleView == null) {
         this.titleView = (TextView)this.findViewById(R.id.track_title);
      }
      if (this.titleView != null) {
         this.titleView.setText(title);
      }
   }

   /**
    * Starts a full expansion of the playlist from the resource arrays. The manager's static slot
    * receives a playlist built with only the name, modes and owner class, and the intent carries
    * the array ids, the file name and a request to save afterwards; PlaylistManagerReceiver
    * installs the result on PLAYLIST_EXPANDED. The spinner starts at once.
    */
   private void startPlaylistExpand() {
      Intent intent = new Intent("com.miritix.winniemashaba.Audio546035.PlaylistManager.action.EXPAND", null,
         this.getApplicationContext(), Audio546035_PlaylistManager.class);

      Playlist.Builder builder = new Playlist.Builder(this);
      builder.name = "Audio546035/playlist_987761_861315_546035";
      builder.creationMode = Playlist.CreationMode.AUTOMATIC;
      builder.playOrder = this.getShuffleMode();
      builder.repeatMode = this.getRepeatMode();
      builder.ownerClassName = this.getClass().getName();

      Audio546035_PlaylistManager.setCurrentPlaylist(builder.build());

      intent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio546035_track_files);
      intent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio546035_track_titles);
      intent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio546035_track_descriptions);
      intent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio546035_track_types);

      intent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.FILENAME", "Audio546035_playlist.json");
      intent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      this.startService(intent);
      this.showRefreshProgress();
   }

   /**
    * Marks the row current, takes its item from the adapter and, if both item and service exist,
    * gives the service this playlist and sends PLAY for the row. A service not yet bound is bound
    * with the same intent and updates the bar on connect; otherwise the bar is updated now.
    */
   private void playTrackAt(int index) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
      AudioItem item = null;
      if (adapter != null) {
         item = adapter.getItem(index);
      }

      if ((item != null) && (this.audioService != null)) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startPosition = 0;
         this.audioService.setAutoResume(false);

         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra(CURRENT_TRACK_EXTRA, index);
         startService(intent);

         this.titleView = null;

         if (!this.serviceBound) {
            this.bindRequested = true;
            this.bindService(intent, this.playConnection, Context.BIND_AUTO_CREATE);
         }
         else {
            this.updatePlayerUi();
         }
      }
   }

   private void savePlaybackState() {
      if (this.layoutManager != null) {
         // The first fully visible row is stored as the list position; -1, when no row is fully
         // visible, becomes 0.
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == -1) {
            index = 0;
         }
         SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putInt(LAST_LIST_INDEX_KEY, index);
               if (this.playlist != null) {
                  // Player state and current index are stored with it when a playlist exists.
                  editor.putString(LAST_PLAYLIST_STATE_KEY, this.playlist.playerState.name());
                  editor.putInt(LAST_TRACK_KEY, this.playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Looked up lazily and cached; before the controls exist the call changes nothing.
    */
   private void setTotalTimeText(String text) {
      if (this.totalTimeView == null) {
         this.totalTimeView = (TextView)findViewById(R.id.time_total);
      }

      if (this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }
   }

   private void setCurrentTimeText(String text) {
      if (this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if (this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }
   }

   /**
    * Puts the seek bar at 0 and the elapsed text at 0:00, finding the bar if needed.
    */
   private void resetProgress() {
      if (this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if (this.seekBar != null) {
         this.seekBar.setProgress(0);
      }
      this.setCurrentTimeText("0:00");
   }

   private void startBlinking() {
      if (this.blinker != null) {
         this.blinker.start();
      }
   }

   /**
    * Needs the cached current-time view; once stopped, the text is made visible in case the last
    * tick hid it.
    */
   private void stopBlinking() {
      if ((this.blinker != null) && (this.currentTimeView != null)) {
         this.blinker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Applies audio-service broadcasts to the player bar, ignoring all of them while the service
    * plays some other playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!Audio546035.this.isPlayingCurrentPlaylist()) {
            return;
         }

         if ("com.miritix.winniemashaba.broadcast.STATE_CHANGED".equals(action)) {
            String stateString = intent.getStringExtra("com.miritix.winniemashaba.extra.STATE");

            // Enum.valueOf throws if the extra is absent or names no PlaybackState.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
            switch (state) {
               // Preparing shows the new title and the pause button at once and resets the
               // progress to 0:00.
               case Preparing: {
                  if (Audio546035.this.audioService != null) {
                     Audio546035.this.setTrackTitle(Audio546035.this.audioService.getNowPlayingText());
                  }

                  Audio546035.this.updatePlayPauseButtons(true);
                  Audio546035.this.stopBlinking();

                  if (Audio546035.this.seekBar != null) {
                     Audio546035.this.seekBar.setProgress(0);
                  }
                  Audio546035.this.setCurrentTimeText("0:00");
                  break;
               }

               // Stopped resets progress and shows the play button; a title other than no_track is
               // blanked.
               case Stopped: {
                  Audio546035.this.resetProgress();
                  Audio546035.this.updatePlayPauseButtons(false);
                  Audio546035.this.stopBlinking();
                  if ((Audio546035.this.statusText != null)
                        && !Audio546035.this.statusText.equals(Audio546035.this.getString(R.string.no_track))) {
                     Audio546035.this.setTrackTitle("");
                  }
                  break;
               }

               // Playing runs a full updatePlayerUi, which sets the range and starts the progress
               // updater.
               case Playing: {
                  Audio546035.this.updatePlayerUi();
                  Audio546035.this.updatePlayPauseButtons(true);
                  Audio546035.this.stopBlinking();
                  break;
               }

               // Paused shows play and blinks the elapsed time.
               case Paused: {
                  Audio546035.this.updatePlayPauseButtons(false);
                  Audio546035.this.startBlinking();
                  break;
               }

               default:
                  break;
            }

            // Every state change redraws the list so the row states follow.
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }

         // Seeks reported by the service move the bar and the elapsed text.
         if ("com.miritix.winniemashaba.broadcast.POSITION_CHANGED".equals(action)) {
            if (Audio546035.this.seekBar != null) {
               int seekPosition = intent.getIntExtra("com.miritix.winniemashaba.extra.SEEK_POSITION", 0);
               Audio546035.this.seekBar.setProgress(seekPosition);
               Audio546035.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
            return;
         }

         // An empty text becomes no_track; while the service is stopped, other text is blanked
         // unless the title already reads no_track.
         if ("com.miritix.winniemashaba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String textString = intent.getStringExtra("com.miritix.winniemashaba.extra.NOW_PLAYING_TEXT");
            if ((textString == null) || (textString.length() == 0)) {
               textString = Audio546035.this.getString(R.string.no_track);
            }
            else if ((Audio546035.this.audioService != null)
                  && (Audio546035.this.audioService.getState() == AudioService.PlaybackState.Stopped)
                  && (Audio546035.this.statusText != null)
                  && !Audio546035.this.statusText.equals(Audio546035.this.getString(R.string.no_track))) {
               // A stopped player shows no now-playing text
               textString = "";
            }
            Audio546035.this.setTrackTitle(textString);
            return;
         }

         // The error message replaces the title when present.
         if ("com.miritix.winniemashaba.broadcast.ERROR".equals(action)) {
            String errorText = intent.getStringExtra("com.miritix.winniemashaba.extra.ERROR_MESSAGE");
            if (errorText != null) {
               Audio546035.this.setTrackTitle(errorText);
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Neither RINGTONE_SET nor ERROR changes this screen.
      }
   }

   /**
    * Turns playlist-manager outcomes into screen state. LOADED and EXPANDED install the manager's
    * current playlist with the stored modes, sync it with the service and refresh the list;
    * NOT_LOADED starts an expansion; ERROR stops the spinner after a failed expansion.
    * PLAYLIST_SAVED matches no branch and has no effect.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean replaceQueue = true;
         if ("com.miritix.winniemashaba.Audio546035.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Only hand the new playlist to the service if it plays none or the same one
            if ((Audio546035.this.audioService == null)
                  || ((Audio546035.this.audioService.getPlaylist() != null)
                  && !Audio546035.this.audioService.getPlaylist().isSamePlaylist(Audio546035.this.playlist))) {
               // replaceQueue is false whenever audioService is null, so the service is non-null
               // wherever replaceQueue stays true. The test runs against the old playlist, before
               // it is replaced.
               replaceQueue = false;
            }

            // Get these from before we replaced the playlist with a new one.
            Playlist.RepeatMode repeatMode = Audio546035.this.getRepeatMode();
            Playlist.PlayOrder playOrder = Audio546035.this.getShuffleMode();

            // The new playlist is read from the manager's static slot, not from the broadcast; a
            // null slot leaves the screen as it was.
            Playlist newPlaylist = Audio546035_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null) {
               Audio546035.this.playlist = newPlaylist;
               Audio546035.this.playlist.repeatMode = repeatMode;
               Audio546035.this.playlist.playOrder = playOrder;
               Audio546035.this.syncServicePlaylist(Audio546035.this.playlist);

               Audio546035.this.refreshPlaylistAdapter();
               Audio546035.this.updateModeIndicators();
               // The installed playlist is saved again through the manager.
               Audio546035.this.savePlaylist();

               if (replaceQueue) {
                  Audio546035.this.audioService.setPlaylist(Audio546035.this.playlist);
                  Audio546035.this.audioService.startPosition = 0;
               }

               // The bar is refreshed after the swap, and a paused service on this playlist
               // resumes blinking.
               Audio546035.this.updatePlayerUi();
               if ((Audio546035.this.audioService != null) && Audio546035.this.isPlayingCurrentPlaylist()
                     && (Audio546035.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                  Audio546035.this.startBlinking();
               }
            }
            return;
         }

         if ("com.miritix.winniemashaba.Audio546035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist was loaded, so one is expanded from the resource arrays.
            Audio546035.this.startPlaylistExpand();
            return;
         }

         // Same install steps as LOADED but without saving here, since startPlaylistExpand asked
         // the manager to save after expanding; the spinner is hidden even if no playlist was
         // delivered.
         if ("com.miritix.winniemashaba.Audio546035.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if ((Audio546035.this.audioService == null)
                  || ((Audio546035.this.audioService.getPlaylist() != null)
                  && !Audio546035.this.audioService.getPlaylist().isSamePlaylist(Audio546035.this.playlist))) {
               replaceQueue = false;
            }

            Playlist.RepeatMode repeatMode = Audio546035.this.getRepeatMode();
            Playlist.PlayOrder playOrder = Audio546035.this.getShuffleMode();

            Playlist newPlaylist = Audio546035_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null) {
               Audio546035.this.playlist = newPlaylist;
               Audio546035.this.playlist.repeatMode = repeatMode;
               Audio546035.this.playlist.playOrder = playOrder;
               Audio546035.this.syncServicePlaylist(Audio546035.this.playlist);

               Audio546035.this.refreshPlaylistAdapter();
               Audio546035.this.updateModeIndicators();

               if (replaceQueue) {
                  Audio546035.this.audioService.setPlaylist(Audio546035.this.playlist);
                  Audio546035.this.audioService.startPosition = 0;
               }
            }

            Audio546035.this.hideRefreshProgress();
            return;
         }

         // Only an expansion error changes the screen, by hiding the spinner; save and load errors
         // are ignored. Enum.valueOf throws for a status name it does not know.
         if ("com.miritix.winniemashaba.Audio546035.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.miritix.winniemashaba.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;

                  case ERROR_EXPANDING:
                     Audio546035.this.hideRefreshProgress();
                     return;

                  default:
                     return;
               }
            }
         }
      }
   }
}
