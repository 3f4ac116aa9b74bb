package com.miritix.winniemashaba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** An audio screen opened from the launcher as a user opens it, with what a user does on it. */
final class Screen {

   final Device device;
   final ActivityController<? extends Activity> controller;
   final Activity activity;

   /** Taps the launcher's entry (1 to 4) and starts the screen it opens. */
   Screen(Device device, int entry) throws Exception {
      this.device = device;
      Activity launcher = ShellTest.startLauncher();
      ListView list = (ListView)launcher.findViewById(R.id.list);
      list.performItemClick(list.getAdapter().getView(entry - 1, null, list), entry - 1, entry - 1);
      Intent opened = shadowOf(launcher).getNextStartedActivity();
      this.controller = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup();
      this.activity = this.controller.get();
      device.run();
   }

   RecyclerView list() {
      return (RecyclerView)this.activity.findViewById(R.id.recycler);
   }

   View row(int position) {
      this.device.run();
      return this.list().findViewHolderForAdapterPosition(position).itemView;
   }

   String text(int id) {
      return ((TextView)this.activity.findViewById(id)).getText().toString();
   }

   void click(int id) {
      this.activity.findViewById(id).performClick();
      this.device.run();
   }

   MenuItem menuItem(int id) {
      return ((Toolbar)this.activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
   }

   void select(int id) {
      this.activity.onOptionsItemSelected(this.menuItem(id));
      this.device.run();
   }

   /** Long-presses a row and picks the entry of the group from its context menu; null when it has none. */
   MenuItem contextMenu(int position, int group) {
      ContextMenuBuilder menu = new ContextMenuBuilder(this.activity);
      this.row(position).createContextMenu(menu);
      for(int i = 0; i < menu.size(); i++) {
         if(menu.getItem(i).getGroupId() == group) {
            this.activity.onContextItemSelected(menu.getItem(i));
            this.device.run();
            return menu.getItem(i);
         }
      }
      return null;
   }
}
