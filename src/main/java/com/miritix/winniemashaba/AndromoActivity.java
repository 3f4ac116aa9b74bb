package com.miritix.winniemashaba;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The shell every screen extends: it sets the screen's content, makes the layout's toolbar the
 * action bar and navigates up to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

   protected abstract String getActivityTitleForAnalytics();

   protected abstract String getActivityTypeForAnalytics();

   /** The parent screens' class names, the first reachable one being the target of Up. */
   public abstract String[] getParentClassNamesArray();

   /** Sets the screen's layout; called by onCreate before the toolbar is looked up. */
   protected abstract void setContentView();

   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   protected boolean isDetailActivity() {
      return false;
   }

   protected boolean isParentReachable() {
      return false;
   }

   protected boolean isToolbarEnabled() {
      return true;
   }

   /** A swatch colour and its text colour for the controls; -1 stands for none. */
   protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
   }

   /** Called once the screen's first layout is on its way, to load the ad. */
   public void onDelayedAdLoad() {
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView();
      Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
      if(toolbar != null && this.isToolbarEnabled()) {
         this.setSupportActionBar(toolbar);
         ActionBar actionBar = this.getSupportActionBar();
         if(actionBar != null && this.isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
         }
      }
      this.getWindow().getDecorView().post(new Runnable() {
         @Override
         public void run() {
            if(!AndromoActivity.this.isFinishing()) {
               AndromoActivity.this.onDelayedAdLoad();
            }
         }
      });
   }

   protected void setToolbarTitle(int titleResId) {
      ActionBar actionBar = this.getSupportActionBar();
      if(actionBar != null) {
         actionBar.setTitle(titleResId);
      } else {
         this.setTitle(titleResId);
      }
   }

   /** Completes a screen's options menu after it inflated its own items. */
   protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showShellItems) {
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if(item.getItemId() == android.R.id.home && this.isParentReachable()) {
         Intent parent = ParentChecker.findParent(this);
         if(parent != null) {
            parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            this.startActivity(parent);
         }
         this.finish();
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   /** Tells whether a screen's parent is an activity of this app. */
   public static class ParentChecker {

      static Intent findParent(AndromoActivity activity) {
         for(String className : activity.getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(activity, className);
            if(intent.resolveActivity(activity.getPackageManager()) != null) {
               return intent;
            }
         }
         return null;
      }

      public boolean isReachable(AndromoActivity activity, String style) {
         return findParent(activity) != null;
      }
   }
}
