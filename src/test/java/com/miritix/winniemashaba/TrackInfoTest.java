/*
 * Robolectric tests for the stats fetcher and the two metadata tasks. Each task reports through a
 * callback that adds to the shared results list, and await pumps the main looper until something
 * has arrived. The stats test runs against the local ShoutcastServer, and the error test runs
 * against a JDK HttpServer that is stopped at the end. The metadata test registers values with the
 * metadata retriever shadow before starting each task.
 */
package com.miritix.winniemashaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

   private final List<Object> results = new ArrayList<Object>();

   /** Runs the main looper until the background task has reported. */
   static void await(BooleanSupplier done) throws InterruptedException {
      // The loop waits up to 1000 rounds of 10 ms, about ten seconds, idling the main looper each
      // round so posted results get delivered.
      for(int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
         Thread.sleep(10);
         shadowOf(Looper.getMainLooper()).idle();
      }
      assertTrue(done.getAsBoolean());
   }

   private Object fetch(String streamUrl) throws InterruptedException {
      this.results.clear();
      new ShoutcastStatsFetcher(new ShoutcastStatsFetcher.ResultCallback() {
         @Override
         public void onResult(ShoutcastStats stats) {
            // Identity comparison turns the shared empty stats into the string "empty", so an
            // error followed by empty stats reads as one string.
            TrackInfoTest.this.results.add(stats == ShoutcastStats.empty() ? "empty" : stats);
         }

         @Override
         public void onError(String html, int resultCode) {
            TrackInfoTest.this.results.add(resultCode + " " + html);
         }
      }).execute(streamUrl);
      await(() -> !this.results.isEmpty());
      // When a second result has arrived, the first two are joined with a comma, giving strings
      // such as "-1 <html>Not here</html>, empty".
      return this.results.size() == 1 ? this.results.get(0) : this.results.get(0) + ", " + this.results.get(1);
   }

   @Test
   public void statsOfALiveStreamComeFromItsServer() throws Exception {
      try(ShoutcastServer server = new ShoutcastServer(32, 128, "Tone, live")) {
         URL stream = new URL(server.streamUrl());
         try(Socket listener = new Socket(stream.getHost(), stream.getPort())) {
            listener.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes("UTF-8"));
            // Reading 'I', the first byte of "ICY 200 OK", proves the server has counted this
            // listener before the stats are fetched.
            assertEquals('I', listener.getInputStream().read());
            ShoutcastStats stats = (ShoutcastStats)this.fetch(server.streamUrl());
            // One connected listener makes the current, peak and unique counts all 1; the max of
            // 32 and the bitrate of 128 come from the constructor.
            assertEquals(1, stats.currentListeners);
            assertEquals(1, stats.streamStatus);
            assertEquals(1, stats.peakListeners);
            assertEquals(32, stats.maxListeners);
            assertEquals(1, stats.uniqueListeners);
            assertEquals(128, stats.bitrate);
            assertEquals("Tone, live", stats.getSongTitle());
         }
         server.setSourceConnected(false);
         // The listener socket is closed by now, and a disconnected source is reported as a stream
         // status of 0.
         assertEquals(0, ((ShoutcastStats)this.fetch(server.streamUrl())).streamStatus);
      }
   }

   @Test
   public void aPageThatIsNoStatsIsReportedWithItsCode() throws Exception {
      HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      web.createContext("/7.html", exchange -> {
         byte[] page = "<html>Not here</html>".getBytes("UTF-8");
         // Requests without a query string get 200 and requests with one get 404, and both return
         // the same non-stats page.
         exchange.sendResponseHeaders(exchange.getRequestURI().getQuery() == null ? 200 : 404, page.length);
         exchange.getResponseBody().write(page);
         exchange.close();
      });
      web.start();
      try {
         String stream = "http://127.0.0.1:" + web.getAddress().getPort() + "/live";
         assertEquals("-1 <html>Not here</html>, empty", this.fetch(stream));
         web.removeContext("/7.html");
         // Once the context is removed, the JDK server answers with its own 404 page, which the
         // fetcher reports with code -3.
         assertEquals("-3 <h1>404 Not Found</h1>No context found for request, empty", this.fetch(stream));
      } finally {
         web.stop(0);
      }
      // With the web server stopped, no page can be read, so the error carries code -2 and a null
      // page.
      assertEquals("-2 null, empty", this.fetch("http://127.0.0.1:" + web.getAddress().getPort() + "/live"));
   }

   private InfoCallback collect() {
      return metadata -> this.results.add(metadata);
   }

   @Test
   public void metadataOfAnAssetAndOfAFile() throws Exception {
      AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio546026/track_1.wav");
      // The shadow looks metadata up by data source, so the descriptor, offset and length must
      // match what the task passes to the retriever.
      DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Generator");
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
      new AssetMetadataTask(this.collect()).execute(asset);
      await(() -> !this.results.isEmpty());
      TrackMetadata metadata = (TrackMetadata)this.results.get(0);
      assertEquals("Tone Generator Tones 2026", metadata.title + " " + metadata.artist + " " + metadata.album + " " + metadata.year);

      this.results.clear();
      // A plain path string serves as the data source key for the file task.
      ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
      new FileMetadataTask(this.collect()).execute("/sdcard/Music/song.mp3");
      await(() -> !this.results.isEmpty());
      assertEquals("Singer", ((TrackMetadata)this.results.get(0)).artist);
   }
}
