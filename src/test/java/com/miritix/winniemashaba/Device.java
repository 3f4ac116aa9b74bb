package com.miritix.winniemashaba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part under Robolectric: binds the app's services and delivers the intents it starts to them, and
 * decodes every track as a second of audio.
 */
final class Device {

   final Application context = RuntimeEnvironment.getApplication();
   final AudioService audioService;
   final AudioCacheService cacheService;

   /** A device with the app freshly installed and started anew. */
   Device() {
      // One process a test: the screens of earlier tests must hear no broadcast of this one.
      ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
      this.audioService = Robolectric.buildService(AudioService.class).create().get();
      this.cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
      for(String file : this.context.fileList()) {
         this.context.deleteFile(file);
      }
      ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
      // A bundled track is known by its place in the app's package.
      DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
      shadowOf(this.context).setComponentNameAndServiceForBindService(new ComponentName(this.context, AudioService.class),
            this.audioService.onBind(null));
   }

   /** Runs the main thread and the started services until nothing is left to do. */
   void run() {
      for(Intent started = this.next(); started != null; started = this.next()) {
         Class<?> service;
         try {
            service = Class.forName(started.getComponent().getClassName());
         } catch(ClassNotFoundException e) {
            throw new IllegalStateException(e);
         }
         if(service == AudioService.class) {
            this.audioService.onStartCommand(started, 0, 1);
         } else if(service == AudioCacheService.class) {
            this.cacheService.onStartCommand(started, 0, 1);
         } else if(IntentService.class.isAssignableFrom(service)) {
            Robolectric.buildIntentService(service.asSubclass(IntentService.class), started).create().handleIntent().destroy();
         } else {
            Robolectric.buildService(service.asSubclass(Service.class), started).create().startCommand(0, 1);
         }
      }
   }

   private Intent next() {
      shadowOf(Looper.getMainLooper()).idle();
      return shadowOf(this.context).getNextStartedService();
   }

   void destroy() {
      this.audioService.onDestroy();
      this.cacheService.onDestroy();
   }
}
