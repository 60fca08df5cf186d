package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.EmulatorTestsHelper;

/** Two phones, each its own Bluetooth device on BlueCove's emulator stack, in one JVM. */
public class BluetoothTest {
   private static LinkedPhone host;
   private static LinkedPhone guest;

   @BeforeClass
   public static void startPhones() throws Exception {
      EmulatorTestsHelper.startInProcessServer();
      Phone.start();
      host = new LinkedPhone(true);
      guest = new LinkedPhone(false);
      host.toMenu();
      guest.toMenu();
   }

   private static void until(LinkedPhone phone, String path, Object value) throws Exception {
      Phone.until(() -> {
         try {
            return value.equals(phone.field(path));
         } catch (Exception e) {
            throw new IllegalStateException(e);
         }
      }, 20000, path + " = " + value);
   }

   private static void hostWaits() throws Exception {
      host.twoPlayerMenu();
      host.press(Phone.FIRE);
      host.waitFor(16, 5000);
   }

   /** Host waits, guest searches and picks it: both in the lobby. */
   private static void link() throws Exception {
      hostWaits();
      guest.twoPlayerMenu();
      guest.press(Phone.DOWN, Phone.FIRE);
      guest.waitFor(17, 2000);
      guest.press(Phone.FIRE);
      guest.waitFor(18, 5000);
      until(guest, "scene.hasDeviceList", Boolean.TRUE);
      guest.press(Phone.FIRE);
      guest.waitFor(31, 5000);
      host.waitFor(31, 5000);
   }

   /** The guest leaves the lobby for the menu; the host sees the lost link and leaves too. */
   private static void unlink() throws Exception {
      guest.switchOffBluetooth();
      until(host, "bonusScene.running", Boolean.FALSE);
      host.press(Phone.GAME_A);
      host.waitFor(4, 5000);
   }

   @Test
   public void hostIsFoundBySearchAndBothReachTheLobby() throws Exception {
      link();
      String name = (String) host.endpoint("KEY_A", "friendlyName");
      assertNotNull(name);
      assertNotNull(host.endpoint("KEY_A", "address"));
      String[] names = (String[]) guest.field("scene.deviceNames");
      assertEquals(1, names.length);
      assertEquals(name, names[0]);
      assertTrue((Boolean) host.field("bonusScene.isHost"));
      assertFalse((Boolean) guest.field("bonusScene.isHost"));
      assertTrue((Boolean) guest.singleton("SaveManager", "hasName"));
      assertTrue(((String) guest.singleton("SaveManager", "playerName")).startsWith("btl2cap://"));
      unlink();
   }
}
