/*
 * Plays a playlist's tracks with one MediaPlayer at a time, driven by start commands and by bound
 * screens calling its public methods. A PLAY may name a playlist by id. The static PLAYLISTS map,
 * filled by the playlist managers through onPlaylistLoaded, is searched first; when the id is
 * absent, the request's load intent is fired and the service waits for the manager's broadcast.
 * play builds and prepares a fresh player per track, onPrepared starts it, onCompletion advances
 * and onError stops. Each state change goes through setState, which mirrors it into the playlist
 * and broadcasts it locally.
 */
package com.miritix.winniemashaba;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the tracks of the playlist it is given, one after another by the playlist's play order and repeat mode.
 * Screens bind to it, send it the actions below and follow its local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
      MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

   /**
    * setState broadcasts name() of these constants as EXTRA_STATE, so receivers match on these
    * exact names.
    */
   public enum PlaybackState {
      Preparing,
      Playing,
      Paused,
      Stopped
   }

   /**
    * Actions, extras and broadcasts all carry the package prefix; the playlist-load broadcasts
    * awaited in waitForPlaylist use the manager's own prefix instead.
    */
   private static final String PREFIX = "com.miritix.winniemashaba.";
   static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
   static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
   static final String ACTION_STOP = PREFIX + "audio.action.STOP";
   static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
   static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
   static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
   static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
   static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
   static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
   static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
   static final String EXTRA_STATE = PREFIX + "extra.STATE";
   static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
   static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
   static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
   static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
   static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
   static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
   static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
   static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
   static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
   private static final String NOTIFICATION_CHANNEL = "audio";
   /**
    * resume calls startForeground with this same id each time, so the notification is replaced and
    * never duplicated.
    */
   private static final int NOTIFICATION_ID = 1;

   /** The playlists the managers loaded, by id, for a PLAY request that names one. */
   private static final Map<String, Playlist> PLAYLISTS = new HashMap<String, Playlist>();

   /** Where the next prepared track starts, in ms; 0 after each use. */
   public int startPosition;

   private LocalBroadcastManager broadcastManager;
   private Playlist playlist;
   private MediaPlayer player;
   /**
    * True only between onPrepared and releasePlayer. A MediaPlayer that is still preparing cannot
    * be started, sought or asked for its position, so those calls check this flag.
    */
   private boolean prepared;
   private PlaybackState state = PlaybackState.Stopped;
   /**
    * stop does not clear this, so the last track stays reachable after playback ends; isStreaming
    * adds its own stopped check for that reason.
    */
   private AudioItem currentItem;
   private String nowPlayingText;
   /** Resume when the audio focus comes back after a transient loss. */
   private boolean autoResume;
   /** Waits for a manager to load the playlist that a PLAY request names. */
   private BroadcastReceiver playlistLoadReceiver;

   /**
    * Every shown access to PLAYLISTS synchronizes on the map itself. Storing a playlist under an
    * id already present replaces the earlier one.
    */
   static void onPlaylistLoaded(Playlist playlist) {
      synchronized(PLAYLISTS) {
         PLAYLISTS.put(playlist.id, playlist);
      }
   }

   /** Takes an expanded playlist in place of the one it expands, which has the same id. */
   static void onPlaylistExpanded(Playlist expanded) {
      onPlaylistLoaded(expanded);
   }

   static Playlist findPlaylist(String id) {
      synchronized(PLAYLISTS) {
         return PLAYLISTS.get(id);
      }
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      // Notification channels exist only from Android O. Creating the same channel id again on a
      // later onCreate does not add a second channel.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         ((NotificationManager)this.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
               NOTIFICATION_CHANNEL, this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
      }
   }

   @Override
   public IBinder onBind(Intent intent) {
      return new ServiceBinder<AudioService>(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // A null intent or an unrecognized action changes nothing.
      String action = intent != null ? intent.getAction() : null;
      if(ACTION_PLAY.equals(action)) {
         this.handlePlay(intent);
      } else if(ACTION_PAUSE.equals(action)) {
         this.pause();
      } else if(ACTION_STOP.equals(action)) {
         this.stop();
      } else if(ACTION_PREVIOUS.equals(action)) {
         // The playlist moves its index first, and a track is played only when previous or next
         // returns true. NEXT passes MANUAL, whereas onCompletion passes TRACK_ENDED.
         if(this.playlist != null && this.playlist.previous()) {
            this.play(this.playlist.getCurrentIndex());
         }
      } else if(ACTION_NEXT.equals(action)) {
         if(this.playlist != null && this.playlist.next(Playlist.AdvanceReason.MANUAL)) {
            this.play(this.playlist.getCurrentIndex());
         }
      }
      // If the system kills the service, it is not recreated until another start command arrives.
      return START_NOT_STICKY;
   }

   /** Plays TRACK_INDEX, first finding the playlist a PLAYLIST_ID names, loaded by its manager if need be. */
   private void handlePlay(final Intent intent) {
      // -1 means no track was named; it is resolved further down.
      final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
      String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
      // The lookup runs only for an id other than the one already held, so a PLAY for the current
      // playlist goes straight to playing.
      if(playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
         Playlist named = findPlaylist(playlistId);
         PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
         String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
         // Loading is started only when the id is not yet stored and the request carries both a
         // load intent and a manager prefix. Otherwise play continues with whatever playlist is
         // held, or returns if there is none.
         if(named == null && loadIntent != null && managerPrefix != null) {
            // The title is stored without a broadcast, so it becomes the notification text once
            // the loaded playlist's track starts.
            this.nowPlayingText = intent.getStringExtra(EXTRA_TITLE);
            // The receiver is registered before the load is fired, so an immediate broadcast from
            // the manager is not missed.
            this.waitForPlaylist(playlistId, managerPrefix, index);
            try {
               loadIntent.send();
            } catch(PendingIntent.CanceledException e) {
               this.sendError(e.toString());
            }
            // Playback starts later, from the receiver, once the manager reports back.
            return;
         }
         if(named != null) {
            this.setPlaylist(named);
         }
      }
      if(this.playlist == null) {
         return;
      }
      // For example, when paused on track 3, a PLAY with index -1 or 3 resumes at the paused
      // position, while a PLAY with index 5 starts track 5 from its beginning.
      if(this.state == PlaybackState.Paused && (index == -1 || this.playlist.isCurrentIndex(index))) {
         this.resume();
      } else {
         // A negative current index, as before any track has played, becomes 0, the first track.
         this.play(index == -1 ? Math.max(this.playlist.getCurrentIndex(), 0) : index);
      }
   }

   private void waitForPlaylist(final String playlistId, String managerPrefix, final int index) {
      // Only one wait is kept. A newer request replaces the old receiver, so only the last
      // playlist asked for gets played.
      if(this.playlistLoadReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistLoadReceiver);
      }
      this.playlistLoadReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent broadcast) {
            // The receiver removes itself on the first of its three broadcasts, so it runs once.
            // If the id is still not in PLAYLISTS, nothing is played.
            AudioService.this.broadcastManager.unregisterReceiver(this);
            AudioService.this.playlistLoadReceiver = null;
            Playlist loaded = findPlaylist(playlistId);
            if(loaded != null) {
               AudioService.this.setPlaylist(loaded);
               AudioService.this.play(index);
            }
         }
      };
      IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
      filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(managerPrefix + "broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.broadcastManager.registerReceiver(this.playlistLoadReceiver, filter);
   }

   /** Starts the playlist's track at the index from its beginning. */
   private void play(int index) {
      // Releasing first keeps only one MediaPlayer alive and resets prepared.
      this.releasePlayer();
      this.playlist.setCurrentIndex(index);
      AudioItem item = this.playlist.getCurrentItem();
      // When the playlist has no item at the index, playback stops instead of starting.
      if(item == null) {
         this.stop();
         return;
      }
      this.currentItem = item;
      this.setNowPlayingText(item.title);
      // TRACK_CHANGED carries no extras.
      this.broadcast(new Intent(BROADCAST_TRACK_CHANGED));
      this.player = new MediaPlayer();
      this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
      this.player.setOnPreparedListener(this);
      this.player.setOnCompletionListener(this);
      this.player.setOnErrorListener(this);
      try {
         if(item.isAsset()) {
            // An asset's path is built from the playlist's audio folder and the item's uri. The
            // descriptor's offset and length pick this track out of the file that holds it.
            AssetFileDescriptor fd = this.getAssets().openFd(Playlist.assetPath(this.playlist.audioFolder, item.uri));
            this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // MediaPlayer no longer needs the descriptor once setDataSource returns, so it is
            // closed right away.
            fd.close();
         } else {
            this.player.setDataSource(item.uri);
         }
         // prepareAsync returns at once. The state stays Preparing until onPrepared starts the
         // track.
         this.player.prepareAsync();
         this.setState(PlaybackState.Preparing);
      } catch(IOException | RuntimeException e) {
         this.releasePlayer();
         this.setState(PlaybackState.Stopped);
         this.sendError(this.getString(R.string.unable_to_play, item.title));
      }
   }

   @Override
   public void onPrepared(MediaPlayer mediaPlayer) {
      this.prepared = true;
      // For example, with startPosition 30000 the track starts 30 s in. The value is reset so that
      // the next track starts from 0.
      if(this.startPosition > 0) {
         mediaPlayer.seekTo(this.startPosition);
         this.startPosition = 0;
      }
      // resume also requests audio focus and puts the service in the foreground.
      this.resume();
   }

   @Override
   public void onCompletion(MediaPlayer mediaPlayer) {
      // Whether another track follows depends on the playlist's next with TRACK_ENDED; when it
      // returns false, playback stops.
      if(this.playlist != null && this.playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
         this.play(this.playlist.getCurrentIndex());
      } else {
         this.stop();
      }
   }

   @Override
   public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
      String title = this.currentItem != null ? this.currentItem.title : "";
      this.stop();
      this.sendError(this.getString(R.string.unable_to_play, title));
      // Returning true marks the error as handled, so MediaPlayer does not go on to call
      // onCompletion.
      return true;
   }

   @Override
   public void onAudioFocusChange(int focusChange) {
      // Any loss while playing pauses, ducking included. Transient losses arm autoResume, while a
      // permanent LOSS clears it. A later GAIN resumes only when both autoResume is armed and the
      // state is still Paused.
      if(focusChange == AudioManager.AUDIOFOCUS_GAIN) {
         if(this.autoResume && this.state == PlaybackState.Paused) {
            this.resume();
         }
         this.autoResume = false;
      } else if(this.state == PlaybackState.Playing) {
         this.pause();
         this.autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
      }
   }

   private void resume() {
      // Until onPrepared sets prepared, there is nothing to start; onPrepared calls this method
      // itself once preparing ends.
      if(this.player == null || !this.prepared) {
         return;
      }
      ((AudioManager)this.getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN);
      this.player.start();
      this.setState(PlaybackState.Playing);
      // Each resume rebuilds the notification, so it shows the current now-playing text.
      this.startForeground(NOTIFICATION_ID, this.buildNotification());
   }

   private void pause() {
      // Only Playing can pause. The service stays in the foreground while paused; only stop
      // removes the notification.
      if(this.player != null && this.state == PlaybackState.Playing) {
         this.player.pause();
         this.setState(PlaybackState.Paused);
      }
   }

   private void stop() {
      this.releasePlayer();
      // Clearing autoResume keeps a later focus gain from restarting a stopped player.
      this.autoResume = false;
      ((AudioManager)this.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
      this.stopForeground(true);
      this.setState(PlaybackState.Stopped);
   }

   private void releasePlayer() {
      if(this.player != null) {
         this.player.release();
         this.player = null;
      }
      // prepared is reset even when there was no player.
      this.prepared = false;
   }

   @Override
   public void onDestroy() {
      this.stop();
      // A pending playlist wait is dropped along with the service.
      if(this.playlistLoadReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistLoadReceiver);
      }
      super.onDestroy();
   }

   /** The ongoing notification of the playing track; a tap opens the playlist's screen. */
   private android.app.Notification buildNotification() {
      NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
            .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(this.nowPlayingText).setOngoing(true);
      // Without an owner class name, the notification has no tap action.
      if(this.playlist != null && this.playlist.ownerClassName != null) {
         Intent open = new Intent().setClassName(this, this.playlist.ownerClassName).putExtra("fromNotification", true)
               .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
         // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
         // extras. FLAG_IMMUTABLE is added only from Android M, where the flag exists.
         builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
               PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
      }
      return builder.build();
   }

   private void setState(PlaybackState newState) {
      this.state = newState;
      if(this.playlist != null) {
         // The playlist object is shared with the screen that set it, so that screen can read the
         // state even without a broadcast.
         this.playlist.playerState = newState;
      }
      // PLAYER_TYPE is always 0 here.
      this.broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
   }

   private void setNowPlayingText(String text) {
      this.nowPlayingText = text;
      this.broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
   }

   private void sendError(String message) {
      this.broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
   }

   private void broadcast(Intent intent) {
      this.broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
   }

   public PlaybackState getState() {
      return this.state;
   }

   public Playlist getPlaylist() {
      return this.playlist;
   }

   /** Takes the screen's playlist object itself, so both follow one current track. */
   public void setPlaylist(Playlist playlist) {
      // The track now playing is not stopped; the new playlist takes effect at the next play.
      this.playlist = playlist;
   }

   public void setAutoResume(boolean autoResume) {
      this.autoResume = autoResume;
   }

   /** The position in the current track in ms, or -1 when no track is prepared. */
   public int getCurrentPosition() {
      // Returns -1 instead of querying a player that is absent or still preparing.
      return this.isPrepared() ? this.player.getCurrentPosition() : -1;
   }

   /** The current track's length in ms, or -1 when no track is prepared. */
   public int getDuration() {
      return this.isPrepared() ? this.player.getDuration() : -1;
   }

   public boolean isPrepared() {
      return this.player != null && this.prepared;
   }

   public boolean isPlaying() {
      return this.state == PlaybackState.Playing;
   }

   public boolean isPaused() {
      return this.state == PlaybackState.Paused;
   }

   public boolean isStopped() {
      return this.state == PlaybackState.Stopped;
   }

   /** Whether the current track is a live stream. */
   public boolean isStreaming() {
      // A live stream counts as streaming only until playback stops.
      return this.currentItem != null && this.currentItem.type.isLiveStream() && !this.isStopped();
   }

   public String getNowPlayingText() {
      return this.nowPlayingText;
   }

   public AudioItem getCurrentItem() {
      return this.currentItem;
   }

   public Playlist.RepeatMode getRepeatMode() {
      // With no playlist, repeat is reported as OFF, and play order below as SEQUENTIAL.
      return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
   }

   public void setRepeatMode(Playlist.RepeatMode repeatMode) {
      // With no playlist, the new mode is dropped.
      if(this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }
   }

   public Playlist.PlayOrder getPlayOrder() {
      return this.playlist != null ? this.playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
   }

   public void seekTo(int position) {
      // A seek before preparing ends is ignored. The broadcast carries the requested position, not
      // one read back from the player.
      if(this.isPrepared()) {
         this.player.seekTo(position);
         this.broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
      }
   }

   /**
    * These getters return the action constants, so screens can build start intents for
    * onStartCommand.
    */
   public String getPlayAction() {
      return ACTION_PLAY;
   }

   public String getPauseAction() {
      return ACTION_PAUSE;
   }

   public String getStopAction() {
      return ACTION_STOP;
   }

   public String getPreviousAction() {
      return ACTION_PREVIOUS;
   }

   public String getNextAction() {
      return ACTION_NEXT;
   }
}
