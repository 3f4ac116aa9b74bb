package com.miritix.winniemashaba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's part under Robolectric: binds the app's services and delivers the intents it starts to them, and
 * decodes every track as a second of audio.
 */
final class Device {

   final Application context = RuntimeEnvironment.getApplication();
   final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
   final AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();

   Device() {
      ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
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
