package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * This starts its own phone instead of sharing one across tests.
 */
public class StartTest {
   /** Splash, the loading steps and the title lead to the main menu. */
   @Test
   public void reachesMainMenu() throws Exception {
      Phone phone = Phone.start();
      assertEquals(4, phone.canvas.state);
      assertNotNull(phone.canvas.levelScene);
      assertNotNull(phone.canvas.bonusScene);
      assertEquals(3, TextResources.menuTitles.length);
      // The in-memory store is expected to hold no active slot at start.
      for (ScoreEntry slot : Game.getInstance().scores) {
         assertEquals(false, slot.active);
      }
   }
}
