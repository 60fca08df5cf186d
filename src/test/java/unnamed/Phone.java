package unnamed;

import javax.microedition.lcdui.Display;

import com.bluette.midp.cannonball.Cannonball;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless host, with the record store in memory,
 * and drives its canvas as the host does, by key events.
 */
final class Phone {
   GameCanvas canvas;

   static Phone start() throws Exception {
      org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", Cannonball.class.getName()});
      Phone phone = new Phone();
      long end = System.currentTimeMillis() + 20000;
      while (phone.canvas == null && System.currentTimeMillis() < end) {
         Thread.sleep(50);
         if (Cannonball.instance != null) {
            phone.canvas = (GameCanvas) Display.getDisplay(Cannonball.instance).getCurrent();
         }
      }
      return phone;
   }

   void waitFor(int state, long millis) throws InterruptedException {
      long end = System.currentTimeMillis() + millis;
      while (canvas.state != state && System.currentTimeMillis() < end) {
         Thread.sleep(20);
      }
      if (canvas.state != state) {
         throw new AssertionError("state " + canvas.state + ", expected " + state);
      }
   }

   /** Presses and releases a key, holding it long enough for the game loop to poll it. */
   void press(int key) throws InterruptedException {
      canvas.keyPressed(key);
      Thread.sleep(250);
      canvas.keyReleased(key);
      Thread.sleep(250);
   }
}
