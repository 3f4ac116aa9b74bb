/*
 * Drives the four screens' playlist manager IntentServices with the same intents the screens send,
 * one intent per synchronous service lifecycle. A local broadcast receiver registered before each
 * test collects every broadcast the managers send. received() flushes and formats these as "NAME
 * STATUS" lines, so one string comparison checks both the order and the statuses. The tests cover
 * expand then save, load, stale, missing and broken files, and a cancel that arrives before the
 * queued work runs.
 */
package com.miritix.winniemashaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/** The managers' actions, sent as the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

   /**
    * Both the action and broadcast names and the extra keys hang off this prefix, e.g.
    * "com.miritix.winniemashaba.PlaylistManager.extra.STATUS".
    */
   static final String PREFIX = "com.miritix.winniemashaba.";
   static final String EXTRA = PREFIX + "PlaylistManager.extra.";

   private final Application context = RuntimeEnvironment.getApplication();
   /**
    * Filled by the receiver on the main looper and emptied by each received() call.
    */
   private final List<Intent> broadcasts = new ArrayList<Intent>();

   @Before
   public void listen() {
      IntentFilter filter = new IntentFilter();
      // Four screens times five broadcast names gives twenty actions, e.g.
      // "...Audio546026.PlaylistManager.broadcast.PLAYLIST_SAVED".
      for(String screen : new String[]{"Audio546026", "Audio546030", "Audio546035", "Audio546039"}) {
         for(String broadcast : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + screen + ".PlaylistManager.broadcast." + broadcast);
         }
      }
      // An intent matches only if the filter holds every category the intent carries, so this lets
      // broadcasts with the default category through.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // Registered with LocalBroadcastManager, so only broadcasts sent in-process through it are
      // collected.
      LocalBroadcastManager.getInstance(this.context).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            PlaylistManagerTest.this.broadcasts.add(intent);
         }
      }, filter);
   }

   /** The broadcasts received since the last call, as "NAME STATUS" lines. */
   private String received() {
      // LocalBroadcastManager delivers through the main looper, so idling it first flushes any
      // broadcasts still pending.
      shadowOf(Looper.getMainLooper()).idle();
      StringBuilder text = new StringBuilder();
      for(Intent intent : this.broadcasts) {
         String action = intent.getAction();
         // Keeps the text after the last dot, so "...broadcast.PLAYLIST_NOT_LOADED" with STATUS
         // "STALE" becomes "PLAYLIST_NOT_LOADED STALE".
         text.append(action.substring(action.lastIndexOf('.') + 1));
         if(intent.hasExtra(EXTRA + "STATUS")) {
            text.append(' ').append(intent.getStringExtra(EXTRA + "STATUS"));
         }
         text.append('\n');
      }
      // Clearing here means each assertion sees only what arrived since the previous call.
      this.broadcasts.clear();
      return text.toString();
   }

   private static Intent action(String screen, String action, Class<?> manager) {
      // An explicit intent: the action string, no data and the manager class as component.
      return new Intent(PREFIX + screen + ".PlaylistManager.action." + action, null, RuntimeEnvironment.getApplication(), manager);
   }

   static Intent expandIntent(String screen, Class<?> manager) throws Exception {
      Intent intent = action(screen, "EXPAND", manager);
      for(String array : new String[]{"files", "titles", "descriptions", "types"}) {
         // Reads the array resource id by reflection from R.array, e.g. the field
         // Audio546026_track_files.
         int id = R.array.class.getField(screen + "_track_" + array).getInt(null);
         // Maps files, titles and descriptions to FILES_RES_ID, TITLES_RES_ID and
         // DESCRIPTIONS_RES_ID, but types to TRACK_TYPES_RES_ID.
         intent.putExtra(EXTRA + (array.equals("types") ? "TRACK_TYPES" : array.toUpperCase()) + "_RES_ID", id);
      }
      // The save flag makes one expand intent yield two broadcasts, PLAYLIST_EXPANDED then
      // PLAYLIST_SAVED.
      return intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
   }

   static Intent loadIntent(String screen, Class<?> manager, long maxAge) {
      return action(screen, "LOAD", manager).putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
            .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
   }

   /** Seeds the manager with the list a screen builds before it asks for the expansion. */
   static Playlist placeholder(String screen) {
      Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
      // The name carries the folder before the slash, e.g.
      // "Audio546026/playlist_987761_861315_546026".
      builder.name = screen + "/playlist_987761_861315_" + screen.substring(5);
      builder.creationMode = Playlist.CreationMode.AUTOMATIC;
      builder.ownerClassName = PREFIX + screen;
      return builder.build();
   }

   private static <T extends IntentService> void handle(Class<T> manager, Intent intent) {
      // Creates the service, handles this one intent on the calling thread, then destroys it.
      Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
   }

   @Test
   public void eachManagerExpandsSavesAndLoadsItsScreensList() throws Exception {
      Playlist placeholder = placeholder("Audio546026");
      // The manager expands the current playlist, so it must be seeded before the expand intent is
      // handled.
      Audio546026_PlaylistManager.setCurrentPlaylist(placeholder);
      handle(Audio546026_PlaylistManager.class, expandIntent("Audio546026", Audio546026_PlaylistManager.class));
      assertEquals("PLAYLIST_EXPANDED\nPLAYLIST_SAVED\n", this.received());
      assertEquals(PlaylistStatus.SAVED, Audio546026_PlaylistManager.readStatus(this.context));
      Playlist expanded = Audio546026_PlaylistManager.getCurrentPlaylist();
      assertEquals(3, expanded.size());
      assertEquals(placeholder.id, expanded.id);
      assertSame("the service plays the expanded list", expanded, AudioService.findPlaylist(placeholder.id));

      // A maximum age of 86400000 ms is one day, so the file just saved loads and the status reads
      // FRESH.
      handle(Audio546026_PlaylistManager.class, loadIntent("Audio546026", Audio546026_PlaylistManager.class, 86400000L));
      assertEquals("PLAYLIST_LOADED\n", this.received());
      Playlist loaded = Audio546026_PlaylistManager.getCurrentPlaylist();
      assertEquals(3, loaded.size());
      assertEquals("Tone 523 Hz", loaded.getItem(2).title);
      assertSame(loaded, AudioService.findPlaylist(placeholder.id));
      assertEquals(PlaylistStatus.FRESH, Audio546026_PlaylistManager.readStatus(this.context));
   }

   @Test
   public void theOtherManagersRoundTripTheirLists() throws Exception {
      Audio546030_PlaylistManager.setCurrentPlaylist(placeholder("Audio546030"));
      handle(Audio546030_PlaylistManager.class, expandIntent("Audio546030", Audio546030_PlaylistManager.class));
      assertSame(Audio546030_PlaylistManager.getCurrentPlaylist(), AudioService.findPlaylist(Audio546030_PlaylistManager.getCurrentPlaylist().id));
      // A maximum age of 0 still loads the file saved moments earlier, while 1 ms reads as stale
      // after a 5 ms wait below.
      handle(Audio546030_PlaylistManager.class, loadIntent("Audio546030", Audio546030_PlaylistManager.class, 0));
      assertEquals(3, Audio546030_PlaylistManager.getCurrentPlaylist().size());

      Audio546035_PlaylistManager.setCurrentPlaylist(placeholder("Audio546035"));
      handle(Audio546035_PlaylistManager.class, expandIntent("Audio546035", Audio546035_PlaylistManager.class));
      assertSame(Audio546035_PlaylistManager.getCurrentPlaylist(), AudioService.findPlaylist(Audio546035_PlaylistManager.getCurrentPlaylist().id));
      handle(Audio546035_PlaylistManager.class, loadIntent("Audio546035", Audio546035_PlaylistManager.class, 0));
      assertEquals(3, Audio546035_PlaylistManager.getCurrentPlaylist().size());

      Audio546039_PlaylistManager.setCurrentPlaylist(placeholder("Audio546039"));
      handle(Audio546039_PlaylistManager.class, expandIntent("Audio546039", Audio546039_PlaylistManager.class));
      assertSame(Audio546039_PlaylistManager.getCurrentPlaylist(), AudioService.findPlaylist(Audio546039_PlaylistManager.getCurrentPlaylist().id));
      handle(Audio546039_PlaylistManager.class, loadIntent("Audio546039", Audio546039_PlaylistManager.class, 0));
      assertEquals(3, Audio546039_PlaylistManager.getCurrentPlaylist().size());
      // Broadcasts from all three managers accumulate until this one received() call, three per
      // manager in order.
      assertEquals("PLAYLIST_EXPANDED\nPLAYLIST_SAVED\nPLAYLIST_LOADED\n"
            + "PLAYLIST_EXPANDED\nPLAYLIST_SAVED\nPLAYLIST_LOADED\n"
            + "PLAYLIST_EXPANDED\nPLAYLIST_SAVED\nPLAYLIST_LOADED\n", this.received());
      assertNotNull(AudioService.findPlaylist(Audio546039_PlaylistManager.getCurrentPlaylist().id));
   }

   @Test
   public void loadReportsAStaleAMissingAndABrokenFile() throws Exception {
      Audio546026_PlaylistManager.setCurrentPlaylist(placeholder("Audio546026"));
      // SAVE needs only a filename and writes the current playlist, here the placeholder.
      handle(Audio546026_PlaylistManager.class, action("Audio546026", "SAVE", Audio546026_PlaylistManager.class)
            .putExtra(EXTRA + "FILENAME", "Audio546026_playlist.json"));
      assertEquals("PLAYLIST_SAVED\n", this.received());
      // The 5 ms wait makes the file older than the 1 ms maximum age below, which gives STALE.
      Thread.sleep(5);
      handle(Audio546026_PlaylistManager.class, loadIntent("Audio546026", Audio546026_PlaylistManager.class, 1));
      assertEquals("PLAYLIST_NOT_LOADED STALE\n", this.received());

      // With the file gone, a load reports NOT_FOUND.
      this.context.deleteFile("Audio546026_playlist.json");
      handle(Audio546026_PlaylistManager.class, loadIntent("Audio546026", Audio546026_PlaylistManager.class, 0));
      assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND\n", this.received());

      // Mode 0 is private mode; the text written is not JSON, so the load reports ERROR_LOADING.
      try(FileOutputStream out = this.context.openFileOutput("Audio546026_playlist.json", 0)) {
         out.write("not json".getBytes("UTF-8"));
      }
      handle(Audio546026_PlaylistManager.class, loadIntent("Audio546026", Audio546026_PlaylistManager.class, 0));
      assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING\n", this.received());
   }

   @Test
   public void cancelDropsTheLoadOrTheExpansionAfterIt() throws Exception {
      Audio546026_PlaylistManager.setCurrentPlaylist(placeholder("Audio546026"));
      handle(Audio546026_PlaylistManager.class, action("Audio546026", "SAVE", Audio546026_PlaylistManager.class)
            .putExtra(EXTRA + "FILENAME", "Audio546026_playlist.json"));
      // The service is created with the load intent queued but not yet handled.
      IntentServiceController<Audio546026_PlaylistManager> manager =
            Robolectric.buildIntentService(Audio546026_PlaylistManager.class, loadIntent("Audio546026", Audio546026_PlaylistManager.class, 0)).create();
      // The CANCEL goes through onStartCommand before handleIntent runs the queued load, so the
      // load reports CANCELLED_LOADING.
      manager.get().onStartCommand(action("Audio546026", "CANCEL", Audio546026_PlaylistManager.class), 0, 1);
      manager.handleIntent();
      // PLAYLIST_SAVED comes from the earlier save, still unread because received() had not been
      // called since.
      assertEquals("PLAYLIST_SAVED\nERROR CANCELLED_LOADING\n", this.received());
      assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio546026_PlaylistManager.readStatus(this.context));

      Audio546035_PlaylistManager.setCurrentPlaylist(placeholder("Audio546035"));
      IntentServiceController<Audio546035_PlaylistManager> expander =
            Robolectric.buildIntentService(Audio546035_PlaylistManager.class, expandIntent("Audio546035", Audio546035_PlaylistManager.class)).create();
      // The same order for an expansion: the cancel comes first, so neither EXPANDED nor SAVED is
      // broadcast.
      expander.get().onStartCommand(action("Audio546035", "CANCEL", Audio546035_PlaylistManager.class), 0, 1);
      expander.handleIntent();
      assertEquals("ERROR CANCELLED_EXPANDING\n", this.received());
      assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio546035_PlaylistManager.readStatus(this.context));
   }
}
