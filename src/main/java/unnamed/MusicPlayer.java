package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Singleton that plays one looping tune at a time: the menu music, the in-match music or the
 * ending music. Failures are printed and leave the game silent.
 */
public final class MusicPlayer {
   private static MusicPlayer instance;
   private Player player;
   private String current;
   private boolean paused;

   private MusicPlayer() {
   }

   public static final MusicPlayer getInstance() {
      if (instance == null) {
         instance = new MusicPlayer();
      }

      return instance;
   }

   public final void play() {
      start("/sounds/menu.mid");
   }

   public final void playSound() {
      start("/sounds/game.mid");
   }

   public final void playEndingMusic() {
      start("/sounds/ending.mid");
   }

   /**
    * Keeps a tune that is already loaded and only restarts it; another tune replaces it.
    */
   private void start(String path) {
      try {
         // Cleared so that resume only restarts a tune that pause stopped after this start.
         paused = false;
         // If the same tune is still loaded, it is only started again. Otherwise the old player is
         // closed first.
         if (player == null || !path.equals(current)) {
            stop();
            // path.getClass() is String. The leading slash makes the resource path absolute from
            // the classpath root.
            player = Manager.createPlayer(path.getClass().getResourceAsStream(path), "audio/midi");
            // -1 loops the tune without end.
            player.setLoopCount(-1);
            player.realize();
            current = path;
         }
         player.start();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void pause() {
      try {
         // Only a started player is stopped and marked paused, so resume leaves a tune that was
         // never playing alone.
         if (player != null && player.getState() == Player.STARTED) {
            player.stop();
            paused = true;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Restarts only what pause stopped.
    */
   public final void resume() {
      try {
         if (player != null && paused) {
            paused = false;
            player.start();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void stop() {
      try {
         paused = false;
         if (player != null) {
            player.close();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      // Cleared even when close throws, so the next start builds a fresh player.
      player = null;
      current = null;
   }
}
