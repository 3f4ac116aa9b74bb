/*
 * Tests AudioService playback and SetRingtoneService by sending intents straight to onStartCommand
 * and reading the local broadcasts they cause. setUp builds a Device, whose media player shadow
 * makes every track last 1000 ms, and gives the service the three-track screen playlist. The
 * receiver turns each broadcast into its action suffix plus any STATE extra, so received() yields
 * text such as "TRACK_CHANGED, STATE_CHANGED Playing" after idling the main looper. The ringtone
 * tests run SetRingtoneService as an IntentService and check the MediaStore row and copied bytes
 * behind each default sound.
 */
package com.miritix.winniemashaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

   private final Application context = RuntimeEnvironment.getApplication();
   /**
    * Holds formatted broadcasts in arrival order until received() joins and clears them.
    */
   private final List<String> broadcasts = new ArrayList<String>();
   private Device device;
   private AudioService service;
   private Playlist playlist;

   /** A screen's list: one asset track and the two tracks of its bundled playlist file, a second each. */
   static Playlist screenPlaylist(Context context) {
      // Built from four parallel resource arrays. The owner is MainActivity, which the playback
      // test checks as the activity the notification opens.
      Playlist.Builder builder = new Playlist.Builder(context);
      builder.name = "Audio546026/playlist_987761_861315_546026";
      builder.ownerClassName = MainActivity.class.getName();
      return builder.fromResources(context, R.array.Audio546026_track_files, R.array.Audio546026_track_titles,
            R.array.Audio546026_track_descriptions, R.array.Audio546026_track_types).build();
   }

   @Before
   public void setUp() {
      this.device = new Device();
      this.service = this.device.audioService;
      IntentFilter filter = new IntentFilter();
      for(String action : new String[]{"STATE_CHANGED", "TRACK_CHANGED", "ERROR", "SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR"}) {
         // The two SetRingtoneService actions sit directly under the package prefix; the others
         // sit under its broadcast prefix.
         filter.addAction((action.startsWith("Set") ? "com.miritix.winniemashaba." : "com.miritix.winniemashaba.broadcast.") + action);
      }
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(this.context).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String state = intent.getStringExtra("com.miritix.winniemashaba.extra.STATE");
            // For example, a state change to Paused becomes "STATE_CHANGED Paused"; broadcasts
            // without a STATE extra give the suffix alone.
            AudioServiceTest.this.broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + (state != null ? " " + state : ""));
         }
      }, filter);
      this.playlist = screenPlaylist(this.context);
      this.service.setPlaylist(this.playlist);
   }

   @After
   public void tearDown() {
      this.device.destroy();
   }

   private String send(String action, int trackIndex) {
      Intent intent = new Intent(action, null, this.context, AudioService.class);
      // A negative index leaves the extra off, as the pause, next, previous and stop actions need.
      if(trackIndex >= 0) {
         intent.putExtra("com.miritix.winniemashaba.extra.TRACK_INDEX", trackIndex);
      }
      this.service.onStartCommand(intent, 0, 1);
      return this.received();
   }

   private String received() {
      shadowOf(Looper.getMainLooper()).idle();
      String text = String.join(", ", this.broadcasts);
      this.broadcasts.clear();
      return text;
   }

   @Test
   public void playPauseResumeNextPreviousAndStop() {
      // Playing from a stop gives the track change first, then Preparing, then Playing. The
      // duration is the 1000 ms that Device gives every track.
      assertEquals("TRACK_CHANGED, STATE_CHANGED Preparing, STATE_CHANGED Playing", this.send(this.service.getPlayAction(), 0));
      assertTrue(this.service.isPlaying());
      assertEquals("Tone 440 Hz", this.service.getNowPlayingText());
      assertEquals(1000, this.service.getDuration());
      Notification notification = shadowOf(this.service).getLastForegroundNotification();
      Intent open = shadowOf(notification.contentIntent).getSavedIntent();
      assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
      assertTrue(open.getBooleanExtra("fromNotification", false));

      // Pausing and playing the same track again sends only state changes, with no TRACK_CHANGED
      // or Preparing.
      assertEquals("STATE_CHANGED Paused", this.send(this.service.getPauseAction(), -1));
      assertEquals("STATE_CHANGED Playing", this.send(this.service.getPlayAction(), 0));
      assertEquals("TRACK_CHANGED, STATE_CHANGED Preparing, STATE_CHANGED Playing", this.send(this.service.getNextAction(), -1));
      assertEquals("Tone 494 Hz", this.service.getCurrentItem().title);
      // Previous from index 1 returns to index 0.
      this.send(this.service.getPreviousAction(), -1);
      assertEquals(0, this.playlist.getCurrentIndex());
      assertEquals("STATE_CHANGED Stopped", this.send(this.service.getStopAction(), -1));
      assertEquals(AudioService.PlaybackState.Stopped, this.playlist.playerState);
      // After a stop the service reports -1 as its position.
      assertEquals(-1, this.service.getCurrentPosition());
   }

   private String endOfLastTrack(Playlist.RepeatMode repeatMode) {
      this.service.setRepeatMode(repeatMode);
      // Index 2 is the last of the three tracks. Idling 1100 ms, just past its 1000 ms length,
      // lets its completion fire and the repeat rule act.
      this.send(this.service.getPlayAction(), 2);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
      return this.received();
   }

   @Test
   public void theEndOfATrackFollowsTheRepeatMode() {
      // OFF stops at the end. ALL_TRACKS wraps to index 0. ONE_TRACK plays index 2 again.
      assertEquals("STATE_CHANGED Stopped", this.endOfLastTrack(Playlist.RepeatMode.OFF));
      assertEquals("TRACK_CHANGED, STATE_CHANGED Preparing, STATE_CHANGED Playing", this.endOfLastTrack(Playlist.RepeatMode.ALL_TRACKS));
      assertEquals(0, this.playlist.getCurrentIndex());
      assertEquals("TRACK_CHANGED, STATE_CHANGED Preparing, STATE_CHANGED Playing", this.endOfLastTrack(Playlist.RepeatMode.ONE_TRACK));
      assertEquals(2, this.playlist.getCurrentIndex());
   }

   private Intent ringtoneIntent(AudioItem item, int type) {
      return new Intent(this.context, SetRingtoneService.class).putExtra("com.miritix.winniemashaba.SetRingtoneService.AUDIO_ITEM", item)
            .putExtra("com.miritix.winniemashaba.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder)
            .putExtra("com.miritix.winniemashaba.SetRingtoneService.RINGTONE_TYPE", type);
   }

   @Test
   public void setsATrackAsEachKindOfSound() throws Exception {
      String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
      String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
      int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
      // The three arrays are parallel: track i+1 becomes the sound of types[i] and must be saved
      // in folders[i] with flags[i] set to 1.
      for(int i = 0; i < 3; i++) {
         Robolectric.buildIntentService(SetRingtoneService.class, this.ringtoneIntent(this.playlist.getItem(i), types[i])).create().handleIntent();
         assertEquals("RINGTONE_SET", this.received());
         Uri sound = RingtoneManager.getActualDefaultRingtoneUri(this.context, types[i]);
         try(Cursor row = this.context.getContentResolver().query(sound, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("track_" + (i + 1) + ".wav", row.getString(row.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals(folders[i], row.getString(row.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)));
            assertEquals(1, row.getInt(row.getColumnIndex(flags[i])));
         }
         try(InputStream copy = this.context.getContentResolver().openInputStream(sound)) {
            int length = 0;
            // Reads the copy byte by byte through the content resolver. Each copy must be 16044
            // bytes long.
            while(copy.read() != -1) {
               length++;
            }
            assertEquals(16044, length);
         }
      }
   }

   @Test
   public void aTrackThatCannotBeCopiedIsAnError() {
      // An ASSET item whose file the copy step cannot read. The service reports only its ERROR
      // broadcast.
      AudioItem missing = new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET);
      Robolectric.buildIntentService(SetRingtoneService.class, this.ringtoneIntent(missing, RingtoneManager.TYPE_ALARM)).create().handleIntent();
      assertEquals("ERROR", this.received());
   }
}
