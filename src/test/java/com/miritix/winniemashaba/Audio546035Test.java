package com.miritix.winniemashaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Where the third audio screen's code takes its own path. */
@RunWith(RobolectricTestRunner.class)
public class Audio546035Test {

   private Device device;
   private Screen screen;

   @Before
   public void open() throws Exception {
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      this.device = new Device();
      this.screen = new Screen(this.device, 3);
   }

   @After
   public void close() {
      this.device.destroy();
   }

   private String dialogText(int id) {
      return ((TextView)ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
   }

   @Test
   public void itsManagerExpandsSavesAndLoadsTheListThatPlays() throws Exception {
      assertEquals(PlaylistStatus.SAVED, Audio546035_PlaylistManager.readStatus(this.screen.activity));
      Screen again = new Screen(this.device, 3);
      assertEquals(3, again.list().getAdapter().getItemCount());
      again.row(2).performClick();
      this.device.run();
      assertEquals("Tone 988 Hz", again.text(R.id.track_title));
      again.click(R.id.prev);
      assertEquals("Tone 880 Hz", again.text(R.id.track_title));
      Intent open = shadowOf(shadowOf(this.device.audioService).getLastForegroundNotification().contentIntent).getSavedIntent();
      assertEquals(Audio546035.class.getName(), open.getComponent().getClassName());
      again.click(R.id.indicator_shuffle);
      assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
      again.select(R.id.stop);
      assertTrue(this.device.audioService.isStopped());
   }

   @Test
   public void trackInfoShowsMetadataAndALiveStreamsFigures() throws Exception {
      long offset = this.screen.activity.getAssets().openFd("Audio546035/track_1.wav").getStartOffset();
      ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
      this.screen.contextMenu(0, 6);
      TrackInfoTest.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
      assertEquals("Tones", this.dialogText(R.id.album_text));

      try(ShoutcastServer server = new ShoutcastServer(20, 96, "Third tone")) {
         Playlist.Builder builder = new Playlist.Builder("Audio546035/playlist_987761_861315_546035", "Audio546035/playlist_987761_861315_546035");
         builder.addTracks(new String[]{server.streamUrl()}, new String[]{"Radio three"}, new String[]{"Live"}, new String[]{"live stream"});
         new Playlist.PlaylistFile(builder.build()).write(this.screen.activity, "Audio546035_playlist.json");
         Screen live = new Screen(this.device, 3);
         live.contextMenu(0, 6);
         TrackInfoTest.await(() -> "Radio three\n\nThird tone".equals(this.dialogText(R.id.title_text)));
         assertTrue(this.dialogText(R.id.shoutcast_text).endsWith("Max listeners: 20\nBitrate: 96 kbps"));
      }
   }
}
