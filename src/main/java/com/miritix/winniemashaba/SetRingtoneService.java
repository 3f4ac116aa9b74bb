/*
 * Handles each request on the IntentService worker thread, one at a time. It picks the public
 * folder from the type, then streams the track out of the assets or from a file path. From Android
 * Q the media store row is inserted first, and the copy is written through that row's output
 * stream. Before Q the file is written directly, and only afterwards is a row with its DATA path
 * inserted. Any IOException or RuntimeException along the way becomes an ERROR broadcast instead
 * of a RINGTONE_SET.
 */
package com.miritix.winniemashaba;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone, notification sound or alarm: copies it to the public folder of that kind,
 * adds it to the media store and makes it the default. Broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

   /**
    * The prefix keeps these extra and action names distinct from other keys within the app.
    */
   private static final String PREFIX = "com.miritix.winniemashaba.SetRingtoneService.";
   static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
   static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
   static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
   static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
   static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
   static final String BROADCAST_ERROR = PREFIX + "ERROR";

   public SetRingtoneService() {
      super("SetRingtoneService");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
      String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
      // A request without a type is handled as a ringtone.
      int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
      Intent result;
      try {
         // Any type other than alarm or notification, including unknown values, goes to the
         // Ringtones folder.
         String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
               : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
         // Only the last path segment is kept, for example "a/b/song.mp3" gives "song.mp3". It
         // names the copy and supplies the extension for the MIME lookup.
         String name = new File(item.uri).getName();
         // An unknown or missing extension yields null, so the fallback type on the next line is
         // used.
         String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
         ContentValues values = new ContentValues();
         values.put(MediaStore.MediaColumns.TITLE, item.title);
         values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/x-wav");
         // For the three known types exactly one of these flags is true; an unknown type sets none
         // of them.
         values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
         values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
         values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
         values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
         // Stays null on the pre-Q path; the check after the copy uses that to know a row must
         // still be inserted.
         Uri uri = null;
         File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
         try(InputStream in = item.isAsset() ? this.getAssets().open(Playlist.assetPath(folder, item.uri)) : new FileInputStream(item.uri)) {
            OutputStream out;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
               // The media store places the file in the folder itself.
               values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
               values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
               uri = this.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
               // A failed insert leaves out null, which the check below turns into an IOException.
               out = uri != null ? this.getContentResolver().openOutputStream(uri) : null;
            } else {
               // The result of mkdirs is ignored; if the folder cannot be made, FileOutputStream
               // throws FileNotFoundException, an IOException.
               target.getParentFile().mkdirs();
               out = new FileOutputStream(target);
            }
            if(out == null) {
               throw new IOException("The media store did not take " + name);
            }
            try {
               byte[] buffer = new byte[8192];
               // read returns -1 at the end of the stream, which ends the copy.
               for(int n; (n = in.read(buffer)) > 0; ) {
                  out.write(buffer, 0, n);
               }
            } finally {
               // Closed in finally so the output is released even if a write fails; the input is
               // closed by the enclosing try.
               out.close();
            }
         }
         if(uri == null) {
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            // getContentUriForPath picks the internal or external audio table from the file's
            // path.
            uri = this.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            if(uri == null) {
               throw new IOException("The media store did not take " + target);
            }
         }
         RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
         result = new Intent(BROADCAST_RINGTONE_SET);
      } catch(IOException | RuntimeException e) {
         // toString gives the exception's class name followed by its message.
         result = new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.toString());
      }
      // Receivers' intent filters must list CATEGORY_DEFAULT, since every category on the intent
      // has to be in the filter for it to match.
      LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
   }
}
