package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Test helper: one phone of a Bluetooth pair in this JVM. Its game classes come from a class
 * loader of its own, so the two phones keep their own singletons; its MIDlet starts on a thread
 * with its own BlueCove emulator stack (a Bluetooth device of its own), and the game loop and the
 * Bluetooth threads it starts inherit that stack. MicroEmulator must already run (Phone.start).
 */
final class LinkedPhone {
   private final ClassLoader loader;
   private volatile Object midlet;
   private volatile Object device;
   private int menuItem;
   volatile Object canvas;

   /**
    * hostsThreads: threads that bind no stack themselves (BluetoothServer's accept thread) use
    * this phone's device; give it to the phone that hosts.
    */
   LinkedPhone(boolean hostsThreads) throws Exception {
      URL classes = new File("target/classes").toURI().toURL();
      // The game packages are loaded child-first from target/classes, so each phone gets its own
      // classes and singletons. MIDP, BlueCove and JUnit come from the parent and are shared by
      // both phones.
      loader = new URLClassLoader(new URL[] {classes}, LinkedPhone.class.getClassLoader()) {
         protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.startsWith("unnamed.") && !name.startsWith("com.bluette.")) {
               return super.loadClass(name, resolve);
            }
            // Takes the same lock as the default loadClass. findLoadedClass keeps a class from
            // being defined twice in this loader.
            synchronized (getClassLoadingLock(name)) {
               Class<?> c = findLoadedClass(name);
               return c != null ? c : findClass(name);
            }
         }
      };
      // As the MIDlet's startApp, but the game loop runs on this stack's own thread: BlueCove
      // binds a stack to a thread, and the loop makes the Bluetooth calls.
      EmulatorTestsHelper.runNewEmulatorStack(() -> {
         try {
            // Kept so that switchOffBluetooth can later shut down this very stack from another
            // thread.
            device = BlueCoveImpl.getThreadBluetoothStackID();
            if (hostsThreads) {
               BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
            }
            MIDlet m = (MIDlet) loader.loadClass("com.bluette.midp.cannonball.Cannonball").getDeclaredConstructor().newInstance();
            Object c = loader.loadClass("unnamed.GameCanvas").getDeclaredConstructor().newInstance();
            set(m, "canvas", c);
            Display.getDisplay(m).setCurrent((Displayable) c);
            set(c, "running", Boolean.TRUE);
            canvas = c;
            midlet = m;
            ((Runnable) c).run();
         } catch (Exception e) {
            throw new IllegalStateException(e);
         }
      });
      // canvas is written before midlet, so a non-null midlet means the canvas is ready too. After
      // 10 seconds the constructor returns anyway, and later calls then fail.
      long end = System.currentTimeMillis() + 10000;
      while (midlet == null && System.currentTimeMillis() < end) {
         Thread.sleep(20);
      }
   }

   static void set(Object owner, String name, Object value) throws Exception {
      Field f = owner.getClass().getDeclaredField(name);
      f.setAccessible(true);
      f.set(owner, value);
   }

   /**
    * Walks up the superclasses to find inherited fields. set looks only at the exact class.
    */
   static Object get(Object owner, String name) throws Exception {
      Class<?> c = owner.getClass();
      while (true) {
         try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
         } catch (NoSuchFieldException e) {
            c = c.getSuperclass();
            if (c == null) {
               throw e;
            }
         }
      }
   }

   int state() throws Exception {
      // The canvas's state is a byte.
      return ((Byte) get(canvas, "state")).intValue();
   }

   /** A field of the canvas, or of an object reached from it, e.g. "bonusScene.remotePaused". */
   Object field(String path) throws Exception {
      Object owner = canvas;
      for (String name : path.split("\\.")) {
         owner = get(owner, name);
      }
      return owner;
   }

   Object instance(String className) throws Exception {
      return loader.loadClass("unnamed." + className).getMethod("getInstance").invoke(null);
   }

   /** A field reached from a singleton of this phone, e.g. game("rightCannon.cannonX"). */
   Object singleton(String className, String path) throws Exception {
      Object owner = instance(className);
      for (String name : path.split("\\.")) {
         owner = get(owner, name);
      }
      return owner;
   }

   /** A field of GameConfig's Bluetooth server (KEY_A) or scanner (KEY_B). */
   Object endpoint(String key, String name) throws Exception {
      // getField only finds a public static field of GameConfig.
      return get(loader.loadClass("unnamed.GameConfig").getField(key).get(null), name);
   }

   Object game(String path) throws Exception {
      return singleton("Game", path);
   }

   void press(int... keys) throws Exception {
      Method pressed = canvas.getClass().getMethod("keyPressed", int.class);
      Method released = canvas.getClass().getMethod("keyReleased", int.class);
      for (int key : keys) {
         pressed.invoke(canvas, key);
         // A key is held 200 ms and followed by a 500 ms pause, so the game loop sees both the
         // press and the release.
         Thread.sleep(200);
         released.invoke(canvas, key);
         Thread.sleep(500);
      }
   }

   void waitFor(int state, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (state() != state && System.currentTimeMillis() < end) {
         Thread.sleep(20);
      }
      // The state is read once more after the deadline, so a state reached at the last moment
      // still passes.
      if (state() != state) {
         throw new AssertionError("state " + state() + ", expected " + state);
      }
   }

   /**
    * Switches this phone's Bluetooth device off, as a phone closed mid-game. The two phones take
    * turns on the link, each sending once it has heard the other, and the emulator stack reports
    * a vanished peer to a phone only when that phone sends: so the device goes right after this
    * phone (a guest) has sent its heartbeat, which the host then answers into the void.
    */
   void switchOffBluetooth() throws Exception {
      Object scene = field("bonusScene");
      Object sent = get(scene, "localSequence");
      long end = System.currentTimeMillis() + 5000;
      // Waits until localSequence changes, which is when this phone has just sent. Gives up after
      // 5 seconds.
      while (sent.equals(get(scene, "localSequence")) && System.currentTimeMillis() < end) {
         Thread.sleep(1);
      }
      // A short grace period lets the send leave before the device goes.
      Thread.sleep(5);
      // Shutting down a stack acts on the calling thread's stack, so this thread is pointed at the
      // phone's device first.
      BlueCoveImpl.setThreadBluetoothStackID(device);
      BlueCoveImpl.shutdownThreadBluetoothStack();
   }

   /** Title to main menu. */
   void toMenu() throws Exception {
      waitFor(2, 20000);
      press(Phone.FIRE);
      waitFor(4, 5000);
   }

   /** Moves the main menu's selection from the item last opened to item n and opens it. */
   void openMenuItem(int n) throws Exception {
      // The menu has 8 items and wraps around. menuItem assumes the menu reopens on the item last
      // opened.
      for (; menuItem != n; menuItem = (menuItem + 1) % 8) {
         press(Phone.DOWN);
      }
      press(Phone.FIRE);
   }

   /** Main menu to the two-player menu (15), past the Bluetooth notice. */
   void twoPlayerMenu() throws Exception {
      openMenuItem(2);
      // 40 is the Bluetooth notice. FIRE passes it to the two-player menu.
      waitFor(40, 2000);
      press(Phone.FIRE);
      waitFor(15, 2000);
   }
}
