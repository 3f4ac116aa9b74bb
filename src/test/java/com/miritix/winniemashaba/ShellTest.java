/*
 * Finds the launcher the way a home screen does, by querying the package manager for the app's
 * main launcher activity; Screen and Start also use it to open the app. The tests check that the
 * launcher lists four entries, that Glide picks up the manifest's decode format, and that
 * AspectRatioImageView sets its height from its width.
 */
package com.miritix.winniemashaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ListView;


import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

   /** Starts the manifest's launcher the way a device's home screen does. */
   static Activity startLauncher() throws Exception {
      Context context = RuntimeEnvironment.getApplication();
      // setPackage limits the query to this app's own activities.
      Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
      List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
      // Exactly one launcher activity has to match.
      assertEquals(1, found.size());
      Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
      // setClassName makes the intent explicit for the class found; setup takes the activity
      // through to resumed.
      return Robolectric.buildActivity(launcher, main.setClassName(context, launcher.getName())).setup().get();
   }

   @Test
   public void launcherListsTheFourScreens() throws Exception {
      ListView list = (ListView)startLauncher().findViewById(R.id.list);
      assertEquals(4, list.getAdapter().getCount());
      assertEquals("Audio 1", list.getAdapter().getItem(0));
      assertEquals("Audio 4", list.getAdapter().getItem(3));
   }

   @Test
   public void glideAppliesTheManifestsConfiguration() throws Exception {
      Glide glide = Glide.get(RuntimeEnvironment.getApplication());
      // decodeFormat is a private field, so it is read by reflection.
      Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
      decodeFormat.setAccessible(true);
      assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
   }

   @Test
   public void aspectRatioImageViewScalesHeightWithWidth() {
      Activity activity = Robolectric.setupActivity(Activity.class);
      AspectRatioImageView view = new AspectRatioImageView(activity,
            Robolectric.buildAttributeSet().addAttribute(R.attr.aspectScale, "1").build());
      view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
      // Width is exactly 300 and height unspecified; the 200 by 100 bitmap at scale 1 gives 300 *
      // 100 / 200 = 150.
      view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      assertEquals(300, view.getMeasuredWidth());
      assertEquals(150, view.getMeasuredHeight());
      assertTrue(view.getDrawable() != null);
   }
}
