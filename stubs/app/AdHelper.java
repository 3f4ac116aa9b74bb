// Stand-in for the ad service: the app has no ad network here, so no ad is loaded or shown.
package com.miritix.winniemashaba;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

   private AdHelper() {
   }

   /** Would load a content ad into the layout (which may be absent); shows none. */
   public static void loadContentAd(Activity activity, LinearLayout adLayout) {
      if(adLayout != null) {
         adLayout.removeAllViews();
      }
   }

   /** Would refresh the ads when a screen restarts. */
   public static void onActivityRestart() {
   }
}
