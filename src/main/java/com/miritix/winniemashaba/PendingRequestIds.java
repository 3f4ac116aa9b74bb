package com.miritix.winniemashaba;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one each call so that no two requests match. */
public final class PendingRequestIds {

   private static final AtomicInteger LAST = new AtomicInteger();

   private PendingRequestIds() {
   }

   public static int next() {
      return LAST.incrementAndGet();
   }
}
