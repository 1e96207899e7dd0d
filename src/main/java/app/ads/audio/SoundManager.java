/*
 * Plays sound effects through a SoundPool, plays recorded voice clips through MediaPlayer, and
 * records microphone clips to a file. Calls made on the main looper, and every MediaPlayer and
 * MediaRecorder callback, only queue a PendingEvent; drainEvents later runs the events one by one
 * through handleEvent. Pool sounds are loaded on their first request and played from
 * onLoadComplete. Their state sits in soundStreams under that table's own lock. suspend queues a
 * release of all players and the recording, and blocks sounds until resume, apart from one chat
 * sound.
 */
package app.ads.audio;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Build;
import android.os.Looper;

import app.bitmap.SaveManager;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class SoundManager implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaRecorder.OnInfoListener, SoundPool.OnLoadCompleteListener {
   private class PendingEvent {
      public int type;
      public int value;
      public MediaPlayer player;

      public PendingEvent(int eventType, MediaPlayer eventPlayer) {
         type = eventType;
         player = eventPlayer;
      }

      public PendingEvent(int eventType, int eventValue) {
         type = eventType;
         value = eventValue;
      }
   }

   /**
    * Pool state for one raw resource, keyed by resource id in soundStreams: its pool sound id,
    * whether decoding has finished, and the stream ids now playing it.
    */
   private class SoundStream {
      public int soundId;
      public boolean loaded;
      /**
       * Cleared by stopStream, so a load that finishes later does not start playback.
       */
      public boolean active;
      public boolean loop;
      public Set streamIds;

      public SoundStream(int soundResourceId) {
         soundId = soundResourceId;
         loaded = false;
         active = true;
         streamIds = new HashSet();
      }
   }

   private MainActivity activity;

   private ArrayList players;

   private MediaRecorder recorder;
   private boolean recordingActive;
   private long recordStart;

   private String recordFileName;
   private String recordFilePath;

   /**
    * Voice clips written to storage are named temp<N>.3gp and are found again by this prefix and
    * extension.
    */
   private final String tempPrefix = "temp";
   private final String fileExtension = ".3gp";

   private boolean suspended;
   private boolean allowOneShot;

   private final Hashtable soundStreams;
   private final ArrayList pendingEvents;

   private SoundPool soundPool;

   private boolean isSupported() {
      return true;
   }

   public static float toVolume(int value) {
      // Maps 0 to 100 onto an exponential curve, clamped to 0 to 1. Example: 100 gives 1, 50 gives
      // (e^0.5 - 1)/(e - 1), about 0.38, and 0 gives 0.
      float volume = (float)((Math.exp((float)value / 100.0f) - 1) / (Math.E - 1));

      if (volume < 0.0f) {
         volume = 0.0f;
      }

      if (volume > 1.0f) {
         volume = 1.0f;
      }

      return volume;
   }

   public void release() {
      if (isSupported() && soundPool != null) {
         soundPool.release();
         soundPool.setOnLoadCompleteListener(null);
         soundPool = null;
      }
   }

   private void deleteTempFiles() {
      String[] fileNames = activity.fileList();

      if (fileNames == null) {
         return;
      }

      // Only temp<N>.3gp files are removed; the recording file does not start with the prefix, so
      // it is kept.
      for (String fileName : fileNames) {
         if (fileName.startsWith(tempPrefix) && fileName.endsWith(fileExtension)) {
            activity.deleteFile(fileName);
         }
      }
   }

   private String nextTempFileName() {
      String[] fileNames = activity.fileList();
      String path = null;
      int i = 0;

      // Tries temp1.3gp, temp2.3gp and so on until a name is not in the file list; with temp1 and
      // temp2 present it returns temp3.3gp.
      for (boolean collision = true; collision; ) {
         collision = false;

         ++i;
         path = tempPrefix + i + fileExtension;

         if (fileNames != null) {
            int k;

            for (k = 0; k < fileNames.length; ++k) {
               if (fileNames[k].equals(path)) {
                  collision = true;
                  break;
               }
            }
         }
      }

      return path;
   }

   public SoundManager(MainActivity activity) {
      soundStreams = new Hashtable();
      pendingEvents = new ArrayList();

      try {
         this.activity = activity;
         // Hardware volume keys adjust the music stream while this activity is in front.
         activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
         players = new ArrayList();
         recordingActive = false;
         recordFileName = "audiorecord" + fileExtension;
         recordFilePath = activity.getFileStreamPath(recordFileName).getAbsolutePath();
         // Removes clip files left from an earlier run.
         deleteTempFiles();

         if (isSupported()) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

            SoundPool.Builder builder = new SoundPool.Builder();
            // At most ten pool streams play at once.
            builder.setMaxStreams(10);
            builder.setAudioAttributes(attributes);
            soundPool = builder.build();
            soundPool.setOnLoadCompleteListener(this);
         }
      } catch (Throwable ignored) {}
   }

   // Event types: 1 play, 2 prepared, 3 completed, 4 error, 5 max record time,
   // 6 max record size, 7 release all, 8 stop.
   private synchronized void handleEvent(int type, int value, MediaPlayer player) {
      try {
         if (type == 1) {
            playSound(value, false);
            return;
         }

         if (type == 8) {
            stopSound(value);
            return;
         }

         if (type == 7) {
            releaseAll();
            return;
         }

         // The 60 and 64 in these messages mirror the 60000 ms and 65536-byte limits set in
         // startRecording.
         if (type == 5) {
            activity.navigationManager.postAction(Screen.SHOW_TOAST, String.format(activity.getString(R.string.Error_maxlength), 60));
            stopRecording();
            return;
         }

         if (type == 6) {
            activity.navigationManager.postAction(Screen.SHOW_TOAST, String.format(activity.getString(R.string.Error_maxsize), 64));
            stopRecording();
            return;
         }

         int playerIndex = 0;

         // Finds the item owning the player by linear search; an event for a player already
         // released matches nothing and is dropped.
         while (playerIndex < players.size() && (((SoundItem)players.get(playerIndex)).player == null || !((SoundItem)players.get(playerIndex)).player.equals(player))) {
            ++playerIndex;
         }

         SoundItem currentItem = null;

         if (playerIndex < players.size()) {
            currentItem = (SoundItem)players.get(playerIndex);
         }

         if (currentItem != null) {
            if (type == 2) {
               // A String payload marks a voice clip from playAudioBytes, so its duration is
               // reported before playback starts.
               if (currentItem.payload instanceof String) {
                  activity.gameController.setLabelAndScore(((SoundItem)players.get(playerIndex)).id, "chat_on", player.getDuration());
               }

               player.start();
            } else if (type == 3 || type == 4) {
               // Completion and error both release the player and remove its item.
               releasePlayer(currentItem);
            }
         }
      } catch (Throwable ignored) {}
   }

   private void playPooledSound(int soundResourceId, boolean loop) {
      // Locks soundStreams rather than the manager; onLoadComplete holds the same lock while
      // calling back in here.
      synchronized (soundStreams) {
         if (soundPool == null) {
            return;
         }

         // The first call for a resource only starts the load and plays nothing; onLoadComplete
         // plays it, looping as asked here, once it is decoded.
         SoundStream stream = (SoundStream)soundStreams.get(soundResourceId);

         if (stream != null) {
            if (!stream.loaded) {
               return;
            }

            float volume = toVolume(SaveManager.effectsVolume);
            int streamId = 0;

            try {
               // A loop count of -1 repeats until stopped; a stream id of 0 means the pool did not
               // play.
               streamId = soundPool.play(stream.soundId, volume, volume, 0, loop ? -1 : 0, 1.0f);
            } catch (Exception ignored) {}

            if (streamId > 0) {
               // Removes the new id from every sound first, so one sound's set holds it and a
               // stopStream for another sound cannot stop it.
               for (SoundStream current : (Iterable<SoundStream>)SynchronizedValues.synchronizedValues(soundStreams)) {
                  current.streamIds.remove(streamId);
               }

               stream.streamIds.add(streamId);
            }
         } else {
            // On the first request the sound is only loaded; the loop flag is kept for
            // onLoadComplete.
            stream = new SoundStream(soundPool.load(activity, soundResourceId, 0));
            stream.loop = loop;
            soundStreams.put(soundResourceId, stream);
         }
      }
   }

   private synchronized void releaseAll() {
      try {
         releaseAllPlayers();
         stopRecording();
      } catch (Throwable ignored) {}
   }

   private void queueIntEvent(int type, int value) {
      synchronized (pendingEvents) {
         pendingEvents.add(new PendingEvent(type, value));
      }
   }

   private void queuePlayerEvent(int type, MediaPlayer player) {
      // A null player is dropped, except for the two recorder limit events, which carry none.
      if (player == null && type != 5 && type != 6) {
         return;
      }

      synchronized (pendingEvents) {
         pendingEvents.add(new PendingEvent(type, player));
      }
   }

   private static void setPlayerVolume(MediaPlayer player, int volumeSetting) {
      float volume = toVolume(volumeSetting);
      player.setVolume(volume, volume);
   }

   private boolean releasePlayer(SoundItem item) {
      if (item == null) {
         return false;
      }

      // Below API 25 a voice clip plays from a temp file named in its payload, so the file is
      // deleted with the player.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 && item.payload != null && item.payload instanceof String) {
         try {
            activity.deleteFile((String)item.payload);
         } catch (Exception ignored) {}
      }

      try {
         if (item.player != null) {
            item.player.reset();
            item.player.release();
         }

         // Returns whether the item was in the list, which tells releaseAllPlayers to step its
         // index back.
         return players.remove(item);
      } catch (Throwable ignored) {
         return false;
      }
   }

   private synchronized void releaseAllPlayers() {
      try {
         if (isSupported() && soundPool != null) {
            soundPool.autoPause();
         }

         for (int i = 0; i < players.size(); ++i) {
            if (releasePlayer((SoundItem)players.get(i))) {
               // A removal shifts later items down, so the index steps back to visit the one that
               // moved in.
               --i;
            }
         }
      } catch (Throwable ignored) {}
   }

   private void stopStream(int soundResourceId) {
      synchronized (soundStreams) {
         if (soundPool == null) {
            return;
         }

         SoundStream stream = (SoundStream)soundStreams.get(soundResourceId);

         if (stream != null) {
            stream.active = false;

            for (int streamId : (Iterable<Integer>)stream.streamIds) {
               soundPool.stop(streamId);
            }

            // Cleared so the same ids are not stopped again.
            stream.streamIds.clear();
         }
      }
   }

   public void startRecording() {
      try {
         recorder = new MediaRecorder();
         recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
         recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
         recorder.setOutputFile(recordFilePath);
         recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
         recorder.setOnInfoListener(this);
         // Reaching 60 s or 64 KiB calls onInfo, which queues an event that stops the recording.
         recorder.setMaxDuration(60000);
         recorder.setMaxFileSize(65536);

         // A failed prepare releases the recorder and records nothing.
         try {
            recorder.prepare();
         } catch (IOException e) {
            recorder.release();
            recorder = null;
            return;
         }

         recordingActive = true;
         // Wall-clock start, used by stopRecording to compute the clip length in ms.
         recordStart = System.currentTimeMillis();
         recorder.start();
      } catch (Throwable ignored) {}
   }

   public void playEffect(int soundResourceId) {
      if (SaveManager.effectsVolume == 0) {
         return;
      }

      // On the main looper the request is only queued for drainEvents; from any other thread it
      // plays at once.
      if (Looper.getMainLooper() == Looper.myLooper()) {
         queueIntEvent(1, soundResourceId);
      } else {
         playSound(soundResourceId, false);
      }
   }

   public void stopSound(int soundResourceId) {
      if (Looper.getMainLooper() == Looper.myLooper()) {
         // Routed like playEffect: queued on the main looper, handled at once elsewhere.
         queueIntEvent(8, soundResourceId);
      } else if (isSupported()) {
         stopStream(soundResourceId);
      } else {
         try {
            for (int i = 0; i < players.size(); ++i) {
               if (((SoundItem)players.get(i)).payload.equals(soundResourceId) && releasePlayer((SoundItem)players.get(i))) {
                  --i;
               }
            }
         } catch (Throwable ignored) {}
      }
   }

   public void suspend() {
      queueIntEvent(7, 0);
      suspended = true;
      allowOneShot = true;
   }

   public void resume() {
      suspended = false;
   }

   public synchronized void playSound(int soundResourceId, boolean loop) {
      // While suspended, only R.raw.chat may play, and only once after suspend; any call that
      // passes this check clears the one-shot allowance.
      if (SaveManager.effectsVolume == 0 || (suspended && (soundResourceId != R.raw.chat || !allowOneShot))) {
         return;
      }

      allowOneShot = false;

      if (isSupported()) {
         playPooledSound(soundResourceId, loop);
         return;
      }

      if (players.size() >= 10) {
         try {
            for (int i = 0; i < players.size(); ++i) {
               if ((((SoundItem)players.get(i)).player == null || !((SoundItem)players.get(i)).player.isPlaying()) &&
                   releasePlayer((SoundItem)players.get(i))) {
                  --i;
               }
            }
         } catch (Throwable ignored) {}
      }

      try {
         SoundItem item = new SoundItem(soundResourceId, MediaPlayer.create(activity, soundResourceId));
         item.player.setLooping(loop);
         setPlayerVolume(item.player, SaveManager.effectsVolume);
         item.player.setOnErrorListener(this);
         item.player.setOnCompletionListener(this);
         item.player.start();
         players.add(item);
      } catch (Throwable ignored) {}
   }

   public synchronized void playAudioBytes(int soundResourceId, byte[] bytes) {
      try {
         // The String payload marks this item as a voice clip for handleEvent.
         SoundItem item = new SoundItem(soundResourceId, "none.tmp", new MediaPlayer());

         // From API 25 the bytes play from memory; earlier, the clip is written to a fresh temp
         // file and played from its descriptor.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            item.player.setDataSource(new ByteArrayMediaSource(bytes));
         } else {
            File tempFile = activity.getFileStreamPath(nextTempFileName());
            tempFile.deleteOnExit();
            FileOutputStream output = new FileOutputStream(tempFile);
            output.write(bytes);
            output.close();
            item.payload = tempFile.getName();
            FileInputStream input = new FileInputStream(activity.getFileStreamPath(tempFile.getName()));
            item.player.setDataSource(input.getFD());
            input.close();
         }

         item.player.setOnPreparedListener(this);
         item.player.setOnCompletionListener(this);
         item.player.setOnErrorListener(this);
         // Voice volume follows voiceVolume, not effectsVolume as the effects do.
         setPlayerVolume(item.player, SaveManager.voiceVolume);
         // Prepares in the background; onPrepared queues an event, and handling that event starts
         // playback.
         item.player.prepareAsync();
         players.add(item);
      } catch (Throwable ignored) {}
   }

   public void stopRecording() {
      if (!recordingActive) {
         return;
      }

      recordingActive = false;
      // Time elapsed since startRecording, sent with the clip as its length in ms.
      long length = System.currentTimeMillis() - recordStart;

      try {
         // A recorder that fails to stop is still released.
         try {
            recorder.stop();
         } finally {
            recorder.release();
            recorder = null;
         }

         ByteArrayOutputStream output = new ByteArrayOutputStream();
         byte[] buffer = new byte[4096];

         try (FileInputStream input = activity.openFileInput(recordFileName)) {
            int readCount = 0;
            // readCount starts at 0, so the first pass only reads; the loop ends when read returns
            // -1 at end of file.
            for (; readCount >= 0; readCount = input.read(buffer)) {
               if (readCount > 0) {
                  output.write(buffer, 0, readCount);
               }
            }
         }

         activity.deleteFile(recordFileName);

         // During a started game the clip is sent with its length; otherwise it plays back locally
         // under id 1.
         if (activity.gameController.started) {
            activity.sessionManager.sendVoiceClip(output.toByteArray(), (int)length);
         } else {
            playAudioBytes(1, output.toByteArray());
         }
      } catch (Throwable ignored) {}
   }

   public void onPrepared(MediaPlayer player) {
      try {
         queuePlayerEvent(2, player);
      } catch (Throwable ignored) {}
   }

   public void onCompletion(MediaPlayer player) {
      if (player == null) {
         return;
      }

      try {
         queuePlayerEvent(3, player);
      } catch (Throwable ignored) {}
   }

   public boolean onError(MediaPlayer player, int what, int extra) {
      if (player == null) {
         return false;
      }

      try {
         queuePlayerEvent(4, player);
      } catch (Throwable ignored) {}

      return false;
   }

   public void onInfo(MediaRecorder recorder, int what, int extra) {
      try {
         if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            queuePlayerEvent(5, null);
         }

         if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            queuePlayerEvent(6, null);
         }
      } catch (Throwable ignored) {}
   }

   public void drainEvents() {
      // Takes events one at a time under the queue lock and handles each outside it, so callbacks
      // can keep queuing. It stops when the queue is empty or on any failure.
      for (boolean drained = true; drained; ) {
         PendingEvent event = null;

         try {
            synchronized (pendingEvents) {
               if (pendingEvents.size() > 0) {
                  event = (PendingEvent)pendingEvents.get(0);
                  pendingEvents.remove(0);
               }
            }

            if (event != null) {
               handleEvent(event.type, event.value, event.player);
            } else {
               drained = false;
            }
         } catch (Throwable ignored) {
            drained = false;
         }
      }
   }

   public void onLoadComplete(SoundPool soundPool, int soundId, int status) {
      // A non-zero status is a failed load; the sound stays unloaded, so later requests for it
      // play nothing.
      if (status != 0) {
         return;
      }

      synchronized (soundStreams) {
         // The key view is synchronized on soundStreams, which this block already holds, so the
         // nested playPooledSound call re-enters the same lock.
         for (int soundResourceId : (Iterable<Integer>)SynchronizedKeys.synchronizedKeySet(soundStreams)) {
            if (((SoundStream)soundStreams.get(soundResourceId)).soundId == soundId) {
               ((SoundStream)soundStreams.get(soundResourceId)).loaded = true;
               if (((SoundStream)soundStreams.get(soundResourceId)).active) {
                  // Plays the deferred request now that the sound is decoded, unless stopStream
                  // ran meanwhile.
                  playPooledSound(soundResourceId, ((SoundStream)soundStreams.get(soundResourceId)).loop);
               }
            }
         }
      }
   }
}
