/*
 * Shows the audio screens' titles in a list and opens the tapped screen, finding its activity
 * class by name within the app's package.
 */
package com.miritix.winniemashaba;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher and the audio screens' parent: lists the screens by their titles. */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

   /**
    * SCREENS and TITLES are parallel: list position i shows TITLES[i] and opens SCREENS[i], so
    * both arrays must keep the same length and order.
    */
   private static final String[] SCREENS = {"Audio546026", "Audio546030", "Audio546035", "Audio546039"};
   private static final int[] TITLES = {R.string.Audio546026_activity_title, R.string.Audio546030_activity_title,
         R.string.Audio546035_activity_title, R.string.Audio546039_activity_title};

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.main);
      String[] titles = new String[TITLES.length];
      for(int i = 0; i < TITLES.length; i++) {
         titles[i] = this.getString(TITLES[i]);
      }
      ListView list = (ListView)this.findViewById(R.id.list);
      list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
      list.setOnItemClickListener(this);
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Position 0, for example, starts the class named by the package name plus ".Audio546026";
      // Android can only start it when that activity is declared in the manifest.
      this.startActivity(new Intent().setClassName(this, this.getPackageName() + "." + SCREENS[position]));
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.app_name);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Dashboard";
   }

   @Override
   public String[] getParentClassNamesArray() {
      // The launcher lists no parent class names.
      return new String[0];
   }
}
