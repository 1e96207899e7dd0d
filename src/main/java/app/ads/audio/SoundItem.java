/*
 * Pairs a MediaPlayer with an id and a payload, which holds the given file name or else the boxed
 * id.
 */
package app.ads.audio;

import android.media.MediaPlayer;

public class SoundItem {
   public int id;
   public MediaPlayer player;
   public Object payload;

   public SoundItem(int id, String fileName, MediaPlayer player) {
      payload = fileName;
      this.id = id;
      this.player = player;
   }

   public SoundItem(int id, MediaPlayer player) {
      payload = id;
      this.player = player;
   }
}
