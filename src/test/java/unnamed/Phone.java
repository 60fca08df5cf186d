package unnamed;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import com.bluette.midp.cannonball.Cannonball;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless host, with the record store in memory,
 * and drives its canvas as the host does, by key events.
 */
final class Phone {
   /**
    * These key codes are negative, which keeps them apart from character codes such as '0' when
    * both are passed to press.
    */
   static final int UP = -1;
   static final int DOWN = -2;
   static final int LEFT = -3;
   static final int RIGHT = -4;
   static final int FIRE = -5;
   static final int GAME_A = -6;
   static final int GAME_B = -7;

   GameCanvas canvas;
   /**
    * This assumes the menu opens on item 0, keeps its selection when returning to it, and wraps
    * after 8 items.
    */
   private int menuItem;

   /** Starts the MIDlet and waits for the main menu. */
   static Phone start() throws Exception {
      // The system class loader lets tests reach the same Cannonball and Game objects as the
      // running MIDlet, and "memory" keeps records off disk.
      org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", Cannonball.class.getName()});
      Phone phone = new Phone();
      long end = System.currentTimeMillis() + 20000;
      while (phone.canvas == null && System.currentTimeMillis() < end) {
         Thread.sleep(50);
         if (Cannonball.instance != null && Display.getDisplay(Cannonball.instance).getCurrent() instanceof GameCanvas) {
            phone.canvas = (GameCanvas) Display.getDisplay(Cannonball.instance).getCurrent();
         }
      }
      // Waits for state 2, then Fire leads on to the main menu in state 4.
      phone.waitFor(2, 20000);
      phone.press(FIRE);
      phone.waitFor(4, 5000);
      return phone;
   }

   void waitFor(int state, long millis) throws InterruptedException {
      long end = System.currentTimeMillis() + millis;
      while (canvas.state != state && System.currentTimeMillis() < end) {
         Thread.sleep(20);
      }
      // Checked once more after the deadline, so a state reached right at the timeout still
      // passes.
      if (canvas.state != state) {
         throw new AssertionError("state " + canvas.state + ", expected " + state);
      }
   }

   /** Polls until the condition holds, or fails after the given time. */
   static void until(BooleanSupplier condition, long millis, String what) throws InterruptedException {
      long end = System.currentTimeMillis() + millis;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         Thread.sleep(20);
      }
   }

   /** Presses and releases each key, holding it long enough for the game loop to poll it. */
   void press(int... keys) throws InterruptedException {
      for (int key : keys) {
         canvas.keyPressed(key);
         Thread.sleep(200);
         canvas.keyReleased(key);
         // The pause after release gives the screen time to react before the next key arrives.
         Thread.sleep(500);
      }
   }

   /** Reads a private field of the game's own objects, for the counters no screen shows. */
   static Object field(Object owner, String name) throws Exception {
      // Only fields declared on the owner's own class are found, and a field from a superclass
      // throws NoSuchFieldException.
      java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
   }

   /**
    * Wraps checked exceptions so this can be used inside a BooleanSupplier passed to until.
    */
   static Object fieldQuietly(Object owner, String name) {
      try {
         return field(owner, name);
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }

   /** Moves the main menu's selection from the item last opened to item n and opens it. */
   void openMenuItem(int n) throws InterruptedException {
      for (; menuItem != n; menuItem = (menuItem + 1) % 8) {
         press(DOWN);
      }
      press(FIRE);
   }
}
