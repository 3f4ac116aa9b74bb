package com.miritix.winniemashaba;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/** Plays the tracks of a playlist. */
public class AudioService extends Service {

   public enum PlaybackState {
      Preparing,
      Playing,
      Paused,
      Stopped
   }

   /** The playlists the managers loaded, by id, for a PLAY request that names one. */
   private static final Map<String, Playlist> PLAYLISTS = new HashMap<String, Playlist>();

   static void onPlaylistLoaded(Playlist playlist) {
      synchronized(PLAYLISTS) {
         PLAYLISTS.put(playlist.id, playlist);
      }
   }

   /** Drops a playlist that its expansion replaces. */
   static void onPlaylistExpanded(Playlist original) {
      synchronized(PLAYLISTS) {
         if(PLAYLISTS.get(original.id) == original) {
            PLAYLISTS.remove(original.id);
         }
      }
   }

   static Playlist findPlaylist(String id) {
      synchronized(PLAYLISTS) {
         return PLAYLISTS.get(id);
      }
   }

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }
}
