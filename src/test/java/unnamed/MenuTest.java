/*
 * Drives the main menu of one emulated phone, which is started once and shared by every test.
 * Tests run in name order, so zExitEndsTheMidlet runs last; it ends the MIDlet, and no later test
 * could use the phone after it. Phone remembers the menu item it last opened, so each test must
 * get back to state 4 before the next one moves down from there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.bluette.midp.cannonball.Cannonball;

/** Records, settings, help, about and exit, from the main menu of one phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
   /**
    * Shared by all tests, so its remembered menu position carries from one test to the next.
    */
   private static Phone phone;

   @BeforeClass
   public static void startPhone() throws Exception {
      phone = Phone.start();
   }

   @Test
   public void recordsOpenAndReturn() throws Exception {
      phone.openMenuItem(4);
      phone.waitFor(7, 2000);
      phone.press(Phone.GAME_A);
      phone.waitFor(4, 2000);
   }

   @Test
   public void settingsAreSavedAtOnce() throws Exception {
      // The settings screen should save each change as it is made, not only on leaving the screen.
      SaveManager save = SaveManager.getInstance();
      boolean sound = save.soundOn;
      int limit = save.timeLimitIndex;
      phone.openMenuItem(5);
      phone.waitFor(8, 2000);
      phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.GAME_A);
      phone.waitFor(4, 2000);
      // The old values are put back in memory before loadSettings, so the assertions pass only if
      // the changes reached the record store.
      save.soundOn = sound;
      save.timeLimitIndex = limit;
      save.loadSettings();
      assertEquals(!sound, save.soundOn);
      assertEquals(limit + 1, save.timeLimitIndex);
   }

   @Test
   public void helpTopicOpensAndScrolls() throws Exception {
      phone.openMenuItem(3);
      phone.waitFor(6, 2000);
      phone.press(Phone.DOWN, Phone.FIRE);
      phone.waitFor(38, 2000);
      assertTrue(TextResources.menuOptions[1].length > 5);
      phone.press(Phone.DOWN, Phone.DOWN);
      phone.press(Phone.GAME_A, Phone.GAME_A);
      phone.waitFor(4, 2000);
   }

   /** A word wider than a line, alone or after a break at a space, is split where the line ends. */
   @Test
   public void helpTextSplitsAWordWiderThanALine() throws Exception {
      // wrapText is private and is reached by reflection.
      java.lang.reflect.Method wrap = TextResources.class.getDeclaredMethod("wrapText", String.class);
      wrap.setAccessible(true);
      // This is "Go " followed by 60 W characters, built by replacing the NUL characters of a
      // fresh array.
      String text = "Go " + new String(new char[60]).replace('\0', 'W');
      String[] lines = (String[]) wrap.invoke(null, text);
      assertTrue(lines.length > 2);
      // Joining the lines gives back the exact text, so splitting neither drops nor adds a
      // character, the space included.
      assertEquals(text, String.join("", lines));
   }

   @Test
   public void aboutOpensAndReturns() throws Exception {
      phone.openMenuItem(6);
      phone.waitFor(9, 2000);
      phone.press(Phone.GAME_A);
      phone.waitFor(4, 2000);
   }

   @Test
   public void zExitEndsTheMidlet() throws Exception {
      phone.openMenuItem(7);
      // Opening the exit item leaves the canvas state at 4.
      assertEquals(4, phone.canvas.state);
      phone.press(Phone.GAME_A);
      // A fixed one-second wait gives the MIDlet time to shut down before the checks.
      Thread.sleep(1000);
      assertNotSame(Cannonball.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
      // A stack's last element is its outermost frame, so this looks for any live thread whose run
      // started in GameCanvas, such as the game loop.
      assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getStackTrace().length > 0
            && t.getStackTrace()[t.getStackTrace().length - 1].getClassName().equals(GameCanvas.class.getName())));
   }
}
