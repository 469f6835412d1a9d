package com.mivorio.dev378700.app441919;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays a screen's playlist. */
public class AudioService extends Service {
   /** Playback states; name() is also the STATE extra of the STATE_CHANGED broadcast. */
   public enum State { STOPPED, PREPARING, PLAYING, PAUSED }

   /** A playlist manager loaded a fresh list from its file. */
   public static void onPlaylistLoaded(Playlist playlist) {
   }

   /** A playlist manager expanded this base list; the screens hand the expanded list over themselves. */
   public static void onPlaylistExpanded(Playlist playlist) {
   }

   @Override
   public IBinder onBind(Intent intent) {
      return new ServiceBinder<AudioService>(this);
   }
}
