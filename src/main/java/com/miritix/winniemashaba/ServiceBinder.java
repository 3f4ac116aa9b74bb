package com.miritix.winniemashaba;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** What a service hands its clients on binding: a weak reference to itself, so a client never keeps it alive. */
public class ServiceBinder<T> extends Binder {

   public final WeakReference<T> serviceReference;

   public ServiceBinder(T service) {
      this.serviceReference = new WeakReference<T>(service);
   }
}
