/*
 * Runs the second, third and fourth launcher entries through the same two tests, each opened by a
 * launcher tap through Screen on a shared Device. The first test reads the screen's own playlist
 * manager status by reflection, then reopens the screen and drives playback, the notification,
 * shuffle, stop and the blinking time view. The second test checks the track info dialog three
 * ways: with faked album metadata, across an activity recreation while the lookup is held back,
 * and for a live stream served by a local ShoutcastServer.
 */
package com.miritix.winniemashaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The other three audio screens, each through its own code and its own playlist manager. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class OtherScreensTest {

   /**
    * The "{1}" pattern names each run after the screen's class name, the second element of its
    * row.
    */
   @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
   public static List<Object[]> screens() {
      // Each row follows the constructor's order: 1-based launcher entry, screen class name, then
      // the titles of its second and third tracks.
      return Arrays.asList(new Object[]{2, "Audio546030", "Tone 659 Hz", "Tone 698 Hz"}, new Object[]{3, "Audio546035", "Tone 880 Hz", "Tone 988 Hz"},
            new Object[]{4, "Audio546039", "Tone 349 Hz", "Tone 392 Hz"});
   }

   private final int entry;
   private final String name;
   private final String secondTone;
   private final String thirdTone;
   private Device device;
   private Screen screen;

   public OtherScreensTest(int entry, String name, String secondTone, String thirdTone) {
      this.entry = entry;
      this.name = name;
      this.secondTone = secondTone;
      this.thirdTone = thirdTone;
   }

   @Before
   public void open() throws Exception {
      // External storage is reported as mounted before each screen opens.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      this.device = new Device();
      this.screen = new Screen(this.device, this.entry);
   }

   @After
   public void close() {
      // Runs after every test, including failing ones, so the Device never outlives its test.
      this.device.destroy();
   }

   private String dialogText(int id) {
      // Looks the view up in the most recent dialog; the cast fails if that id is not a TextView
      // there.
      return ((TextView)ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
   }

   @Test
   public void itsManagerExpandsSavesAndLoadsTheListThatPlays() throws Exception {
      // Builds the manager's name from the screen's, e.g. Audio546030 gives
      // Audio546030_PlaylistManager, and calls its static readStatus with a null receiver and the
      // activity as context.
      Object status = Class.forName(AudioService.class.getPackage().getName() + "." + this.name + "_PlaylistManager")
            .getDeclaredMethod("readStatus", ContextWrapper.class).invoke(null, this.screen.activity);
      assertEquals(PlaylistStatus.SAVED, status);
      // A second screen on the same device opens with three rows, the list the first screen saved.
      Screen again = new Screen(this.device, this.entry);
      assertEquals(3, again.list().getAdapter().getItemCount());
      // Row 2 is the third track, so prev goes back to the second track's title.
      again.row(2).performClick();
      this.device.run();
      assertEquals(this.thirdTone, again.text(R.id.track_title));
      again.click(R.id.prev);
      assertEquals(this.secondTone, again.text(R.id.track_title));
      // The foreground notification's content intent has to open this screen's own activity class.
      Intent open = shadowOf(shadowOf(this.device.audioService).getLastForegroundNotification().contentIntent).getSavedIntent();
      assertEquals(again.activity.getClass().getName(), open.getComponent().getClassName());
      again.click(R.id.indicator_shuffle);
      assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
      again.select(R.id.stop);
      assertTrue(this.device.audioService.isStopped());

      again.row(0).performClick();
      this.device.run();
      again.click(R.id.pause);
      View time = again.activity.findViewById(R.id.time_current);
      // With the activity paused, stopped and destroyed, 500 ms of main-looper time must leave the
      // time view's visibility unchanged.
      again.controller.pause().stop().destroy();
      int shown = time.getVisibility();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      assertEquals("the time stops blinking with its screen", shown, time.getVisibility());
   }

   @Test
   public void trackInfoShowsMetadataAndALiveStreamsFigures() throws Exception {
      // The asset's start offset forms the "asset@<offset>" key under which the metadata shadow
      // answers, so the album "Tones" reaches this track.
      long offset = this.screen.activity.getAssets().openFd(this.name + "/track_1.wav").getStartOffset();
      ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
      // Group 6 of row 0's context menu is the entry that opens the track info.
      this.screen.contextMenu(0, 6);
      TrackInfoTest.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
      assertEquals("Tones", this.dialogText(R.id.album_text));

      // Recreated while the lookup runs, the screen gets its progress dialog back before its list is loaded.
      ShadowPausedAsyncTask.overrideExecutor(task -> { });
      // The no-op executor receives each AsyncTask and never runs it, so the lookup stays pending
      // while the activity is recreated.
      this.screen.contextMenu(0, 6);
      this.screen.controller.recreate().get().showDialog(3);
      this.device.run();
      assertTrue(this.dialogText(R.id.title_text).startsWith("Tone "));
      // Clears the override so later tasks run again.
      ShadowPausedAsyncTask.overrideExecutor(null);

      // The server reports 20 max listeners, 96 kbps and the stream title "Live tone";
      // try-with-resources closes it.
      try(ShoutcastServer server = new ShoutcastServer(20, 96, "Live tone")) {
         // substring(5) drops "Audio", so Audio546030 gives
         // "Audio546030/playlist_987761_861315_546030".
         String list = this.name + "/playlist_987761_861315_" + this.name.substring(5);
         Playlist.Builder builder = new Playlist.Builder(list, list);
         builder.addTracks(new String[]{server.streamUrl()}, new String[]{"Radio"}, new String[]{"Live"}, new String[]{"live stream"});
         // Overwrites the screen's playlist file with a single live-stream track, which the next
         // Screen then loads.
         new Playlist.PlaylistFile(builder.build()).write(this.screen.activity, this.name + "_playlist.json");
         Screen live = new Screen(this.device, this.entry);
         live.contextMenu(0, 6);
         // The title text joins the track title "Radio" with the stream's own title, a blank line
         // between.
         TrackInfoTest.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
               && "Radio\n\nLive tone".equals(this.dialogText(R.id.title_text)));
         assertTrue(this.dialogText(R.id.shoutcast_text).endsWith("Max listeners: 20\nBitrate: 96 kbps"));
      }
   }
}
