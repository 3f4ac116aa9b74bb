/*
 * Renders the launcher, or the screen that one of its entries opens, to target/start.png with
 * native graphics, and writes the texts shown on it to target/start.txt and to standard output.
 */
package com.miritix.winniemashaba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric: the launcher as the manifest names it, then, with -Dscreen=N
 * (1 to 4), the launcher's Nth entry as a tap opens it. Writes target/start.png and target/start.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

   @Test
   public void start() throws Exception {
      Device device = new Device();
      Activity activity = ShellTest.startLauncher();
      // An empty default means no entry is tapped and the launcher itself is rendered.
      String screen = System.getProperty("screen", "");
      if(!screen.isEmpty()) {
         ListView list = (ListView)activity.findViewById(R.id.list);
         // Converts the 1-based entry to a list position; a value that is not a number throws
         // NumberFormatException.
         int position = Integer.parseInt(screen) - 1;
         list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
         Intent next = shadowOf(activity).getNextStartedActivity();
         // When the tap starts nothing, the launcher stays the activity that is rendered.
         if(next == null) {
            System.out.println("The entry opened no screen.");
         } else {
            Class<? extends Activity> screenClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(screenClass, next).setup().get();
         }
      }
      device.run();
      View root = activity.getWindow().getDecorView();
      // The bitmap takes the decor view's laid-out size.
      Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      // The path is relative to the working directory, so a target directory has to exist there.
      try(FileOutputStream out = new FileOutputStream("target/start.png")) {
         bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      StringBuilder texts = new StringBuilder();
      collectTexts(root, texts);
      try(FileWriter out = new FileWriter("target/start.txt")) {
         out.write(texts.toString());
      }
      System.out.print("On screen (target/start.png):\n" + texts);
   }

   private static void collectTexts(View view, StringBuilder texts) {
      // A view that is not shown is skipped along with all its children.
      if(!view.isShown()) {
         return;
      }
      // Empty texts are left out; the others are collected depth-first, one per line.
      if(view instanceof TextView && ((TextView)view).getText().length() > 0) {
         texts.append(((TextView)view).getText()).append('\n');
      }
      if(view instanceof ViewGroup) {
         for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
            collectTexts(((ViewGroup)view).getChildAt(i), texts);
         }
      }
   }
}
