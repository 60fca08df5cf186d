package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Two phones, each its own Bluetooth device on BlueCove's emulator stack, in one JVM. The host
 * phone stays for every test; each test starts a guest phone of its own, as a second phone
 * switched on, and switches its Bluetooth off at the end, as closing it does.
 */
public class BluetoothTest {
   private static LinkedPhone host;

   @BeforeClass
   public static void startHost() throws Exception {
      // The emulator server must run before any phone makes its Bluetooth device.
      EmulatorTestsHelper.startInProcessServer();
      Phone.start();
      // true: the host's stack becomes the default for threads that bind none, such as the
      // server's accept thread.
      host = new LinkedPhone(true);
      host.toMenu();
   }

   private static LinkedPhone newGuest() throws Exception {
      LinkedPhone guest = new LinkedPhone(false);
      guest.toMenu();
      return guest;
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
      // The host stays waiting in state 16 for every guest test that links.
      host.waitFor(16, 5000);
   }

   /** Host waits, the guest searches and picks it: both in the lobby. */
   private static void link(LinkedPhone guest) throws Exception {
      hostWaits();
      guest.twoPlayerMenu();
      // From state 17, FIRE searches and DOWN then FIRE reconnects to the last host.
      guest.press(Phone.DOWN, Phone.FIRE);
      guest.waitFor(17, 2000);
      guest.press(Phone.FIRE);
      guest.waitFor(18, 5000);
      // Waits for the list before FIRE, so that FIRE picks the host and does not act on a list
      // still being built.
      until(guest, "scene.hasDeviceList", Boolean.TRUE);
      guest.press(Phone.FIRE);
      guest.waitFor(31, 5000);
      host.waitFor(31, 5000);
   }

   /** The guest is closed: the host shows the lost link, and Game A takes it to the menu. */
   private static void closeGuest(LinkedPhone guest) throws Exception {
      guest.switchOffBluetooth();
      // The host sees the lost link when its scene stops running, and only then does Game A lead
      // to the menu.
      until(host, "bonusScene.running", Boolean.FALSE);
      host.press(Phone.GAME_A);
      host.waitFor(4, 5000);
   }

   @Test
   public void hostIsFoundBySearchAndBothReachTheLobby() throws Exception {
      LinkedPhone guest = newGuest();
      link(guest);
      // KEY_A is the host's server, so its friendly name is the name the guest must list.
      String name = (String) host.endpoint("KEY_A", "friendlyName");
      assertNotNull(name);
      assertNotNull(host.endpoint("KEY_A", "address"));
      String[] names = (String[]) guest.field("scene.deviceNames");
      assertEquals(1, names.length);
      assertEquals(name, names[0]);
      assertTrue((Boolean) host.field("bonusScene.isHost"));
      assertFalse((Boolean) guest.field("bonusScene.isHost"));
      // The guest saved the host's URL. The reconnect test relies on this record.
      assertTrue((Boolean) guest.singleton("SaveManager", "hasLastHost"));
      assertTrue(((String) guest.singleton("SaveManager", "lastHostUrl")).startsWith("btl2cap://"));
      closeGuest(guest);
   }

   /** A host whose name reads empty at first gives no list yet; the next read asks again. */
   @Test
   public void serviceNamesAreReadAgainAfterAnEmptyName() throws Exception {
      String[] answers = {"", "Rival"};
      int[] asked = {0};
      // A closed guest's stack may still be this thread's; the device is made on the host's.
      BlueCoveImpl.setThreadBluetoothStackID(Phone.field(host, "device"));
      RemoteDevice device = new RemoteDevice("0B1000000099") {
         public String getFriendlyName(boolean alwaysAsk) {
            // The first read answers "" and the second "Rival". The counter moves on each call.
            return answers[asked[0]++];
         }
      };
      BluetoothScanner scanner = new BluetoothScanner("1101");
      scanner.addService((ServiceRecord) Proxy.newProxyInstance(ServiceRecord.class.getClassLoader(),
            new Class<?>[] {ServiceRecord.class}, (proxy, method, args) -> device));
      // An empty name gives no list. The following call reads the name again.
      assertNull(scanner.getServiceNames());
      assertArrayEquals(new String[] {"Rival"}, scanner.getServiceNames());
   }

   @Test
   public void lastDeviceReconnectsWithoutSearch() throws Exception {
      LinkedPhone first = newGuest();
      link(first);
      // The first guest is closed before the second starts, so the host only ever has one guest.
      closeGuest(first);
      // The same phone started again reads the host's URL from the record store.
      LinkedPhone again = newGuest();
      hostWaits();
      again.twoPlayerMenu();
      again.press(Phone.DOWN, Phone.FIRE);
      again.waitFor(17, 2000);
      // The second DOWN then FIRE uses the saved host and reaches the lobby without the search
      // screen, state 18.
      again.press(Phone.DOWN, Phone.FIRE);
      again.waitFor(31, 5000);
      host.waitFor(31, 5000);
      closeGuest(again);
   }

   /** Forces goals on the host, which runs the match, until its left side has won n rounds. */
   private static void hostWinsRounds(int n) throws Exception {
      Object ball = ((Object[]) host.game("balls"))[0];
      Phone.until(() -> {
         try {
            // Forcing stops once n rounds are won or the host leaves the match state 33, so the
            // loop never runs on into the results.
            if ((Integer) host.field("bonusScene.leftRoundsWon") >= n || host.state() != 33) {
               return true;
            }
            // Revives ball 0 near the top edge heading up, so the next move scores for the left
            // side.
            LinkedPhone.set(ball, "dead", Boolean.FALSE);
            LinkedPhone.set(ball, "posX", 20);
            LinkedPhone.set(ball, "headingDown", Boolean.FALSE);
            LinkedPhone.set(ball, "posY", 5);
            return false;
         } catch (Exception e) {
            throw new IllegalStateException(e);
         }
      }, 60000, "host rounds " + n);
   }

   @Test
   public void networkedMatchPlaysOnBothPhones() throws Exception {
      LinkedPhone guest = newGuest();
      link(guest);
      // Each side its own figure, the host (the chooser) the planet.
      guest.press(Phone.UP);
      until(host, "bonusScene.rightSelection", 1);
      until(guest, "bonusScene.rightSelection", 1);
      // Only the host sets the planet. The guest must show the same level index.
      host.press(Phone.UP, Phone.UP, Phone.RIGHT);
      until(guest, "bonusScene.leftSelection", 2);
      until(guest, "bonusScene.levelIndex", 2);
      guest.press(Phone.FIRE);
      until(host, "bonusScene.rightReady", Boolean.TRUE);
      host.press(Phone.FIRE);
      host.waitFor(33, 10000);
      guest.waitFor(33, 10000);

      // After the round banners, the guest's keys move its own cannon: the host's right one,
      // mirrored on the host.
      Phone.until(() -> {
         try {
            return host.field("bonusScene.message") == null;
         } catch (Exception e) {
            throw new IllegalStateException(e);
         }
      }, 10000, "the banners");
      int x = (Integer) host.game("rightCannon.cannonX");
      guest.press(Phone.LEFT);
      // The guest's LEFT raises the x of the host's right cannon because the host draws the
      // guest's side mirrored.
      assertTrue((Integer) host.game("rightCannon.cannonX") > x);
      Phone.until(() -> {
         try {
            // The guest draws its own cannon on the left, at the x the host's state sends.
            return host.game("rightCannon.cannonX").equals(guest.game("leftCannon.cannonX"));
         } catch (Exception e) {
            throw new IllegalStateException(e);
         }
      }, 5000, "the guest's own cannon drawn from the host's state");

      hostWinsRounds(1);
      until(guest, "bonusScene.rightRoundsWon", 1);
      hostWinsRounds(2);
      host.waitFor(34, 10000);
      guest.waitFor(34, 10000);
      // The result screen takes no keys at first.
      Thread.sleep(4500);
      host.press(Phone.FIRE);
      host.waitFor(31, 5000);
      guest.waitFor(31, 5000);
      closeGuest(guest);
   }

   @Test
   public void pauseShowsOnTheOtherPhoneAndOptionsOpen() throws Exception {
      LinkedPhone guest = newGuest();
      link(guest);
      guest.press(Phone.FIRE);
      until(host, "bonusScene.rightReady", Boolean.TRUE);
      host.press(Phone.FIRE);
      guest.waitFor(33, 10000);
      guest.press(Phone.GAME_A);
      // Game A pauses and Game B resumes, on either phone, and the other phone shows it as
      // remotePaused.
      until(host, "bonusScene.remotePaused", Boolean.TRUE);
      guest.press(Phone.GAME_B);
      until(host, "bonusScene.remotePaused", Boolean.FALSE);
      host.press(Phone.GAME_A);
      until(guest, "bonusScene.remotePaused", Boolean.TRUE);
      host.press(Phone.GAME_B);
      until(guest, "bonusScene.remotePaused", Boolean.FALSE);
      // Game B while unpaused opens the options (35) on the phone that pressed it.
      guest.press(Phone.GAME_B);
      guest.waitFor(35, 3000);
      host.press(Phone.GAME_B);
      host.waitFor(35, 3000);
      closeGuest(guest);
   }

   @Test
   public void searchWithNoHostAndAFailedReconnect() throws Exception {
      LinkedPhone guest = newGuest();
      guest.twoPlayerMenu();
      guest.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
      guest.waitFor(18, 5000);
      until(guest, "scene.searchDone", Boolean.TRUE);
      assertFalse((Boolean) guest.field("scene.hasDeviceList"));
      guest.press(Phone.GAME_A);
      guest.waitFor(17, 3000);
      // A last device that no longer answers.
      Object save = guest.instance("SaveManager");
      // A URL to an address that no emulated device has, so the reconnect fails.
      LinkedPhone.set(save, "lastHostUrl", "btl2cap://0B10000000FF:1001;authenticate=false;encrypt=false;master=false");
      LinkedPhone.set(save, "hasLastHost", Boolean.TRUE);
      guest.press(Phone.DOWN, Phone.FIRE);
      guest.waitFor(19, 10000);
      Thread.sleep(1000);
      guest.press(Phone.GAME_A);
      guest.waitFor(15, 3000);
      guest.switchOffBluetooth();
   }

   @Test
   public void twoPlayerInfoTopicsOpen() throws Exception {
      LinkedPhone guest = newGuest();
      guest.twoPlayerMenu();
      // The third item of the two-player menu opens the info topics (36), and its second topic
      // opens 37.
      guest.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
      guest.waitFor(36, 2000);
      guest.press(Phone.DOWN, Phone.FIRE);
      guest.waitFor(37, 2000);
      guest.press(Phone.GAME_A, Phone.GAME_A);
      guest.waitFor(15, 2000);
      guest.switchOffBluetooth();
   }
}
