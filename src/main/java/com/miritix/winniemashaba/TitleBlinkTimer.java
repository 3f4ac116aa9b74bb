package com.miritix.winniemashaba;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second between start and stop, to blink a label. */
public class TitleBlinkTimer {

   private static final long INTERVAL_MS = 500;

   private final Handler handler = new Handler(Looper.getMainLooper());
   private final Runnable tick;
   private boolean running;

   public TitleBlinkTimer(final Runnable task) {
      this.tick = new Runnable() {
         @Override
         public void run() {
            task.run();
            TitleBlinkTimer.this.handler.postDelayed(this, INTERVAL_MS);
         }
      };
   }

   public void start() {
      if(!this.running) {
         this.running = true;
         this.handler.postDelayed(this.tick, INTERVAL_MS);
      }
   }

   public void stop() {
      this.running = false;
      this.handler.removeCallbacks(this.tick);
   }
}
