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

public class Audio546026 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextMenuListener {

   private static boolean defaultEnabled = true;
   /**
    * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
    */
   private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

   /**
    * Set only when onToolbarSwatchReady gets a real swatch colour, and used as the background of
    * the music controls bar.
    */
   private int toolbarColor;
   /**
    * The last text given to setTrackTitle, kept even when the title view is missing so it can be
    * saved under "StatusText" and restored in onCreate. Comparing it with the no_track string
    * decides whether a newer title may replace it.
    */
   private String statusText;
   /**
    * Set by playbackConnection and cleared in onDestroy; it is null before the first bind, so
    * nearly every use checks it first.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private boolean cacheBound;
   /**
    * Set by cacheConnection. While it is null, the download and delete menu actions start
    * AudioCacheService with an intent instead of calling it.
    */
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Cancelled and dropped in onStop; its loop checks isCancelled on each track so a cancel ends
    * the pass early.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * The inflated body of dialog 2. onPrepareDialog fills it from the trackInfo fields and
    * onSaveInstanceState reads its scroll offset.
    */
   private View trackInfoView;

   /**
    * Scroll offset of the info dialog's text, saved while the dialog shows and re-applied by a
    * post after the dialog is filled.
    */
   int trackInfoScrollY;
   /**
    * The trackInfo text fields feed the sections of dialog 2; a null or empty field hides that
    * section's heading, line and text. Each is saved and restored under a matching bundle key.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Non-null while a lookup for this item is wanted or running. It is saved as
    * "GettingTrackInfo", and on restore its presence makes onCreate treat track info as still in
    * progress.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * The running lookup; the progress dialog's cancel and onDestroy cancel it, and showTrackInfo
    * and clearTrackInfo drop it.
    */
   MetadataTask trackInfoTask;
   /**
    * The url isNewInfoUrl compares against; a live stream whose uri equals it skips the stats
    * fetch and shows empty stats. Saved and restored under "LastBad7Html".
    */
   volatile String lastFetchedHtml;

   /**
    * True when the resource arrays describe a playlist the manager must expand. Then the playlist
    * comes from a saved file, is saved again in onStop and is reloaded in onRestart.
    */
   private boolean playlistExpandable;
   /**
    * Cleared in onCreate. While true, and with no auto-play track pending, the service connection
    * or a list refresh starts track 0, after which it is cleared again.
    */
   private boolean pendingPlaylistRefresh;
   /**
    * True from onRetainCustomNonConfigurationInstance until the next onPause.
    */
   private boolean configRetained;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * The toolbar refresh item, null until onCreateOptionsMenu keeps it. While it is null,
    * showRefreshProgress can only record startProgressWhenReady.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers that the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
    * shows it then. Saved across re-creation.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the options menu keeps the refresh item; set for expandable playlists, whose files
    * can be expanded again.
    */
   private boolean needRefreshAction;
   /**
    * True while dialog 2 is meant to be showing; its OK button and cancel clear it. In onCreate it
    * makes the playlist load with a max age of 0.
    */
   boolean showingTrackInfo;
   /**
    * The playlist this screen shows. It can be replaced by the service's own instance when both
    * are the same playlist, or by the manager's after a load or expansion.
    */
   private Playlist playlist;
   private AudioCacheController cacheController;

   /**
    * The views below are looked up lazily: a null field means look the view up again by id, and
    * onStop and playTrack null some of them so fresh views are found.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * The app name's string id; -1 until onCreate looks it up.
    */
   int appNameResId = -1;
   /**
    * -1 when no ringtone request is open; otherwise the menu type 1, 2 or 3 waiting on a
    * permission answer. It also serves as the permission request code.
    */
   private int pendingRingtoneType = -1;
   /**
    * Playlist index of the track waiting to become a sound; -1 when none. Cleared together with
    * pendingRingtoneType.
    */
   private int pendingTrackIndex = -1;
   /**
    * Read again from PodcastPreferences on each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * One Toast is reused, so a new message replaces the text of the one on screen instead of
    * queueing another.
    */
   private Toast toast = null;
   /**
    * Starting tints; applyThemeColors replaces both in onCreate and again on each toolbar swatch.
    */
   private int activeIconColor = 0xDFFFFFFF;
   private int inactiveIconColor = 0xDFFFFFFF;
   /**
    * True only between onServiceConnected and a disconnect or onStop.
    */
   private boolean serviceBound = false;
   /**
    * Set when bindService is called and cleared only in onStop, so onStart does not bind a second
    * time and onStop still unbinds after a disconnect.
    */
   private boolean serviceBinding = false;
   /**
    * The menu switches all start true; each gates both the context menu entry and its handler.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareActionVisible = true;
   /**
    * Flipped by the blinker on every tick; starting false makes the first tick hide the time
    * label.
    */
   private boolean blinkVisible = false;
   /**
    * Created with the activity, so runnables posted to it run on the thread whose looper it took,
    * the main thread for an activity.
    */
   private final Handler mainHandler = new Handler();
   /**
    * Rotation of the default display as read in onCreate.
    */
   private int displayRotation = -1;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is consumed
    * once, by whichever of onServiceConnected or refreshPlaylistView first has both a playlist and
    * the service.
    */
   private int pendingAutoPlayTrack = -1;

   private ServiceConnection playbackConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder) {
         // The binder exposes the service through serviceReference; get() can yield null, and the
         // checks that follow allow for that.
         Audio546026.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
         Audio546026.this.serviceBound = true;
         Audio546026.this.updatePlaybackUi();
         // A paused service that is playing this screen's playlist starts the blinking time label
         // straight away.
         if(Audio546026.this.audioService != null && Audio546026.this.isPlayingCurrentPlaylist() && Audio546026.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            Audio546026.this.startTitleBlink();
         }

         // Reconciles the two playlists once both exist. A non-empty service playlist equal to
         // ours replaces ours, so the list shows the service's index and state; an empty or
         // missing one is replaced by ours. A different non-empty playlist in the service is left
         // alone.
         if(Audio546026.this.playlist != null && Audio546026.this.audioService != null) {
            Playlist servicePlaylist = Audio546026.this.audioService.getPlaylist();
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
               if(Audio546026.this.playlist.isSamePlaylist(servicePlaylist)) {
                  Audio546026.this.playlist = servicePlaylist;
                  Audio546026.this.audioService.startPosition = 0;
                  Audio546026.this.audioService.setAutoResume(false);
                  // The adapter must be pointed at the adopted instance too, or the list would
                  // keep drawing the old object.
                  PlaylistAdapter adapter = (PlaylistAdapter)Audio546026.this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               Audio546026.this.audioService.setPlaylist(Audio546026.this.playlist);
               Audio546026.this.audioService.startPosition = 0;
               Audio546026.this.audioService.setAutoResume(false);
            }

            // A pending auto-play track wins over pendingPlaylistRefresh, and both are cleared so
            // the start happens once. Unlike refreshPlaylistView, this path starts playback
            // whatever the service state.
            if(Audio546026.this.pendingAutoPlayTrack >= 0) {
               Audio546026.this.playTrack(Audio546026.this.pendingAutoPlayTrack);
               Audio546026.this.pendingAutoPlayTrack = -1;
               Audio546026.this.pendingPlaylistRefresh = false;
            } else if(Audio546026.this.pendingPlaylistRefresh) {
               Audio546026.this.playTrack(0);
               Audio546026.this.pendingPlaylistRefresh = false;
            }
         }

         // Redrawn last, since the repeat and shuffle lookups can fall back to the service when
         // preferences are missing.
         Audio546026.this.updateModeIcons();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         // Only the bound flag drops; audioService keeps its last reference and serviceBinding
         // stays set.
         Audio546026.this.serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder) {
         Audio546026.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
         Audio546026.this.cacheBound = true;
         // The shared cache file is selected first, then mergeAndDeleteCache is given this
         // screen's own cache file name.
         Audio546026.this.audioCacheService.switchToFile("audio_cache.dat");
         Audio546026.this.audioCacheService.mergeAndDeleteCache("Audio546026_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         Audio546026.this.cacheBound = false;
         // The controller is dropped with the connection so no stale reference outlives the service.
         Audio546026.this.cacheController = null;
      }
   };

   // Toggles the current time label on and off while playback is paused.
   private TitleBlinkTimer blinker = new TitleBlinkTimer(new Runnable() {
      @Override
      public final void run() {
         // Visibility is set from blinkVisible before flipping it, so ticks alternate hidden and
         // shown. stopTitleBlink forces the label visible afterwards, whatever tick it stopped on.
         if(Audio546026.this.currentTimeView != null) {
            Audio546026.this.currentTimeView.setVisibility(Audio546026.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
            Audio546026.this.blinkVisible = !Audio546026.this.blinkVisible;
         }
      }
   });

   /**
    * Refreshes the seek bar and time label, then reschedules itself every 1000 ms only while the
    * service reports playing, so it stops on its own after a pause or stop. updatePlaybackUi
    * starts it.
    */
   private Runnable seekBarUpdater = new Runnable() {
      @Override
      public final void run() {
         if(Audio546026.this.audioService != null) {
            if(Audio546026.this.seekBar != null) {
               int currentPosition = Audio546026.this.audioService.getCurrentPosition();
               // A position of -1 means the service has none; the label then shows 0:00.
               if(currentPosition != -1) {
                  Audio546026.this.seekBar.setProgress(currentPosition);
                  Audio546026.this.setCurrentTime(TimeFormatter.format(currentPosition));
               } else {
                  Audio546026.this.seekBar.setProgress(currentPosition);
                  Audio546026.this.setCurrentTime("0:00");
               }

               if(Audio546026.this.audioService.isPlaying()) {
                  Audio546026.this.seekBar.postDelayed(Audio546026.this.seekBarUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Builds the share text for an item: the title with any non-empty album, artist and year in
    * parentheses, then the uri when it is shareable, all passed to the listening_to format.
    */
   private String describeNowPlaying(AudioItem item) {
      String result = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Details are joined by ", " in the order album, artist, year, skipping empty ones.
            // Example: title "Intro", no album, artist "Band", year "2001" gives "Intro (Band,
            // 2001)"; with only a year it gives "Intro (2001)".
            if(hasAlbum || hasArtist || hasYear) {
               String text = title + " (";
               if(hasAlbum) {
                  text = text + album;
                  if(hasArtist) {
                     text = text + ", " + artist;
                  }

                  if(hasYear) {
                     text = text + ", " + year;
                  }
               } else if(hasArtist) {
                  text = text + artist;
                  if(hasYear) {
                     text = text + ", " + year;
                  }
               } else if(hasYear) {
                  text = text + year;
               }

               title = text + ")";
            }

            // Only a shareable uri is appended, after a space.
            if(item.hasShareableUri()) {
               result = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
               result = title;
            }
         } else {
            // With no title the uri alone is used, and with neither the result stays empty.
            String uri = item.uri;
            if(uri != null && uri.length() > 0) {
               result = item.uri;
            }
         }
      }

      return this.getString(R.string.listening_to, result);
   }

   private void requestStorageAndSetRingtone(int ringtoneType, int trackIndex) {
      this.pendingRingtoneType = ringtoneType;
      this.pendingTrackIndex = trackIndex;
      // Any result but PERMISSION_GRANTED defers the work until the permission answer arrives,
      // and the pending fields carry the type and track across that wait.
      if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // When a rationale should be shown, a confirm dialog comes first. Its OK asks for the
         // permission, while the cancel button, any other button and dismissal drop the pending
         // request.
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                     Audio546026.this.pendingRingtoneType = -1;
                     Audio546026.this.pendingTrackIndex = -1;
                     return;
                  case DialogInterface.BUTTON_POSITIVE:
                     // The request code is the pending menu type, so onRequestPermissionsResult
                     // knows which sound type was being set.
                     ActivityCompat.requestPermissions(Audio546026.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio546026.this.pendingRingtoneType);
                     return;
                  default:
                     Audio546026.this.pendingRingtoneType = -1;
                     Audio546026.this.pendingTrackIndex = -1;
                     return;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio546026.this.pendingRingtoneType = -1;
                  Audio546026.this.pendingTrackIndex = -1;
               }
            });
            return;
         }

         // No rationale needed: ask directly, with the menu type as request code. The work then
         // continues in onRequestPermissionsResult.
         ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
         return;
      }

      // Menu types 1, 2 and 3 become the RingtoneManager types of ringtone, notification and alarm.
      // getRingtoneTypeLabel accepts only those, so passing the menu value 3 straight through
      // would throw there.
      switch(ringtoneType) {
      case 1:
         this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
         break;
      case 2:
         this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
         break;
      case 3:
         this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
         break;
      default:
         break;
      }

      // Cleared after the work is done so a later permission answer or settings result cannot
      // repeat it.
      this.pendingRingtoneType = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * Asks the playlist manager to load the saved json playlist no older than maxAge milliseconds.
    * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
    * receiver expand the playlist from resource files.
    */
   private void loadPlaylist(long maxAge) {
      Intent intent = new Intent("com.miritix.winniemashaba.Audio546026.PlaylistManager.action.LOAD", null, this, Audio546026_PlaylistManager.class);
      intent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.FILENAME", "Audio546026_playlist.json");
      // Callers pass 86400000, which is 24 hours, or 0 when onCreate is restoring track info.
      intent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      this.startService(intent);
   }

   /**
    * Delivers a finished lookup. The task fields are cleared at once, and all dialog work is
    * posted to mainHandler so it runs on the handler's thread whatever thread calls this.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastStats stats) {
      this.trackInfoTask = null;
      this.pendingTrackInfoItem = null;
      if(this.mainHandler != null) {
         this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
               // The progress dialog is removed before the info dialog opens.
               Audio546026.this.removeDialog(3);
               String shoutcastInfo;
               // Stats count only when present and not the shared empty() instance; empty stats
               // leave the stream section hidden.
               if(stats != null && stats != ShoutcastStats.empty()) {
                  String lineSeparator = System.getProperty("line.separator");
                  if(stats.getSongTitle().length() > 0) {
                     // Example: item title "Radio" and song title "Song" give "Radio", two line
                     // separators, then "Song".
                     Audio546026.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
                  } else {
                     Audio546026.this.trackInfoTitle = item.title;
                  }

                  shoutcastInfo = Audio546026.this.getString(stats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio546026.this.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator + Audio546026.this.getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator + Audio546026.this.getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator + Audio546026.this.getString(R.string.metadata_bitrate, stats.bitrate);
               } else {
                  Audio546026.this.trackInfoTitle = item.title;
                  shoutcastInfo = "";
               }

               Audio546026.this.trackInfoShoutcast = shoutcastInfo;
               // Artist, album and year are blanked so sections filled for an earlier track are
               // hidden now.
               Audio546026.this.trackInfoArtist = "";
               Audio546026.this.trackInfoAlbum = "";
               Audio546026.this.trackInfoYear = "";
               Audio546026.this.trackInfoDescription = item.description;
               Audio546026.this.trackInfoScrollY = 0;
               Audio546026.this.showingTrackInfo = true;
               // onPrepareDialog fills dialog 2 from the fields just set.
               Audio546026.this.showDialog(2);
               Audio546026.this.isNewInfoUrl(item.uri);
            }
         });
      }
   }

   /**
    * Tints the shuffle indicator: SHUFFLE keeps the current drawable with the active tint,
    * SEQUENTIAL resets the drawable with the inactive tint.
    */
   private void updateShuffleIcon(Playlist.PlayOrder playOrder) {
      ImageButton indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(indicator != null) {
         int tintColor;
         switch(playOrder) {
         case SEQUENTIAL:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            tintColor = this.inactiveIconColor;
            break;
         case SHUFFLE:
            tintColor = this.activeIconColor;
            break;
         default:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            indicator.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies a play order to this screen's playlist and to the service's, redraws the icon, stores
    * the order's name under "PLAYLIST_MODE" for getShuffleMode, and toasts the message when one is
    * given.
    */
   private void setShuffleMode(Playlist.PlayOrder playOrder, String message) {
      if(this.playlist != null) {
         this.playlist.playOrder = playOrder;
         if(playOrder == Playlist.PlayOrder.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist currentPlaylist;
      if(this.audioService != null) {
         currentPlaylist = this.audioService.getPlaylist();
      } else {
         currentPlaylist = null;
      }

      if(currentPlaylist != null) {
         currentPlaylist.playOrder = playOrder;
         // The service's playlist is shuffled too, unless sharesOrderWith reports that it shares
         // its order with ours.
         if(playOrder == Playlist.PlayOrder.SHUFFLE && (this.playlist != null ? !currentPlaylist.sharesOrderWith(this.playlist) : true)) {
            currentPlaylist.shuffle();
         }
      }

      this.updateShuffleIcon(playOrder);
      SharedPreferences preferences = this.getAudioPrefs();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", playOrder.name());
            // commit writes synchronously, so the new mode is stored before the toast appears.
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * Sets the repeat indicator: OFF shows the plain drawable with the inactive tint, ONE_TRACK the
    * repeat-one drawable and ALL_TRACKS the plain drawable, both with the active tint.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(indicator != null) {
         int tintColor;
         switch(mode) {
         case OFF:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            tintColor = this.inactiveIconColor;
            break;
         case ONE_TRACK:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            tintColor = this.activeIconColor;
            break;
         case ALL_TRACKS:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            tintColor = this.activeIconColor;
            break;
         default:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicator.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies a repeat mode to the service and this screen's playlist, redraws the icon, stores it
    * under "REPEAT_MODE" for getRepeatMode, and toasts the message when one is given. The options
    * menu passes null, so it shows no toast.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }

      this.updateRepeatIcon(repeatMode);
      SharedPreferences preferences = this.getAudioPrefs();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * Both buttons share one listener, which tells them apart by the which argument; dismissing by
    * back or outside touch goes to cancelListener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Exactly one of play and pause is shown.
    */
   private void updatePlayPauseButtons(boolean playing) {
      // Playing counts only when the service is playing this screen's playlist, so playback of
      // another list still shows the play button here.
      boolean isPlaying = playing && this.isPlayingCurrentPlaylist();
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(isPlaying) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(isPlaying) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }
   }

   // True when the cached file for the given path is present on disk.
   private boolean cachedFileExists(String path) {
      return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getItemPath(path)).exists();
   }

   /**
    * Drops the running lookup, its item and the fields of the track shown before.
    */
   void clearTrackInfo() {
      this.trackInfoTask = null;
      this.pendingTrackInfoItem = null;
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
      this.removeDialog(2);
   }

   /**
    * false for a null url. Otherwise true whenever the url differs from lastFetchedHtml.
    */
   private boolean isNewInfoUrl(String currentUrl) {
      return currentUrl != null && !currentUrl.equals(this.lastFetchedHtml);
   }

   /**
    * Explains the need to write system settings, then opens the system screen for this package.
    * The pending fields carry the request until onActivityResult gets request code 50.
    */
   private void requestWriteSettingsAndSetRingtone(int ringtoneType, int trackIndex) {
      this.pendingRingtoneType = ringtoneType;
      this.pendingTrackIndex = trackIndex;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case DialogInterface.BUTTON_NEGATIVE:
               Audio546026.this.pendingRingtoneType = -1;
               Audio546026.this.pendingTrackIndex = -1;
               return;
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
               // ACTION_MANAGE_WRITE_SETTINGS takes the app's package uri so the system shows this
               // app's switch.
               intent.setData(Uri.parse("package:com.miritix.winniemashaba"));
               Audio546026.this.startActivityForResult(intent, 50);
               return;
            default:
               Audio546026.this.pendingRingtoneType = -1;
               Audio546026.this.pendingTrackIndex = -1;
               return;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio546026.this.pendingRingtoneType = -1;
            Audio546026.this.pendingTrackIndex = -1;
         }
      });
   }

   // Hands the freshly loaded playlist to the service, keeping its current track when the service plays the same list.
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Does nothing when there is no service or no new playlist.
      if(this.audioService != null && newPlaylist != null) {
         Playlist currentQueue = this.audioService.getPlaylist();
         if(currentQueue != null) {
            Playlist.ensureInitialized();
            // When the service already holds the exact object, its index is used as it is.
            if(!currentQueue.isSameObject(this.playlist)) {
               // A different playlist in the service is left untouched, and the new one is not
               // handed over.
               if(!currentQueue.isSamePlaylist(newPlaylist)) {
                  return;
               }

               // The service's index is kept when its item matches the playing item; otherwise the
               // playing item is searched in the new list, first as an item and then by uri.
               // Example: the service plays an item stored at 4 that now sits at 2, so the new
               // index is 2.
               int newIndex = currentQueue.getCurrentIndex();
               if(newIndex == -1 || !AudioItem.areSame(currentQueue.getItem(newIndex), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     newIndex = newPlaylist.indexOf(currentItem);
                     if(newIndex == -1) {
                        newIndex = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     newIndex = -1;
                  }
               }

               // An index of -1 or one out of range leaves the new playlist's own index as it was.
               if(newPlaylist.isValidIndex(newIndex)) {
                  newPlaylist.setCurrentIndex(newIndex);
               }
            }

            // The new playlist takes over the service's playback state before the hand-over.
            newPlaylist.playerState = this.audioService.getState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startPosition = 0;
      }
   }

   /**
    * Null or empty text shows nothing.
    */
   private void showToast(String text) {
      if(text != null && text.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(text);
            this.toast.show();
         }
      }
   }

   /**
    * Recomputes the active and inactive tints and applies them to the control bar. A textColor of
    * -1 means no swatch colour, and the toolbar theme's normal control colour is used instead.
    */
   private void applyThemeColors(int textColor) {
      if(textColor == -1) {
         int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if(themeResId != 0) {
            this.activeIconColor = ThemeUtils.getControlNormalColor(ThemeUtils.getThemedContext(this, themeResId));
         }
      } else {
         this.activeIconColor = textColor;
      }

      // Without a resolvable toolbar theme, the inactive tint equals the active one.
      this.inactiveIconColor = this.activeIconColor;
      int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if(themeResId != 0) {
         this.inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.activeIconColor);
      }

      ImageView playImage = (ImageView)this.findViewById(R.id.play);
      if(playImage != null) {
         playImage.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseImage = (ImageView)this.findViewById(R.id.pause);
      if(pauseImage != null) {
         pauseImage.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleTextView = (TextView)this.findViewById(R.id.track_title);
      if(titleTextView != null) {
         titleTextView.setTextColor(this.activeIconColor);
      }

      TextView currentTimeTextView = (TextView)this.findViewById(R.id.time_current);
      if(currentTimeTextView != null) {
         currentTimeTextView.setTextColor(this.activeIconColor);
      }

      ImageView prevImage = (ImageView)this.findViewById(R.id.prev);
      if(prevImage != null) {
         prevImage.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextImage = (ImageView)this.findViewById(R.id.next);
      if(nextImage != null) {
         nextImage.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleImage = (ImageView)this.findViewById(R.id.indicator_shuffle);
      // Shuffle and repeat start with the inactive tint here; updateModeIcons sets their mode
      // tints.
      if(shuffleImage != null) {
         shuffleImage.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatImage = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(repeatImage != null) {
         repeatImage.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalTimeTextView = (TextView)this.findViewById(R.id.time_total);
      if(totalTimeTextView != null) {
         totalTimeTextView.setTextColor(this.activeIconColor);
      }
   }

   private void setAsRingtone(int trackIndex, int ringtoneType) {
      // Any storage state but MEDIA_MOUNTED refuses the request with a toast.
      if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         // An index outside the playlist leaves item null and ends at the error toast.
         if(this.playlist != null) {
            AudioItem item = null;
            if(this.playlist.isValidIndex(trackIndex)) {
               item = this.playlist.getItem(trackIndex);
            }

            if(item != null) {
               // Live streams cannot be set. The message names the sound type, so ringtoneType
               // must be a RingtoneManager type here.
               if(item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                  return;
               }

               // A ringtone needs a phone radio. Notification and alarm sounds are allowed on
               // devices without one.
               if(!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               // The work is handed to SetRingtoneService with the item, the playlist's audio
               // folder and the RingtoneManager type; its result broadcasts go to
               // SetRingtoneReceiver.
               Intent serviceIntent = new Intent(this, SetRingtoneService.class);
               serviceIntent.putExtra("com.miritix.winniemashaba.SetRingtoneService.AUDIO_ITEM", item);
               serviceIntent.putExtra("com.miritix.winniemashaba.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
               serviceIntent.putExtra("com.miritix.winniemashaba.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               this.startService(serviceIntent);
               return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
   }

   /**
    * The total time label is looked up once and then reused.
    */
   private void setTotalTime(String totalTime) {
      if(this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(totalTime);
      }
   }

   /**
    * Starts a track: moves this screen's playlist to the index, hands the playlist to the service,
    * and sends a play intent carrying the index.
    */
   private void playTrack(int trackIndex) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(trackIndex);
      }

      // The item comes from the adapter, so this needs recyclerView set up by onCreate. Without an
      // item or a service, only the playlist index moves.
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
      if(item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startPosition = 0;
         this.audioService.setAutoResume(false);
         // The intent targets the running service's own class and play action.
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.miritix.winniemashaba.extra.TRACK_INDEX", trackIndex);
         this.startService(intent);
         // The title view is looked up again on the next setTrackTitle, so a new title is written
         // to the current view.
         this.titleView = null;
         // When not yet bound, the UI refresh happens in onServiceConnected after binding.
         if(!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         this.updatePlaybackUi();
      }
   }

   private void setCurrentTime(String currentTime) {
      if(this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(currentTime);
      }
   }

   /**
    * Accepts only the RingtoneManager types of ringtone, notification and alarm. Any other value
    * throws IllegalArgumentException.
    */
   private String getRingtoneTypeLabel(int ringtoneType) {
      switch(ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
         return this.getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
         return this.getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
         return this.getString(R.string.alarm_sound);
      default:
         throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
   }

   /**
    * Shows a title in the control bar and records it in statusText, which is saved and compared
    * with no_track elsewhere.
    */
   private void setTrackTitle(String title) {
      this.statusText = title;
      if(this.titleView == null) {
         this.titleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.titleView != null) {
         this.titleView.setText(title);
      }
   }

   /**
    * Asks the playlist manager to rebuild the playlist from the resource arrays, save it to the
    * json file and report back, and shows the refresh spinner meanwhile.
    */
   private void expandPlaylistFromFiles() {
      Intent intent = new Intent("com.miritix.winniemashaba.Audio546026.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio546026_PlaylistManager.class);
      // The template playlist carries the current shuffle and repeat modes and this class as
      // owner. It travels through the manager's static setter, not in the intent.
      Playlist.Builder builder = new Playlist.Builder(this);
      builder.name = "Audio546026/playlist_987761_861315_546026";
      builder.creationMode = Playlist.CreationMode.AUTOMATIC;
      builder.playOrder = this.getShuffleMode();
      builder.repeatMode = this.getRepeatMode();
      builder.ownerClassName = this.getClass().getName();
      Audio546026_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio546026_track_files);
      intent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio546026_track_titles);
      intent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio546026_track_descriptions);
      intent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio546026_track_types);
      intent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.FILENAME", "Audio546026_playlist.json");
      // With this flag the expanded playlist is also written to the json file.
      intent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      // The receiver hides the spinner on PLAYLIST_EXPANDED, or on an ERROR whose status is
      // ERROR_EXPANDING.
      this.showRefreshProgress();
   }

   /**
    * Shows this screen's playlist in the list, restores the scroll position and, once both
    * playlist and service exist, runs any pending auto-play.
    */
   private void refreshPlaylistView() {
      if(this.recyclerView == null) {
         return;
      }

      // The first call creates the adapter with this activity as click and context-menu listener;
      // later calls only swap its playlist.
      if(this.recyclerView.getAdapter() == null) {
         this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio546026));
      } else {
         PlaylistAdapter listAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
         if(listAdapter != null) {
            listAdapter.setPlaylist(this.playlist);
         }
      }

      // "listIndex" lives in the activity's private preferences, written by saveListPosition,
      // apart from the shared audio preferences.
      SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
      if(preferences != null) {
         int first = preferences.getInt("listIndex", 0);
         if(this.layoutManager != null) {
            this.layoutManager.scrollToPosition(first);
         }
      }

      // Without the service, the pending start stays for onServiceConnected.
      if(this.playlist != null && this.audioService != null) {
         boolean playCurrent;
         if(this.pendingAutoPlayTrack >= 0) {
            playCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // Since && binds tighter than ||, this reads: stopped, or paused on a different
            // playlist. Playing anything, or being paused on this playlist, leaves playback alone.
            if(this.audioService.isStopped() || this.audioService.isPaused() && !playCurrent) {
               this.playTrack(this.pendingAutoPlayTrack);
            }

            // The auto-play request is spent here even when playback was left alone.
            this.pendingAutoPlayTrack = -1;
         } else {
            // With no auto-play and no pending refresh, nothing more is done.
            if(!this.pendingPlaylistRefresh) {
               return;
            }

            playCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !playCurrent) {
               this.playTrack(0);
            }
         }

         this.pendingPlaylistRefresh = false;
      }
   }

   /**
    * The shared audio preferences file holds the shuffle and repeat modes.
    */
   private SharedPreferences getAudioPrefs() {
      return this.getSharedPreferences("com.miritix.winniemashaba.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Reads the stored repeat mode, OFF when none is stored. valueOf throws on a stored name that
    * is not a RepeatMode.
    */
   private Playlist.RepeatMode getRepeatMode() {
      SharedPreferences uiPreferences = this.getAudioPrefs();
      Playlist.RepeatMode mode;
      if(uiPreferences != null) {
         mode = Playlist.RepeatMode.valueOf(uiPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      } else {
         mode = null;
      }

      // The playlist and then the service are asked only when no preferences were available.
      if(mode == null) {
         if(this.playlist != null) {
            return this.playlist.repeatMode;
         }

         if(this.audioService != null) {
            return this.audioService.getRepeatMode();
         }

         mode = Playlist.RepeatMode.OFF;
      }

      return mode;
   }

   /**
    * Same lookup as getRepeatMode for the play order, defaulting to SEQUENTIAL; the playlist and
    * service are fallbacks only when preferences are missing.
    */
   private Playlist.PlayOrder getShuffleMode() {
      SharedPreferences uiPreferences = this.getAudioPrefs();
      Playlist.PlayOrder mode;
      if(uiPreferences != null) {
         mode = Playlist.PlayOrder.valueOf(uiPreferences.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));
      } else {
         mode = null;
      }

      if(mode == null) {
         if(this.playlist != null) {
            return this.playlist.playOrder;
         }

         if(this.audioService != null) {
            return this.audioService.getPlayOrder();
         }

         mode = Playlist.PlayOrder.SEQUENTIAL;
      }

      return mode;
   }

   /**
    * Stores the first fully visible row, plus the playlist's player state and current index, in
    * the activity's private preferences.
    */
   private void saveListPosition() {
      if(this.layoutManager != null) {
         // -1 when no row is fully visible, stored as 0 so the list scrolls to the top next time.
         int first = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(first == -1) {
            first = 0;
         }

         SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
         if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
               editor.putInt("listIndex", first);
               if(this.playlist != null) {
                  // Saved as the enum name.
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * The gate used throughout: the service exists and is playing a playlist equal to this
    * screen's.
    */
   private boolean isPlayingCurrentPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
   }

   /**
    * Before API 23 there is no runtime write-settings permission, so writing counts as allowed.
    */
   private boolean canWriteSystemSettings() {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }

      return true;
   }

   private boolean hasPhoneService() {
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager is treated as having a phone.
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Replaces the refresh action with a progress layout. Before the menu exists the request is
    * recorded, and onCreateOptionsMenu replays it.
    */
   private void showRefreshProgress() {
      if(this.refreshMenuItem != null) {
         MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
         this.startProgressWhenReady = false;
      } else {
         this.startProgressWhenReady = true;
      }
   }

   /**
    * Clears the pending flag too, so a rebuilt menu does not bring the spinner back.
    */
   private void hideRefreshProgress() {
      if(this.refreshMenuItem != null) {
         MenuItemCompat.setActionView(this.refreshMenuItem, null);
      }

      this.startProgressWhenReady = false;
   }

   /**
    * Redraws the control bar from the service. With this playlist playing it fills the seek bar,
    * labels and title and starts the updater; otherwise it resets everything to no track.
    */
   private void updatePlaybackUi() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         // The seek bar is looked up fresh on every call, since onStop forgets it.
         if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.isPrepared()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The service's now-playing text replaces the title only when nothing useful is
               // shown, so a title already written by a broadcast stays.
               if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getCurrentPosition();
               String progressStr;
               if(position != -1) {
                  this.seekBar.setProgress(position);
                  progressStr = TimeFormatter.format(position);
               } else {
                  this.seekBar.setProgress(0);
                  progressStr = "0:00";
               }

               this.setCurrentTime(progressStr);
               int duration = this.audioService.getDuration();
               this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
               // The updater is started only while playing; it stops itself once playback stops.
               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // Replaced on every call. Only user drags seek, and only while this playlist is
            // playing; the time label follows the drag in either case.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if(fromUser && Audio546026.this.audioService != null) {
                     if(Audio546026.this.isPlayingCurrentPlaylist()) {
                        Audio546026.this.audioService.seekTo(progress);
                     }

                     Audio546026.this.setCurrentTime(TimeFormatter.format(progress));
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
            return;
         }

         // Reached when the service is missing or plays another playlist.
         this.seekBar.setEnabled(false);
         this.seekBar.setProgress(0);
         this.updatePlayPauseButtons(false);
         this.setCurrentTime("0:00");
         this.setTotalTime("0:00");
         this.setTrackTitle(this.getString(R.string.no_track));
         this.stopTitleBlink();
         // The list is redrawn so rows no longer show this playlist as playing.
         RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
         if(adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Passes the playlist through the manager's static setter, then asks the manager to write it to
    * the json file.
    */
   private void savePlaylistFile() {
      Intent intent = new Intent("com.miritix.winniemashaba.Audio546026.PlaylistManager.action.SAVE", null, this, Audio546026_PlaylistManager.class);
      intent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.FILENAME", "Audio546026_playlist.json");
      Audio546026_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * Starts the timer that toggles the current time label.
    */
   private void startTitleBlink() {
      if(this.blinker != null) {
         this.blinker.start();
      }
   }

   /**
    * The label is forced visible in case the timer stopped on a hidden tick; nothing happens
    * before the label has been looked up.
    */
   private void stopTitleBlink() {
      if(this.blinker != null && this.currentTimeView != null) {
         this.blinker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Redraws both indicators from the stored modes.
    */
   private void updateModeIcons() {
      this.updateShuffleIcon(this.getShuffleMode());
      this.updateRepeatIcon(this.getRepeatMode());
   }

   /**
    * A negative position is ignored.
    */
   @Override
   public final void onPlaylistItemClick(int position) {
      if(position < 0) {
         return;
      }

      this.playTrack(position);
   }

   /**
    * The group id holds the action and the item id holds the row position; onContextItemSelected
    * reads both back. Groups 1 to 3 are the sound types, 4 is share and 6 is track info.
    */
   @Override
   public final void onCreatePlaylistItemContextMenu(ContextMenu menu, int position) {
      if(this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if(item != null) {
            // Track info is offered only when the row has an item.
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // Ringtone is also hidden on devices without a phone radio.
         if(this.ringtoneMenuEnabled && this.hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio546026_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return navigationHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Request code 50 is the return from the write-settings screen. If writing is now allowed, the
    * pending request continues to the storage step; otherwise it is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      if(requestCode == 50) {
         // The result code is not used; the permission is checked again instead.
         if(this.canWriteSystemSettings()) {
            if(this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
               this.requestStorageAndSetRingtone(this.pendingRingtoneType, this.pendingTrackIndex);
            }
         } else {
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, intent);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Handles the control bar buttons. Prev and next steer the service when it plays this playlist;
    * otherwise only the local index moves and the list redraws.
    */
   @Override
   public void onClick(View view) {
      if(view != null) {
         int viewId = view.getId();
         if(viewId == R.id.play) {
            if(this.audioService != null) {
               // Play hands this screen's playlist to the service first, so it resumes this list
               // and not another.
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startPosition = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               // The index defaults to 0 when there is no playlist.
               intent.putExtra("com.miritix.winniemashaba.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               intent.putExtra("com.miritix.winniemashaba.extra.PLAYER_TYPE", 0);
               this.startService(intent);
            }
         } else if(viewId == R.id.pause) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
         } else if(viewId == R.id.stop) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
         } else if(viewId == R.id.prev) {
            // isPlayingCurrentPlaylist also guarantees audioService is set before it is used.
            if(this.isPlayingCurrentPlaylist()) {
               this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(viewId == R.id.next) {
            if(this.isPlayingCurrentPlaylist()) {
               this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
            if(this.getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
               this.setShuffleMode(Playlist.PlayOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if(viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            switch(this.getRepeatMode()) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            default:
               break;
            }
         }
      }
   }

   /**
    * Runs the context action chosen for a row. Every case that breaks out of the switch still ends
    * at the return true below, so only unknown groups and an item id of -1 reach super.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The item id is the row position set when the menu was built.
      int position = item.getItemId();
      if(position != -1) {
         int groupId = item.getGroupId();
         // Group 6 is track info, handled after the switch.
         if(groupId != 6) {
            switch(groupId) {
            case 1:
               if(this.ringtoneMenuEnabled) {
                  // When settings can already be written, the work goes straight to the storage
                  // permission step; otherwise the write-settings step comes first.
                  if(this.canWriteSystemSettings()) {
                     this.requestStorageAndSetRingtone(1, position);
                  } else {
                     this.requestWriteSettingsAndSetRingtone(1, position);
                  }

                  return true;
               }
               break;
            case 2:
               if(this.notificationMenuEnabled) {
                  if(this.canWriteSystemSettings()) {
                     this.requestStorageAndSetRingtone(2, position);
                  } else {
                     this.requestWriteSettingsAndSetRingtone(2, position);
                  }

                  return true;
               }
               break;
            case 3:
               if(this.alarmMenuEnabled) {
                  if(this.canWriteSystemSettings()) {
                     this.requestStorageAndSetRingtone(3, position);
                  } else {
                     this.requestWriteSettingsAndSetRingtone(3, position);
                  }

                  return true;
               }
               break;
            case 4:
               if(this.shareMenuEnabled) {
                  // Share sends the item's description as plain text, or a listening_to message
                  // with the app name when the description is empty.
                  Intent shareIntent = null;
                  if(this.playlist != null) {
                     AudioItem shareItem = this.playlist.getItem(position);
                     if(shareItem != null) {
                        String description = this.describeNowPlaying(shareItem);
                        String shareText = description.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : description;
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if(shareIntent != null) {
                     this.startActivity(shareIntent);
                     return true;
                  }
               }
               break;
            // Download then play: the play intent for this row goes into a PendingIntent that the
            // cache fires when the download completes.
            case 11:
               if(this.playlist != null) {
                  AudioItem downloadItem = this.playlist.getItem(position);
                  if(downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                     // Two separate request ids keep the load and play PendingIntents from
                     // matching and replacing each other.
                     int pendingRequestId = PendingRequestIds.next();
                     Playlist pendingPlaylist = this.playlist;
                     String playTitle = downloadItem.title;
                     Intent playIntent = new Intent("com.miritix.winniemashaba.audio.action.PLAY", null, this, AudioService.class);
                     playIntent.putExtra("com.miritix.winniemashaba.extra.TRACK_INDEX", position);
                     playIntent.putExtra("com.miritix.winniemashaba.extra.PLAYER_TYPE", 0);
                     if(pendingPlaylist != null) {
                        playIntent.putExtra("com.miritix.winniemashaba.extra.PLAYLIST_ID", pendingPlaylist.id);
                     }

                     playIntent.putExtra("com.miritix.winniemashaba.extra.PLAYLIST_MANAGER_PREFIX", Audio546026_PlaylistManager.getActionPrefix());
                     if(playTitle != null && !playTitle.isEmpty()) {
                        playIntent.putExtra("com.miritix.winniemashaba.extra.TITLE", playTitle);
                     }

                     Intent loadIntent = Audio546026_PlaylistManager.createLoadIntent(this, "Audio546026_playlist.json");
                     // A PendingIntent that reloads the saved playlist travels inside the play
                     // intent.
                     playIntent.putExtra("com.miritix.winniemashaba.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingRequestIds.next(), loadIntent, 0));
                     PendingIntent onDownloadComplete = PendingIntent.getService(this, pendingRequestId, playIntent, 0);
                     if(onDownloadComplete != null) {
                        // Without a bound cache service, the same request is sent as a DOWNLOAD
                        // intent with AUTOPLAY set.
                        if(this.audioCacheService != null) {
                           this.audioCacheService.requestDownload(downloadItem.uri, false, true, onDownloadComplete);
                        } else {
                           Intent cacheIntent = new Intent("com.miritix.winniemashaba.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                           cacheIntent.putExtra("com.miritix.winniemashaba.extra.FROM_URI", downloadItem.uri);
                           cacheIntent.putExtra("com.miritix.winniemashaba.extra.AUTOPLAY", true);
                           cacheIntent.putExtra("com.miritix.winniemashaba.extra.AUTOPLAY_INTENT", onDownloadComplete);
                           this.startService(cacheIntent);
                        }
                        return true;
                     }

                     // A missing PendingIntent shows an error, yet the action still counts as
                     // handled.
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     return true;
                  }
               }
               break;
            // Download only: no autoplay, through the bound cache service or a DOWNLOAD intent.
            case 12:
               if(this.playlist != null) {
                  AudioItem downloadItem = this.playlist.getItem(position);
                  if(downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                     if(this.audioCacheService != null) {
                        this.audioCacheService.downloadItem(downloadItem.uri);
                        return true;
                     }

                     Intent cacheIntent = new Intent("com.miritix.winniemashaba.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.miritix.winniemashaba.extra.FROM_URI", downloadItem.uri);
                     cacheIntent.putExtra("com.miritix.winniemashaba.extra.AUTOPLAY", false);
                     this.startService(cacheIntent);
                     return true;
                  }
               }
               break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
               if(this.playlist != null && this.audioCacheService != null) {
                  AudioItem cancelItem = this.playlist.getItem(position);
                  if(cancelItem != null) {
                     this.audioCacheService.cancelDownload(cancelItem.uri);
                     return true;
                  }
               }
               break;
            // Groups 14 and 15 both start the row's track.
            case 14:
            case 15:
               this.playTrack(position);
               return true;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            case 16:
               if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                  this.audioService.startPosition = 0;
                  this.audioService.setAutoResume(false);
                  Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                  this.startService(pauseIntent);
                  return true;
               }
               break;
            case 17:
               if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                  this.audioService.startPosition = 0;
                  this.audioService.setAutoResume(false);
                  Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                  this.startService(stopIntent);
                  return true;
               }
               break;
            // Rewind: the current track of the playing list is seeked to 0 and its saved progress
            // reset; any other row only has its saved progress reset, which needs the cache
            // service.
            case 18:
               if(this.audioService != null && this.playlist != null) {
                  boolean clearSelectedTrackCacheState = false;
                  if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                     this.audioService.startPosition = 0;
                     this.audioService.setAutoResume(false);
                     this.audioService.seekTo(0);
                     if(this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                     }

                     clearSelectedTrackCacheState = true;
                  } else if(this.audioCacheService != null) {
                     this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                     clearSelectedTrackCacheState = true;
                  }

                  if(clearSelectedTrackCacheState) {
                     RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                     }
                  }
               }
               break;
            // Deletes the cached file, through the bound cache service or a DELETE intent.
            case 19:
               if(this.playlist != null) {
                  AudioItem cacheItem = this.playlist.getItem(position);
                  if(cacheItem != null) {
                     if(this.audioCacheService != null) {
                        this.audioCacheService.deleteItem(cacheItem.uri);
                        return true;
                     }

                     Intent deleteIntent = new Intent("com.miritix.winniemashaba.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.miritix.winniemashaba.extra.FROM_URI", cacheItem.uri);
                     this.startService(deleteIntent);
                     return true;
                  }
               }
               break;
            default:
               return super.onContextItemSelected(item);
            }
         } else if(this.playlist != null) {
            AudioItem infoItem = this.playlist.getItem(position);
            if(infoItem != null) {
               this.pendingTrackInfoItem = infoItem;
               this.showDialog(3);
            }
         }

         return true;
      }

      return super.onContextItemSelected(item);
   }

   /**
    * Builds the screen: inflates the controls, wires the buttons and list, restores saved state,
    * picks how the playlist is obtained, then loads the ad and applies theme colours.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio546026_activity_title);
      // Inflating the stub before any button lookup is needed, since the buttons live in the
      // inflated controls.
      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // With no inflated id, the inflated controls keep the id set in their own layout.
         // onToolbarSwatchReady finds them again through R.id.music_controls.
         stub.setInflatedId(View.NO_ID);
         if(stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // Play and pause are kept in fields for updatePlayPauseButtons; the other buttons only need
      // their listener.
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prev = (ImageButton)this.findViewById(R.id.prev);
      if(prev != null) {
         prev.setOnClickListener(this);
      }

      ImageButton next = (ImageButton)this.findViewById(R.id.next);
      if(next != null) {
         next.setOnClickListener(this);
      }

      ImageButton shuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(shuffle != null) {
         shuffle.setOnClickListener(this);
      }

      ImageButton repeat = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(repeat != null) {
         repeat.setOnClickListener(this);
      }

      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if(this.appNameResId == -1) {
         this.appNameResId = AppInfo.getAppNameResId(this);
      }

      // True when the info dialog was showing or a lookup was pending; it makes the playlist load
      // with a max age of 0.
      boolean restoringTrackInfo;
      if(savedInstanceState != null) {
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = restoringTrackInfo;
         this.lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.pendingTrackInfoItem != null) {
            restoringTrackInfo = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      // A launch can ask for a track to start as soon as the playlist and service are ready.
      Intent intent = this.getIntent();
      if(intent != null) {
         this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      }

      this.pendingPlaylistRefresh = false;
      // When the manager is already loading or expanding, no new request is started; its broadcast
      // will deliver the playlist.
      if(!Audio546026_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio546026_track_types, R.array.Audio546026_track_files);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            // One-day max age normally, 0 when track info is being restored.
            this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
         } else {
            // A playlist that needs no expansion is built from the resource arrays and shown at
            // once.
            Playlist.Builder builder = new Playlist.Builder(this);
            builder.name = "Audio546026/playlist_987761_861315_546026";
            Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio546026_track_files, R.array.Audio546026_track_titles, R.array.Audio546026_track_descriptions, R.array.Audio546026_track_types);
            resourceBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
            resourceBuilder.playOrder = this.getShuffleMode();
            resourceBuilder.repeatMode = this.getRepeatMode();
            resourceBuilder.ownerClassName = this.getClass().getName();
            this.playlist = resourceBuilder.build();
            this.refreshPlaylistView();
         }
      } else {
         // After a fresh start the expandable flag is computed here, since no saved state holds
         // it.
         if(savedInstanceState == null) {
            this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio546026_track_types, R.array.Audio546026_track_files);
         }

         if(Audio546026_PlaylistManager.isExpanding(this)) {
            this.showRefreshProgress();
         }
      }

      // The hardware volume keys control playback volume on this screen.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if(defaultDisplay != null) {
         this.displayRotation = defaultDisplay.getRotation();
      }

      // -1 asks applyThemeColors to take colours from the toolbar theme until a swatch arrives.
      this.applyThemeColors(-1);
   }

   /**
    * Managed dialogs: each is built once and reused until removeDialog, while onPrepareDialog
    * fills it on every show.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch(id) {
      // Dialog 2 shows track info; OK and cancel both mark it as no longer showing.
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               Audio546026.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               Audio546026.this.showingTrackInfo = false;
            }
         }).create();
      // Dialog 3 is the indeterminate progress shown during a lookup.
      case 3:
         ProgressDialog dialog = new ProgressDialog(this);
         dialog.setMessage(this.getString(R.string.getting_track_info));
         dialog.setIndeterminate(true);
         // Cancelling stops the task and removes the dialog so it is built fresh next time; with
         // no task, nothing is done.
         dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               if(Audio546026.this.trackInfoTask != null) {
                  Audio546026.this.trackInfoTask.cancel(true);
                  Audio546026.this.trackInfoTask = null;
                  Audio546026.this.pendingTrackInfoItem = null;
                  Audio546026.this.removeDialog(3);
               }
            }
         });
         return dialog;
      default:
         return super.onCreateDialog(id);
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      // Share is either pinned to the toolbar or removed.
      if(this.shareActionVisible) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            // Share stays in the toolbar.
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // The refresh item stays only for expandable playlists, and a spinner requested earlier is
      // shown now.
      if(this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if(this.startProgressWhenReady) {
            this.showRefreshProgress();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      // The three-argument variant is the base activity's own method.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancels any lookup and drops the pending item and service reference before the base teardown.
    */
   @Override
   protected void onDestroy() {
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingTrackInfoItem = null;
      this.audioService = null;
      // Stops the blinking timer.
      this.blinker.stop();
      super.onDestroy();
   }

   /**
    * Runs an options menu action. Items that leave itemHandled false are also passed to super.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean itemHandled;
      switch(item.getItemId()) {
      // This screen always answers with the no current track message.
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         itemHandled = true;
         break;
      // The list position is saved first so the refreshed list can scroll back to it.
      case R.id.refresh:
         this.saveListPosition();
         this.expandPlaylistFromFiles();
         itemHandled = true;
         break;
      // The repeat options need a playlist; without one they fall through to super.
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            itemHandled = true;
            break;
         }

         itemHandled = false;
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            itemHandled = true;
            break;
         }

         itemHandled = false;
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            itemHandled = true;
            break;
         }

         itemHandled = false;
         break;
      // Share prefers the service's now-playing text and shareable uri, then this screen's current
      // item, then a listening_to message with the app name.
      case R.id.share:
         String description = "";
         // The service is used only once prepared, and its no_track text is never shared.
         if(this.audioService != null && this.audioService.isPrepared()) {
            String title = this.audioService.getNowPlayingText();
            if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
               description = this.getString(R.string.listening_to, title);
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null && currentItem.hasShareableUri()) {
               if(description.length() > 0) {
                  description = description + " ";
               }

               description = description + currentItem.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            description = this.describeNowPlaying(this.playlist.getCurrentItem());
         }

         String shareText = description.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : description;
         Intent shareIntent = new Intent(Intent.ACTION_SEND);
         shareIntent.setType("text/plain");
         shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
         this.startActivity(shareIntent);
         itemHandled = true;
         break;
      // The shuffle options change the mode but leave itemHandled false, so super sees them too.
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
         itemHandled = false;
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
         itemHandled = false;
         break;
      case R.id.stop:
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }

         itemHandled = true;
         break;
      default:
         itemHandled = false;
         break;
      }

      if(!itemHandled) {
         if(super.onOptionsItemSelected(item)) {
            return true;
         }

         return false;
      }

      return true;
   }

   /**
    * Saves the list position each time the screen leaves the foreground.
    */
   @Override
   protected void onPause() {
      super.onPause();
      this.saveListPosition();
      this.configRetained = false;
   }

   /**
    * Fills the info dialog from the trackInfo fields, or starts the lookup when the progress
    * dialog is shown.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // Dialog 2 is filled only while showingTrackInfo is set and the view exists.
      if(id == 2) {
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
               // An empty title shows the track_has_no_title text.
               titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            // Artist, album, year, stream and description sections all follow one rule: visible
            // with the text when non-empty, otherwise heading, line and text are gone.
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if(artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if(artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if(albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if(albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if(yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if(yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if(descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the text is laid out; scrolling earlier
                  // would not reach the saved offset.
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio546026.this.trackInfoScrollY);
                        }
                     });
                  }

                  return;
               }
            } else {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if(descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }

            return;
         }
      } else if(id == 3) {
         final AudioItem infoItem = this.pendingTrackInfoItem;
         if(infoItem != null) {
            // Live streams get stream stats, fetched only when the uri differs from
            // lastFetchedHtml; otherwise empty stats are shown at once.
            if(infoItem.type.isLiveStream()) {
               if(this.isNewInfoUrl(infoItem.uri)) {
                  this.pendingTrackInfoItem = infoItem;
                  ShoutcastStatsFetcher statsTask = new ShoutcastStatsFetcher(new Audio546026StatsCallback(this, infoItem));
                  this.trackInfoTask = statsTask;
                  statsTask.execute(infoItem.uri);
                  return;
               }

               this.showTrackInfo(infoItem, ShoutcastStats.empty());
               return;
            }

            this.pendingTrackInfoItem = infoItem;
            InfoCallback metadataListener = new Audio546026MetadataCallback(this, infoItem);
            // Asset items are read through an asset file descriptor.
            if(infoItem.isAsset()) {
               AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
               this.trackInfoTask = assetTask;
               try {
                  String uri = infoItem.uri;
                  String folder = this.playlist != null ? this.playlist.audioFolder : null;
                  // A non-empty audio folder prefixes the asset path. Example: folder "audio" and
                  // uri "a.mp3" give "audio/a.mp3".
                  String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                  assetTask.execute(this.getAssets().openFd(assetPath));
                  return;
               } catch(IOException exception) {
                  // When the asset cannot be opened, the lookup is dropped and a fallback runnable
                  // is posted for the item.
                  exception.printStackTrace();
                  this.trackInfoTask = null;
                  this.pendingTrackInfoItem = null;
                  if(this.mainHandler != null) {
                     this.mainHandler.post(new Audio546026TrackInfoFallback(this, infoItem));
                  }

                  return;
               }
            }

            // Other items are read by FileMetadataTask from their uri.
            FileMetadataTask fileTask = new FileMetadataTask(metadataListener);
            this.trackInfoTask = fileTask;
            fileTask.execute(infoItem.uri);
            return;
         }

         // With no item to look up, an error runnable is posted instead.
         if(this.mainHandler != null) {
            this.mainHandler.post(new Audio546026TrackInfoErrorTask(this));
         }
      }
   }

   /**
    * Checks the submenu items that match the stored shuffle and repeat modes.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
      if(modeItem != null) {
         SubMenu subMenu = modeItem.getSubMenu();
         if(subMenu != null) {
            MenuItem menuItem = subMenu.findItem(this.getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if(menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if(repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if(subMenu != null) {
            Playlist.RepeatMode mode = this.getRepeatMode();
            // OFF is the default choice, also used for any mode not named below.
            int repeatItemId = R.id.repeat_mode_off;
            switch(mode) {
            case ONE_TRACK:
               repeatItemId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               repeatItemId = R.id.repeat_mode_all;
               break;
            default:
               break;
            }

            MenuItem checkedItem = subMenu.findItem(repeatItemId);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Request codes 1 to 3 are the menu ringtone types used when asking for permission. They map
      // to the RingtoneManager types, the same as in requestStorageAndSetRingtone. Nothing happens
      // unless the first result is PERMISSION_GRANTED.
      switch(requestCode) {
      case 1:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }

      // Cleared for every request code, including codes passed to super.
      this.pendingRingtoneType = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * When returning to an expandable playlist, the manager's last status decides: EXPANDED
    * rebuilds from the files, SAVED reloads with a one-day max age, and any other status does
    * nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdHelper.onActivityRestart();
         PlaylistStatus status = Audio546026_PlaylistManager.readStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylistFromFiles();
            return;
         }

         if(status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   /**
    * Marks that a configuration change is retaining this instance; onPause clears it.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.configRetained = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves the pending lookup, the track info fields and the menu and playlist flags that onCreate
    * reads back.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.pendingTrackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
      }

      outState.putString("LastBad7Html", this.lastFetchedHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The live scroll offset is read only while the dialog shows; otherwise no offset is saved
      // and onCreate uses 0.
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Binds the playback service unless a bind is already in place or under way, registers the
    * local receivers once each, and redraws the controls.
    */
   @Override
   protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      // The bind uses a START action intent with PLAYER_TYPE 0; onServiceConnected does the rest.
      if(!this.serviceBound && !this.serviceBinding) {
         this.serviceBinding = true;
         Intent intent = new Intent("com.miritix.winniemashaba.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.miritix.winniemashaba.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver field is non-null only between registration here and unregistration in
      // onStop.
      if(this.audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.miritix.winniemashaba.broadcast.STATE_CHANGED");
         filter.addAction("com.miritix.winniemashaba.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.miritix.winniemashaba.broadcast.POSITION_CHANGED");
         filter.addAction("com.miritix.winniemashaba.broadcast.TRACK_CHANGED");
         filter.addAction("com.miritix.winniemashaba.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if(this.setRingtoneReceiver == null) {
         IntentFilter setRingtoneFilter = new IntentFilter("com.miritix.winniemashaba.SetRingtoneService.RINGTONE_SET");
         setRingtoneFilter.addAction("com.miritix.winniemashaba.SetRingtoneService.ERROR");
         setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, setRingtoneFilter);
         }
      }

      if(this.playlistManagerReceiver == null) {
         IntentFilter plFilter = new IntentFilter("com.miritix.winniemashaba.Audio546026.PlaylistManager.broadcast.PLAYLIST_LOADED");
         plFilter.addAction("com.miritix.winniemashaba.Audio546026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         plFilter.addAction("com.miritix.winniemashaba.Audio546026.PlaylistManager.broadcast.PLAYLIST_SAVED");
         plFilter.addAction("com.miritix.winniemashaba.Audio546026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         plFilter.addAction("com.miritix.winniemashaba.Audio546026.PlaylistManager.broadcast.ERROR");
         plFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, plFilter);
         }
      }

      // Draws from whatever service reference is held; onServiceConnected redraws once the bind
      // completes.
      this.updatePlaybackUi();
   }

   /**
    * Saves the expandable playlist, stops the cache pass, unbinds, unregisters the receivers and
    * forgets views that are looked up again later.
    */
   @Override
   protected void onStop() {
      super.onStop();
      // Skipped while the manager is already saving or expanding.
      if(this.playlistExpandable && !Audio546026_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylistFile();
      }

      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      // A bind still in progress, or one whose service disconnected, is unbound too.
      if(this.serviceBound || this.serviceBinding) {
         this.unbindService(this.playbackConnection);
         this.serviceBound = false;
         this.serviceBinding = false;
      }

      if(this.audioServiceReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.setRingtoneReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if(this.playlistManagerReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      // Forgetting these views makes the next use look them up again.
      this.titleView = null;
      this.seekBar = null;
      this.hideRefreshProgress();
   }

   /**
    * Applies the toolbar palette: the muted colour as the controls' background and its text colour
    * as the icon tint.
    */
   @Override
   protected void onToolbarSwatchReady(int darkMutedRgb, int darkMutedTextRgb) {
      // -1 means no swatch colour, so the background is left as it is.
      if(darkMutedRgb != -1) {
         this.toolbarColor = darkMutedRgb;
         LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
         if(controls != null) {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyThemeColors(darkMutedTextRgb);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Neither RINGTONE_SET nor ERROR changes this screen.
      }
   }

   /**
    * Takes the playlist manager's answers: adopts loaded or expanded playlists, expands when
    * nothing was loaded, and hides the spinner after an expansion error.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Decided before the screen's playlist is replaced: false when there is no service, or
         // when it holds a different non-null playlist.
         boolean replaceQueue = true;
         if("com.miritix.winniemashaba.Audio546026.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            if(Audio546026.this.audioService == null || Audio546026.this.audioService.getPlaylist() != null && !Audio546026.this.audioService.getPlaylist().isSamePlaylist(Audio546026.this.playlist)) {
               replaceQueue = false;
            }

            Playlist.RepeatMode currentRepeatMode = Audio546026.this.getRepeatMode();
            Playlist.PlayOrder currentPlayOrder = Audio546026.this.getShuffleMode();
            // The manager hands the playlist over through its static getter, not in the broadcast.
            Playlist playlistFromManager = Audio546026_PlaylistManager.getCurrentPlaylist();
            if(playlistFromManager != null) {
               Audio546026.this.playlist = playlistFromManager;
               // The stored modes override those read from the file.
               Audio546026.this.playlist.repeatMode = currentRepeatMode;
               Audio546026.this.playlist.playOrder = currentPlayOrder;
               Audio546026.this.syncServicePlaylist(Audio546026.this.playlist);
               Audio546026.this.refreshPlaylistView();
               Audio546026.this.updateModeIcons();
               // The adopted playlist, with the current modes, is written back to the file.
               Audio546026.this.savePlaylistFile();
               // replaceQueue is true only when audioService was non-null, so it can be used here.
               if(replaceQueue) {
                  Audio546026.this.audioService.setPlaylist(Audio546026.this.playlist);
                  Audio546026.this.audioService.startPosition = 0;
               }

               Audio546026.this.updatePlaybackUi();
               if(Audio546026.this.audioService != null && Audio546026.this.isPlayingCurrentPlaylist() && Audio546026.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                  Audio546026.this.startTitleBlink();
               }
            }

            return;
         }

         // Nothing saved could be loaded, so the playlist is rebuilt from the resource arrays.
         if("com.miritix.winniemashaba.Audio546026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audio546026.this.expandPlaylistFromFiles();
            return;
         }

         // The same adoption as for a load, without saving, followed by hiding the refresh
         // spinner.
         if("com.miritix.winniemashaba.Audio546026.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if(Audio546026.this.audioService == null || Audio546026.this.audioService.getPlaylist() != null && !Audio546026.this.audioService.getPlaylist().isSamePlaylist(Audio546026.this.playlist)) {
               replaceQueue = false;
            }

            Playlist.RepeatMode currentRepeatMode = Audio546026.this.getRepeatMode();
            Playlist.PlayOrder currentPlayOrder = Audio546026.this.getShuffleMode();
            Playlist playlistFromManager = Audio546026_PlaylistManager.getCurrentPlaylist();
            if(playlistFromManager != null) {
               Audio546026.this.playlist = playlistFromManager;
               Audio546026.this.playlist.repeatMode = currentRepeatMode;
               Audio546026.this.playlist.playOrder = currentPlayOrder;
               Audio546026.this.syncServicePlaylist(Audio546026.this.playlist);
               Audio546026.this.refreshPlaylistView();
               Audio546026.this.updateModeIcons();
               if(replaceQueue) {
                  Audio546026.this.audioService.setPlaylist(Audio546026.this.playlist);
                  Audio546026.this.audioService.startPosition = 0;
               }
            }

            Audio546026.this.hideRefreshProgress();
            return;
         }

         // Only an expansion error needs handling, since it ends the spinner; saving and loading
         // errors are ignored.
         if("com.miritix.winniemashaba.Audio546026.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.miritix.winniemashaba.PlaylistManager.extra.STATUS");
            if(statusString != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch(status) {
               case ERROR_SAVING:
               case ERROR_LOADING:
                  break;
               case ERROR_EXPANDING:
                  Audio546026.this.hideRefreshProgress();
                  return;
               default:
                  return;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Mirrors the playback service's broadcasts in the control bar and the list.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Broadcasts about another playlist are ignored, so they never overwrite this screen's
         // controls.
         if(!Audio546026.this.isPlayingCurrentPlaylist()) {
            return;
         }

         if("com.miritix.winniemashaba.broadcast.STATE_CHANGED".equals(action)) {
            String stateString = intent.getStringExtra("com.miritix.winniemashaba.extra.STATE");
            // valueOf turns the broadcast state name back into a PlaybackState.
            switch(AudioService.PlaybackState.valueOf(stateString)) {
            // Preparing shows the pause button and a fresh 0:00 with the service's title.
            case Preparing:
               if(Audio546026.this.audioService != null) {
                  Audio546026.this.setTrackTitle(Audio546026.this.audioService.getNowPlayingText());
               }

               Audio546026.this.updatePlayPauseButtons(true);
               Audio546026.this.stopTitleBlink();
               if(Audio546026.this.seekBar != null) {
                  Audio546026.this.seekBar.setProgress(0);
               }

               Audio546026.this.setCurrentTime("0:00");
               break;
            // Stopped resets time and buttons and blanks a real title, while a no_track title is
            // kept.
            case Stopped:
               if(Audio546026.this.seekBar == null) {
                  Audio546026.this.seekBar = (SeekBar)Audio546026.this.findViewById(R.id.seekbar);
               }

               if(Audio546026.this.seekBar != null) {
                  Audio546026.this.seekBar.setProgress(0);
               }

               Audio546026.this.setCurrentTime("0:00");
               Audio546026.this.updatePlayPauseButtons(false);
               Audio546026.this.stopTitleBlink();
               if(Audio546026.this.statusText != null && !Audio546026.this.statusText.equals(Audio546026.this.getString(R.string.no_track))) {
                  Audio546026.this.setTrackTitle("");
               }
               break;
            // Playing redraws everything, which also restarts the seek bar updater.
            case Playing:
               Audio546026.this.updatePlaybackUi();
               Audio546026.this.updatePlayPauseButtons(true);
               Audio546026.this.stopTitleBlink();
               break;
            // Paused shows the play button and starts blinking the time label.
            case Paused:
               Audio546026.this.updatePlayPauseButtons(false);
               Audio546026.this.startTitleBlink();
               break;
            default:
               break;
            }

            // Rows are redrawn after any state change.
            RecyclerView.Adapter adapter = Audio546026.this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }

            return;
         }

         // A missing SEEK_POSITION extra counts as 0.
         if("com.miritix.winniemashaba.broadcast.POSITION_CHANGED".equals(action)) {
            if(Audio546026.this.seekBar != null) {
               int currentPosition = intent.getIntExtra("com.miritix.winniemashaba.extra.SEEK_POSITION", 0);
               Audio546026.this.seekBar.setProgress(currentPosition);
               Audio546026.this.setCurrentTime(TimeFormatter.format(currentPosition));
            }

            return;
         }

         // An empty text becomes no_track. While the service is stopped and a real title is
         // showing, the new text is replaced by an empty string.
         if("com.miritix.winniemashaba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String titleText = intent.getStringExtra("com.miritix.winniemashaba.extra.NOW_PLAYING_TEXT");
            if(titleText != null && titleText.length() != 0) {
               if(Audio546026.this.audioService != null && Audio546026.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio546026.this.statusText != null && !Audio546026.this.statusText.equals(Audio546026.this.getString(R.string.no_track))) {
                  titleText = "";
               }
            } else {
               titleText = Audio546026.this.getString(R.string.no_track);
            }

            Audio546026.this.setTrackTitle(titleText);
            return;
         }

         // Errors replace the title with their message; a missing message leaves the title as it
         // is.
         if("com.miritix.winniemashaba.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.miritix.winniemashaba.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
               Audio546026.this.setTrackTitle(errorMessage);
            }
         }
      }
   }

   // Brings the cache entries of the playlist in line with the files on disk and the playback state.
   final class CacheSyncTask extends AsyncTask {

      /**
       * Walks the playlist and corrects each cache entry against the files on disk, the caching
       * policy and the service's current track, returning whether anything changed.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist currentPlaylist = Audio546026.this.playlist;
         boolean changed = false;
         if(currentPlaylist != null && Audio546026.this.audioCacheService != null) {
            // When caching is off, no entry may stay marked as saved.
            boolean cachingEnabled = CachePolicy.isCachingEnabled();
            boolean resumeQueued = CachePolicy.isAutoDownloadEnabled();
            // With the service present, playback states are corrected too; without it only the
            // saved flags are.
            if(Audio546026.this.audioService != null) {
               boolean isActiveQueue = Audio546026.this.playlist.isSamePlaylist(Audio546026.this.audioService.getPlaylist());
               // When the service plays another playlist, isActiveQueue already rules out the
               // playing-item branches, whatever placeholder is compared.
               AudioItem playingItem = isActiveQueue ? Audio546026.this.audioService.getCurrentItem() : AudioItem.createEmpty();
               int count = Audio546026.this.playlist.size();
               changed = false;
               for(int index = 0; index < count && !this.isCancelled(); index++) {
                  AudioItem audioItem = Audio546026.this.playlist.getItem(index);
                  if(audioItem != null) {
                     String fileUrl = audioItem.uri;
                     boolean isPlayingItem = audioItem.isSameItem(playingItem);
                     if(Audio546026.this.audioCacheService.hasItem(fileUrl)) {
                        CacheItem cacheItem = Audio546026.this.audioCacheService.getCacheItem(fileUrl);
                        // A saved entry whose file is gone, or any saved entry while caching is
                        // off, loses its saved mark.
                        if(cacheItem.downloaded) {
                           if(!(cachingEnabled && Audio546026.this.cachedFileExists(cacheItem.saveFileName))) {
                              Audio546026.this.audioCacheService.setItemSaved(fileUrl, false);
                              changed = true;
                           }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if(cachingEnabled && Audio546026.this.cachedFileExists(cacheItem.saveFileName)) {
                              Audio546026.this.audioCacheService.setItemSaved(fileUrl, true);
                           } else {
                              Audio546026.this.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        // The state read before the corrections above is used.
                        CacheItem.CacheState state = cacheItem.state;
                        // Queued entries are restarted when auto download is on, but only for
                        // cacheable items that are not live streams.
                        if(resumeQueued && state == CacheItem.CacheState.QUEUED) {
                           if(audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                              Audio546026.this.audioCacheService.downloadItem(audioItem.uri);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActiveQueue || !isPlayingItem)) {
                           Audio546026.this.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The service's current track gets STREAMING or PLAYING while it plays, or
                     // PAUSED while paused.
                     if(isActiveQueue && isPlayingItem) {
                        if(Audio546026.this.audioService.isPlaying()) {
                           if(Audio546026.this.audioService.isStreaming()) {
                              Audio546026.this.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.STREAMING);
                           } else {
                              Audio546026.this.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.PLAYING);
                           }

                           changed = true;
                        } else if(Audio546026.this.audioService.isPaused()) {
                           Audio546026.this.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without the service, only the saved-flag rules run; rows that need no correction
               // are skipped by continue.
               int count = Audio546026.this.playlist.size();
               changed = false;
               for(int index = 0; index < count && !this.isCancelled(); index++) {
                  AudioItem audioItem = Audio546026.this.playlist.getItem(index);
                  if(audioItem != null) {
                     String fileUrl = audioItem.uri;
                     if(Audio546026.this.audioCacheService.hasItem(fileUrl)) {
                        CacheItem cacheItem = Audio546026.this.audioCacheService.getCacheItem(fileUrl);
                        if(cacheItem.downloaded) {
                           if(cachingEnabled && Audio546026.this.cachedFileExists(cacheItem.saveFileName)) {
                              continue;
                           }

                           Audio546026.this.audioCacheService.setItemSaved(fileUrl, false);
                        } else {
                           if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if(cachingEnabled && Audio546026.this.cachedFileExists(cacheItem.saveFileName)) {
                              Audio546026.this.audioCacheService.setItemSaved(fileUrl, true);
                           } else {
                              Audio546026.this.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         }

         // false when there was no playlist or cache service.
         return changed;
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         // The list is redrawn only when something changed and the task was not cancelled.
         if(!this.isCancelled() && changed && Audio546026.this.recyclerView != null) {
            RecyclerView.Adapter adapter = Audio546026.this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
