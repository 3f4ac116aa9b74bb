/*
 * Checks the Playlist model on its own: expanding a screen's resource arrays into tracks, a JSON
 * round trip through PlaylistFile that keeps every field, next and previous at the list's ends
 * under each repeat mode, and shuffle reaching every track once. threeTracks builds the fixed
 * three-track list (bundled asset, remote file, live stream) that most tests share.
 */
package com.miritix.winniemashaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

   private final Application context = RuntimeEnvironment.getApplication();

   private Playlist threeTracks(Playlist.RepeatMode repeatMode) {
      // The four arrays are parallel, index i of each describing track i, with one track of each
      // type.
      Playlist.Builder builder = new Playlist.Builder(this.context);
      builder.name = "Audio546026/playlist_987761_861315_546026";
      builder.repeatMode = repeatMode;
      builder.addTracks(new String[]{"track_1.wav", "http://127.0.0.1/a.mp3", "http://127.0.0.1/live"}, new String[]{"One", "Two", "Three"},
            new String[]{"1", "2", "3"}, new String[]{"bundled asset", "remote file", "live stream"});
      return builder.build();
   }

   @Test
   public void screenArraysExpandThePlaylistFileIntoItsTracks() {
      // Expansion is possible from the type and file arrays alone.
      assertTrue(Playlist.isExpandable(this.context, R.array.Audio546026_track_types, R.array.Audio546026_track_files));
      Playlist playlist = new Playlist.Builder(this.context).fromResources(this.context, R.array.Audio546026_track_files,
            R.array.Audio546026_track_titles, R.array.Audio546026_track_descriptions, R.array.Audio546026_track_types).build();
      // With no name the builder has no folder, and build returns null.
      assertNull("no name, no folder: the playlist file is not found", playlist);

      Playlist.Builder builder = new Playlist.Builder(this.context);
      builder.name = "Audio546026/playlist_987761_861315_546026";
      playlist = builder.fromResources(this.context, R.array.Audio546026_track_files, R.array.Audio546026_track_titles,
            R.array.Audio546026_track_descriptions, R.array.Audio546026_track_types).build();
      // The folder is the name's part before the slash.
      assertEquals("Audio546026", playlist.audioFolder);
      assertEquals(3, playlist.size());
      assertEquals("track_3.wav", playlist.getUri(2));
      assertEquals("Tone 523 Hz", playlist.getItem(2).title);
      assertTrue(playlist.getItem(2).isAsset());
   }

   @Test
   public void jsonFileKeepsTheWholePlaylist() throws Exception {
      Playlist playlist = this.threeTracks(Playlist.RepeatMode.ALL_TRACKS);
      playlist.getItem(1).artist = "Artist";
      playlist.ownerClassName = "com.miritix.winniemashaba.Audio546026";
      playlist.creationMode = Playlist.CreationMode.AUTOMATIC;
      playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
      // Shuffling before writing means the file has to keep the shuffled order, which
      // sharesOrderWith then checks.
      playlist.shuffle();
      playlist.setCurrentIndex(2);
      playlist.playerState = AudioService.PlaybackState.Paused;
      playlist.genre = "Tones";
      // Taken before the write, so the stored timestamp must fall between this value and the time
      // of the read.
      long before = System.currentTimeMillis();
      new Playlist.PlaylistFile(playlist).write(this.context, "test.json");

      // open reads the file and its timestamp; readPlaylist then rebuilds the playlist from it.
      Playlist.PlaylistFile file = new Playlist.PlaylistFile();
      file.open(this.context, "test.json");
      assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
      Playlist read = file.readPlaylist(this.context);
      assertTrue(read.isSamePlaylist(playlist));
      assertEquals(playlist.name, read.name);
      assertEquals("Audio546026", read.audioFolder);
      assertEquals(playlist.ownerClassName, read.ownerClassName);
      assertEquals(Playlist.CreationMode.AUTOMATIC, read.creationMode);
      assertEquals(Playlist.PlayOrder.SHUFFLE, read.playOrder);
      assertTrue(read.sharesOrderWith(playlist));
      assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
      assertEquals(AudioService.PlaybackState.Paused, read.playerState);
      assertEquals(2, read.getCurrentIndex());
      assertEquals("Tones", read.genre);
      assertEquals(3, read.size());
      for(int i = 0; i < 3; i++) {
         assertTrue(read.getItem(i).isSameItem(playlist.getItem(i)));
         assertEquals(playlist.getItem(i).title, read.getItem(i).title);
      }
      assertEquals("Artist", read.getItem(1).artist);
      assertTrue(read.getItem(2).type.isLiveStream());
      // The remote file is cacheable and has a shareable uri, while the bundled asset has none.
      assertTrue(read.getItem(1).isCacheable() && read.getItem(1).hasShareableUri());
      assertFalse(read.getItem(0).hasShareableUri());
   }

   @Test(expected = FileNotFoundException.class)
   public void aMissingFileIsNotFound() throws Exception {
      new Playlist.PlaylistFile().open(this.context, "missing.json");
   }

   @Test
   public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
      // With repeat off, next at the last index returns false for either reason and leaves the
      // index at 2; previous at index 0 also returns false.
      Playlist off = this.threeTracks(Playlist.RepeatMode.OFF);
      off.setCurrentIndex(2);
      assertFalse(off.next(Playlist.AdvanceReason.TRACK_ENDED));
      assertFalse(off.next(Playlist.AdvanceReason.MANUAL));
      assertEquals(2, off.getCurrentIndex());
      off.setCurrentIndex(0);
      assertFalse(off.previous());
      assertTrue(off.next(Playlist.AdvanceReason.TRACK_ENDED));
      assertEquals(1, off.getCurrentIndex());

      // Repeating all tracks wraps both ways: next from 2 goes to 0, and previous from 0 goes back
      // to 2.
      Playlist all = this.threeTracks(Playlist.RepeatMode.ALL_TRACKS);
      all.setCurrentIndex(2);
      assertTrue(all.next(Playlist.AdvanceReason.TRACK_ENDED));
      assertEquals(0, all.getCurrentIndex());
      assertTrue(all.previous());
      assertEquals(2, all.getCurrentIndex());

      // Repeating one track keeps index 1 when a track ends, but a manual next moves to 2, and a
      // manual next from the last index returns false.
      Playlist one = this.threeTracks(Playlist.RepeatMode.ONE_TRACK);
      one.setCurrentIndex(1);
      assertTrue(one.next(Playlist.AdvanceReason.TRACK_ENDED));
      assertEquals(1, one.getCurrentIndex());
      assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
      assertEquals(2, one.getCurrentIndex());
      assertFalse(one.next(Playlist.AdvanceReason.MANUAL));
   }

   @Test
   public void shufflePlaysEveryTrackOnce() {
      Playlist playlist = this.threeTracks(Playlist.RepeatMode.OFF);
      playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
      playlist.shuffle();
      Set<Integer> played = new HashSet<Integer>();
      // Advances until next returns false; add returns false on a repeat, so any track reached
      // twice fails the test.
      for(boolean more = playlist.next(Playlist.AdvanceReason.TRACK_ENDED); more; more = playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
         assertTrue(played.add(playlist.getCurrentIndex()));
      }
      assertEquals(3, played.size());
   }
}
