package com.miritix.winniemashaba;

import android.content.Context;

/** The app's own name, the fallback text of a share. */
public final class AppInfo {

   private AppInfo() {
   }

   public static int getAppNameResId(Context context) {
      return context.getApplicationInfo().labelRes;
   }

   public static String getAppName(Context context, int appNameResId) {
      return appNameResId > 0 ? context.getString(appNameResId) : context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
   }
}
