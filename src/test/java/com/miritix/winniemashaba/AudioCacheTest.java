/*
 * Tests AudioCacheService downloads driven by the intents a screen sends, against an HttpServer on
 * a free local port. Each service is switched to a cache file. received() then repeatedly idles
 * the main looper and hands each started FileDownloader, AudioCacheLoader or AudioCacheSaver
 * intent to a newly built IntentService, setting other started services aside. It stops once an
 * idle starts nothing new. A receiver registered in setUp collects the cache's local broadcasts,
 * and received() returns their action suffixes joined by spaces, such as "DOWNLOADED SAVED", which
 * is what most assertions compare.
 */
package com.miritix.winniemashaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Downloads into the cache through the intents a screen sends, from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

   private static final String PREFIX = "com.miritix.winniemashaba.";

   private final Application context = RuntimeEnvironment.getApplication();
   /**
    * Filled by the receiver on the main looper and emptied by each received() call, so every call
    * reports only broadcasts sent since the previous one.
    */
   private final List<Intent> broadcasts = new ArrayList<Intent>();
   /** The services the cache started that this test does not run itself. */
   private final List<Intent> otherServices = new ArrayList<Intent>();
   private HttpServer web;
   private AudioCacheService service;

   @Before
   public void setUp() throws Exception {
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      // Port 0 lets the system pick a free port; url() reads it back from the bound address.
      this.web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      this.web.createContext("/", exchange -> {
         // Paths ending in .html get a 20-byte text/html body; all others get 50000 zero bytes as
         // audio/mpeg. Tests tell the two apart by this.
         boolean page = exchange.getRequestURI().getPath().endsWith(".html");
         byte[] body = new byte[page ? 20 : 50000];
         exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
         // The declared length equals the body length, so each reply has a fixed length and the
         // exchange can be closed right after writing.
         exchange.sendResponseHeaders(200, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      this.web.start();
      IntentFilter filter = new IntentFilter();
      for(String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
         filter.addAction(PREFIX + "AudioCache.broadcast." + action);
      }
      // An IntentFilter matches only if it holds every category the intent carries, so the default
      // category is added in case the broadcasts carry it.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(this.context).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            AudioCacheTest.this.broadcasts.add(intent);
         }
      }, filter);
      this.service = this.newService();
   }

   @After
   public void tearDown() {
      this.service.onDestroy();
      this.web.stop(0);
   }

   private AudioCacheService newService() {
      // Switching to a file may start services of its own; they are drained here so each test
      // starts with nothing pending and no broadcasts.
      AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
      cache.switchToFile("audio_cache.dat");
      this.received();
      return cache;
   }

   private String url(String file) {
      return "http://127.0.0.1:" + this.web.getAddress().getPort() + "/" + file;
   }

   private static <T extends IntentService> void handle(Class<T> service, Intent intent) {
      // Creates the service and runs its onHandleIntent on the test thread, so its work is done
      // when this returns.
      Robolectric.buildIntentService(service, intent).create().handleIntent();
   }

   /** Runs the downloader, loader, saver and updater that were started, and the broadcasts, until all is done. */
   private String received() {
      // The looper is idled before each check, because queued main-thread work may start the next
      // service. A handled service may also start another, which the next pass picks up.
      for(boolean more = true; more; ) {
         shadowOf(Looper.getMainLooper()).idle();
         Intent next = shadowOf(this.context).getNextStartedService();
         more = next != null;
         String started = next != null ? next.getComponent().getClassName() : "";
         if(started.equals(FileDownloader.class.getName())) {
            handle(FileDownloader.class, next);
         } else if(started.equals(AudioCacheLoader.class.getName())) {
            handle(AudioCacheLoader.class, next);
         } else if(started.equals(AudioCacheSaver.class.getName())) {
            handle(AudioCacheSaver.class, next);
         } else if(next != null) {
            this.otherServices.add(next);
         }
      }
      StringBuilder text = new StringBuilder();
      for(Intent intent : this.broadcasts) {
         // Keeps what follows the last dot; for example, an action ending in
         // "AudioCache.broadcast.DOWNLOADED" contributes "DOWNLOADED".
         text.append(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)).append(' ');
      }
      this.broadcasts.clear();
      return text.toString().trim();
   }

   private void request(String url, PendingIntent autoplay) {
      // Calls onStartCommand directly with start id 1. The AUTOPLAY flag is true only when a
      // pending intent is passed.
      this.service.onStartCommand(new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, this.context, AudioCacheService.class)
            .putExtra(PREFIX + "extra.FROM_URI", url).putExtra(PREFIX + "extra.AUTOPLAY", autoplay != null)
            .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
   }

   private String download(String url, PendingIntent autoplay) {
      this.request(url, autoplay);
      return this.received();
   }

   @Test
   public void aDownloadLandsInTheCacheAndStartsItsPlay() {
      // The play intent is wrapped as the autoplay target. Once the download ends, the cache
      // starts it, and it lands in otherServices.
      Intent play = new Intent(PREFIX + "audio.action.PLAY", null, this.context, AudioService.class).putExtra(PREFIX + "extra.TRACK_INDEX", 1);
      String track = this.url("music/track.mp3");
      NotificationManager notifications = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
      List<Notification> shown = new ArrayList<Notification>();
      IntentFilter filter = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // Each progress broadcast records the download notification as it stands at that moment.
      LocalBroadcastManager.getInstance(this.context).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
         }
      }, filter);
      // A fresh download is followed by a save of the cache file. The 50000-byte body is on disk,
      // and the first recorded notification shows 50000 as progress.
      assertEquals("DOWNLOADED SAVED", this.download(track, PendingIntent.getService(this.context, 1, play, PendingIntent.FLAG_IMMUTABLE)));
      File file = new File(this.service.getItemPath(track));
      assertEquals(50000, file.length());
      assertTrue(this.service.getCacheItem(track).downloaded);
      assertEquals(CacheItem.CacheState.DOWNLOADED, this.service.getCacheItem(track).state);
      assertEquals(PREFIX + "audio.action.PLAY", this.otherServices.get(0).getAction());
      assertEquals(50000, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS));
      assertTrue(shadowOf(this.service).isForegroundStopped());

      // A second request for a downloaded track downloads nothing. Foreground mode stays stopped.
      assertEquals("ALREADY_IN_CACHE", this.download(track, null));
      assertTrue(shadowOf(this.service).isForegroundStopped());

      this.service.onStartCommand(new Intent(PREFIX + "AudioCache.action.DELETE", null, this.context, AudioCacheService.class)
            .putExtra(PREFIX + "extra.FROM_URI", track), 0, 2);
      // Deletion is reported asynchronously, so the looper is advanced in 10 ms steps, at most 500
      // times (5 s), until a broadcast arrives.
      for(int i = 0; i < 500 && this.broadcasts.isEmpty(); i++) {
         shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
      }
      assertEquals("DELETED", this.received());
      assertFalse(file.exists());
      assertFalse(this.service.getCacheItem(track).downloaded);
   }

   @Test
   public void aPageIsNoTrackAndIsRefused() {
      String page = this.url("index.html");
      // The server answers .html as text/html. The cache records ERROR for it, keeps no file, and
      // saves the cache.
      assertEquals("ERROR SAVED", this.download(page, null));
      assertEquals(CacheItem.CacheState.ERROR, this.service.getCacheItem(page).state);
      assertFalse(new File(this.service.getItemPath(page)).exists());

      // Requested before the cache moves to another file, it fails all the same and may be asked for again.
      this.request(page, null);
      this.service.switchToFile("other_cache.dat");
      this.received();
      // The request made before the switch still ends with foreground mode stopped.
      assertTrue(shadowOf(this.service).isForegroundStopped());
      // A second request for the errored page is tried again and fails again; it is not reported
      // as already in the cache.
      assertEquals("ERROR SAVED", this.download(page, null));

      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
      // With storage unmounted, no download starts and no broadcast at all is sent.
      assertEquals("", this.download(this.url("music/track.mp3"), null));
      assertTrue("nothing is downloading", shadowOf(this.service).isForegroundStopped());
   }

   @Test
   public void aCancelThatComesAfterItsDownloadChangesNothing() {
      String track = this.url("music/late.mp3");
      this.request(track, null);
      // cancelDownload is called before received() gives the downloader its intent. The item still
      // ends DOWNLOADED, with both broadcasts.
      this.service.cancelDownload(track);
      assertEquals("DOWNLOADED SAVED", this.received());
      assertEquals(CacheItem.CacheState.DOWNLOADED, this.service.getCacheItem(track).state);
   }

   @Test
   public void theSavedCacheIsLoadedByANewService() {
      String track = this.url("music/kept.mp3");
      this.download(track, null);
      // An explicit SAVE_CACHE request writes the cache file and reports only SAVED.
      this.service.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, this.context, AudioCacheService.class), 0, 2);
      assertEquals("SAVED", this.received());
      this.service.onDestroy();
      AudioCacheService.register("audio_cache.dat", null);

      // A new service switched to the same file reports LOADED. It knows the item as downloaded,
      // with its 50000-byte file in place.
      this.service = Robolectric.buildService(AudioCacheService.class).create().get();
      this.service.switchToFile("audio_cache.dat");
      assertEquals("LOADED", this.received());
      assertTrue(this.service.hasItem(track));
      assertTrue(this.service.getCacheItem(track).downloaded);
      assertEquals(50000, new File(this.service.getItemPath(track)).length());
   }
}
