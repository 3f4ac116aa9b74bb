package com.miritix.winniemashaba;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and tells the callback, on the main thread, whether it went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

   public interface FileDeleteCallback {
      void onDeleted(boolean deleted);
   }

   private final FileDeleteCallback callback;

   public FileDeleteTask(FileDeleteCallback callback) {
      this.callback = callback;
   }

   @Override
   protected Boolean doInBackground(String... paths) {
      return new File(paths[0]).delete();
   }

   @Override
   protected void onPostExecute(Boolean deleted) {
      this.callback.onDeleted(deleted);
   }
}
