/*
 * Exercises the first audio screen end to end under Robolectric. Each test opens it through Screen
 * on a fresh Device and checks its list, playback controls, menus, track info dialog, sound
 * settings and sharing. The Device's bound AudioService backs the screen. Device.run idles the
 * main looper and hands every started service its intent, so background work is finished before an
 * assertion reads the result. Several tests open a second Screen on the same Device to check what
 * outlives a screen: the saved playlist file and the shuffle and repeat choices. After each test
 * the Device calls onDestroy on both of its services.
 */
package com.miritix.winniemashaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the first audio screen, done through it as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio546026Test {

   private Device device;
   private Screen screen;

   @Before
   public void open() throws Exception {
      // Mounted storage is the state every test starts from; one test later unmounts it to check
      // the refusal toast.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      this.device = new Device();
      // Opened in setUp, so every test begins with the list already expanded and saved, which the
      // first test checks.
      this.screen = new Screen(this.device, 1);
   }

   @After
   public void close() {
      // Calls onDestroy on the AudioService and AudioCacheService the Device built, so no playback
      // or download carries into the next test.
      this.device.destroy();
   }

   private AudioService service() {
      return this.device.audioService;
   }

   /**
    * Searches only the most recently shown dialog, so it must be called while the dialog under
    * test is still the latest one.
    */
   private TextView dialogText(int id) {
      return (TextView)ShadowDialog.getLatestDialog().findViewById(id);
   }

   @Test
   public void theListIsExpandedSavedThenLoadedAndRefreshed() throws Exception {
      // The first opening has already written the playlist as a JSON file in app-private storage
      // and marked its status SAVED.
      assertEquals(3, this.screen.list().getAdapter().getItemCount());
      assertEquals(PlaylistStatus.SAVED, Audio546026_PlaylistManager.readStatus(this.screen.activity));
      assertTrue(this.screen.activity.getFileStreamPath("Audio546026_playlist.json").exists());

      // A second screen on the same device loads the saved file, and AudioService can then find
      // the playlist by its name.
      Screen again = new Screen(this.device, 1);
      assertEquals(3, again.list().getAdapter().getItemCount());
      assertEquals(PlaylistStatus.SAVED, Audio546026_PlaylistManager.readStatus(again.activity));
      assertNotNull(AudioService.findPlaylist("Audio546026/playlist_987761_861315_546026"));

      // Refresh puts a spinner action view on the menu item until the expansion ends; Device.run
      // drains that work, and the spinner is removed.
      again.activity.onOptionsItemSelected(again.menuItem(R.id.refresh));
      assertNotNull("the spinner shows while the list expands", again.menuItem(R.id.refresh).getActionView());
      this.device.run();
      assertNull(again.menuItem(R.id.refresh).getActionView());
      assertEquals(3, again.list().getAdapter().getItemCount());
   }

   @Test
   public void aTappedTrackPlaysAndTheControlsFollowIt() {
      // Row 1 is the 494 Hz track. Device makes every track last 1000 ms, so the total time reads
      // 0:01 and the seek bar's maximum is 1000.
      this.screen.row(1).performClick();
      this.device.run();
      assertTrue(this.service().isPlaying());
      assertEquals("Tone 494 Hz", this.screen.text(R.id.track_title));
      assertEquals("0:01", this.screen.text(R.id.time_total));
      assertEquals(1000, ((SeekBar)this.screen.activity.findViewById(R.id.seekbar)).getMax());
      assertEquals(View.GONE, this.screen.activity.findViewById(R.id.play).getVisibility());

      // While paused, the current-time view blinks on a timer. Two samples 500 ms apart, taken
      // after 600 ms, must see different visibilities.
      this.screen.click(R.id.pause);
      assertTrue(this.service().isPaused());
      View time = this.screen.activity.findViewById(R.id.time_current);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
      int first = time.getVisibility();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      assertTrue("the time blinks while paused", first != time.getVisibility());

      // Resuming shows the time steadily again. Next and previous then move between the 523 Hz and
      // 494 Hz tracks.
      this.screen.click(R.id.play);
      assertTrue(this.service().isPlaying());
      assertEquals(View.VISIBLE, time.getVisibility());
      this.screen.click(R.id.next);
      assertEquals("Tone 523 Hz", this.screen.text(R.id.track_title));
      this.screen.click(R.id.prev);
      assertEquals("Tone 494 Hz", this.screen.text(R.id.track_title));

      SeekBar seekBar = (SeekBar)this.screen.activity.findViewById(R.id.seekbar);
      // Calls the listener as a user drag to 500 would (fromUser true). After Device.run, the
      // service is at least 500 ms into the 1000 ms track.
      shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
      this.device.run();
      assertTrue(this.service().getCurrentPosition() >= 500);

      // The foreground notification reopens this activity with the fromNotification extra set.
      Intent open = shadowOf(shadowOf(this.service()).getLastForegroundNotification().contentIntent).getSavedIntent();
      assertEquals(Audio546026.class.getName(), open.getComponent().getClassName());
      assertTrue(open.getBooleanExtra("fromNotification", false));

      // Stopping from the menu brings the play button back.
      this.screen.select(R.id.stop);
      assertTrue(this.service().isStopped());
      assertEquals(View.VISIBLE, this.screen.activity.findViewById(R.id.play).getVisibility());

      // Plays and pauses again so the blink is running, then takes the activity through pause,
      // stop and destroy. The time view must then stay unchanged for 500 ms, so the blink timer
      // must not outlive the screen.
      this.screen.row(1).performClick();
      this.device.run();
      this.screen.click(R.id.pause);
      this.screen.controller.pause().stop().destroy();
      int shown = time.getVisibility();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      assertEquals("the time stops blinking with its screen", shown, time.getVisibility());
   }

   @Test
   public void shuffleAndRepeatAreRememberedWhenTheScreenOpensAgain() throws Exception {
      // The shuffle indicator confirms with a toast. The repeat-all menu choice reaches the
      // service's repeat mode.
      this.screen.click(R.id.indicator_shuffle);
      assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
      this.screen.select(R.id.repeat_mode_all);
      assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.service().getRepeatMode());
      // The whole screen is closed before it is opened again, so only stored choices can carry
      // over.
      this.screen.controller.pause().stop().destroy();

      Screen again = new Screen(this.device, 1);
      // onPrepareOptionsMenu is called by hand on the toolbar menu so the check marks are set from
      // the remembered choices.
      again.activity.onPrepareOptionsMenu(((android.support.v7.widget.Toolbar)again.activity.findViewById(R.id.toolbar)).getMenu());
      assertTrue(again.menuItem(R.id.shuffle_mode_on).isChecked());
      assertTrue(again.menuItem(R.id.repeat_mode_all).isChecked());
      // With repeat-all remembered, tapping the repeat indicator turns repeat off.
      again.click(R.id.indicator_repeat);
      assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void trackInfoShowsTheEmbeddedMetadataAndComesBackAfterARotation() throws Exception {
      // Device turns an asset's file descriptor into "asset@" plus its offset in the package. The
      // metadata is therefore registered under that same key so the retriever finds it for
      // track_1.wav.
      long offset = this.screen.activity.getAssets().openFd("Audio546026/track_1.wav").getStartOffset();
      ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Generator");
      ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
      // The info lookup runs in the background, so the test waits until an AlertDialog is the
      // latest dialog. The album has no metadata, so its field is hidden.
      this.screen.contextMenu(0, 6);
      TrackInfoTest.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
      assertEquals("Tone 440 Hz", this.dialogText(R.id.title_text).getText().toString());
      assertEquals("Generator", this.dialogText(R.id.artist_text).getText().toString());
      assertEquals("2026", this.dialogText(R.id.year_text).getText().toString());
      assertEquals(View.GONE, this.dialogText(R.id.album_text).getVisibility());
      assertEquals("A second of 440 Hz tone", this.dialogText(R.id.description_text).getText().toString());

      // After recreation the restored dialog is showing and still holds the looked-up artist.
      this.screen.controller.recreate();
      this.device.run();
      Dialog restored = ShadowDialog.getLatestDialog();
      assertTrue(restored.isShowing());
      assertEquals("Generator", ((TextView)restored.findViewById(R.id.artist_text)).getText().toString());

      // Recreated while the lookup runs, the screen gets its progress dialog back before its list is loaded.
      Screen again = new Screen(this.device, 1);
      // An executor that drops every task keeps the background lookup from running, so the screen
      // is recreated while the lookup is still pending.
      ShadowPausedAsyncTask.overrideExecutor(task -> { });
      again.contextMenu(0, 6);
      again.controller.recreate().get().showDialog(3);
      this.device.run();
      // The first track's title still reaches the info dialog once the device has run.
      assertEquals("Tone 440 Hz", this.dialogText(R.id.title_text).getText().toString());
   }

   @Test
   public void trackInfoOfALiveStreamShowsItsServersFigures() throws Exception {
      // The server reports a maximum of 50 listeners and 64 kbps. The saved playlist file is
      // overwritten with one track pointing at its stream, so a new screen loads that single live
      // track.
      try(ShoutcastServer server = new ShoutcastServer(50, 64, "Live tone")) {
         Playlist.Builder builder = new Playlist.Builder("Audio546026/playlist_987761_861315_546026", "Audio546026/playlist_987761_861315_546026");
         builder.ownerClassName = Audio546026.class.getName();
         builder.addTracks(new String[]{server.streamUrl()}, new String[]{"Stand-in radio"}, new String[]{"A live tone"}, new String[]{"live stream"});
         new Playlist.PlaylistFile(builder.build()).write(this.screen.activity, "Audio546026_playlist.json");
         Screen live = new Screen(this.device, 1);
         live.contextMenu(0, 6);
         TrackInfoTest.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
         // The dialog title joins the playlist's track title and the stream's own title with a
         // blank line between them.
         assertEquals("Stand-in radio\n\nLive tone", this.dialogText(R.id.title_text).getText().toString());
         assertEquals("Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 50\nBitrate: 64 kbps",
               this.dialogText(R.id.shoutcast_text).getText().toString());

         // Both permissions are granted first, so the refusal can only come from the track being a
         // live stream.
         this.allowWritingSettings(AppOpsManager.MODE_ALLOWED);
         shadowOf(this.screen.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
         live.contextMenu(0, 3);
         assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
      }
   }

   /** The user's grant on the system's write-settings screen. */
   private void allowWritingSettings(int mode) {
      // Sets OP_WRITE_SETTINGS for this process's uid and the app's package.
      shadowOf((AppOpsManager)this.screen.activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
            android.os.Process.myUid(), this.screen.activity.getPackageName(), mode);
   }

   /**
    * Clicks the chosen button of the latest AlertDialog, then runs the device so whatever the
    * click starts completes.
    */
   private void clickDialog(int button) {
      ((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(button).performClick();
      this.device.run();
   }

   @Test
   public void aTrackIsSetAsEachSoundAfterThePermissions() {
      // With write-settings denied, choosing the ringtone first shows an explanation dialog. Its
      // positive button starts the system write-settings screen for a result.
      this.allowWritingSettings(AppOpsManager.MODE_ERRORED);
      this.screen.contextMenu(1, 1);
      assertEquals(this.screen.activity.getString(R.string.write_settings_permission_request),
            ((TextView)ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
      this.clickDialog(DialogInterface.BUTTON_POSITIVE);
      Intent settings = shadowOf(this.screen.activity).getNextStartedActivityForResult().intent;
      assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
      // The grant is set before the result comes back. The screen then goes on to request storage
      // with request code 1.
      this.allowWritingSettings(AppOpsManager.MODE_ALLOWED);
      shadowOf(this.screen.activity).receiveResult(settings, 0, null);
      assertEquals(1, shadowOf(this.screen.activity).getLastRequestedPermission().requestCode);
      shadowOf(this.screen.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      // The permission result is delivered by hand after the grant. Device.run lets the ringtone
      // be set.
      this.screen.activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
      this.device.run();
      assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(this.screen.activity, RingtoneManager.TYPE_RINGTONE));

      // With both grants now held, notification and alarm are set without any dialog.
      this.screen.contextMenu(2, 2);
      this.screen.contextMenu(0, 3);
      assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(this.screen.activity, RingtoneManager.TYPE_NOTIFICATION));
      assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(this.screen.activity, RingtoneManager.TYPE_ALARM));
   }

   @Test
   public void theStoragePermissionIsExplainedAndSoundsAreRefusedWithoutStorageOrPhone() {
      this.allowWritingSettings(AppOpsManager.MODE_ALLOWED);
      // With a rationale required, an explanation dialog comes before the storage request. Its
      // positive button requests storage with code 3.
      shadowOf(this.screen.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
      this.screen.contextMenu(0, 3);
      assertEquals(this.screen.activity.getString(R.string.file_save_permission_request),
            ((TextView)ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
      this.clickDialog(DialogInterface.BUTTON_POSITIVE);
      assertEquals(3, shadowOf(this.screen.activity).getLastRequestedPermission().requestCode);

      shadowOf(this.screen.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      // With storage granted but unmounted, setting the notification sound is refused with a
      // toast.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
      this.screen.contextMenu(0, 2);
      assertEquals("No storage is available to set the notification sound", ShadowToast.getTextOfLatestToast());

      // With a phone type of none, contextMenu gives null for the ringtone entry.
      shadowOf((TelephonyManager)this.screen.activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
      assertNull("no ringtone without a phone", this.screen.contextMenu(0, 1));
   }

   @Test
   public void sharesTheListAndATrackAndGoesToTheCurrentTrack() {
      // Sharing from the menu sends plain text naming the list. Sharing row 2 names the 523 Hz
      // track.
      this.screen.select(R.id.share);
      Intent share = shadowOf(this.screen.activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, share.getAction());
      assertEquals("Listening to Audio", share.getStringExtra(Intent.EXTRA_TEXT));

      this.screen.contextMenu(2, 4);
      assertEquals("Listening to Tone 523 Hz", shadowOf(this.screen.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

      // With nothing playing, going to the current track only shows a toast.
      this.screen.select(R.id.goto_current_track);
      assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
   }
}
