/*
 * Runs new game and continue through the slot screens of one shared phone, and checks what
 * SaveManager writes by reloading it from the record store. Test order is not fixed here, so each
 * test ends back at state 4 for the next one to start from. Slots are often set directly in Game's
 * scores array before the screens are driven.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** New game and continue through the slot screens of one phone. */
public class NewGameTest {
   private static Phone phone;

   @BeforeClass
   public static void startPhone() throws Exception {
      phone = Phone.start();
   }

   /** Leaves stage select for the main menu through its quit prompt. */
   private static void leaveStageSelect() throws Exception {
      // The first Game A raises the quit prompt and the second confirms it.
      phone.press(Phone.GAME_A, Phone.GAME_A);
      phone.waitFor(4, 5000);
   }

   @Test
   public void newGameSavesTheSlotThenStoryAndStageSelect() throws Exception {
      phone.openMenuItem(0);
      phone.waitFor(10, 2000);
      phone.press(Phone.FIRE);
      phone.waitFor(11, 2000);
      phone.press(Phone.DOWN, Phone.FIRE);
      phone.waitFor(12, 2000);
      phone.press(Phone.RIGHT, Phone.FIRE);
      phone.waitFor(13, 2000);
      phone.press(Phone.FIRE, Phone.RIGHT, Phone.FIRE);
      // From column 5, Down three times reaches the fourth letter row.
      phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
      phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.GAME_B);
      phone.waitFor(3, 2000);
      // The key code here is the character '0' as an int, unlike the negative game-key codes.
      phone.press('0');
      phone.waitFor(21, 2000);

      // Clearing slot 0 first makes the checks read the entry that loadScores rebuilds, not the
      // one left in memory.
      Game.getInstance().scores[0] = null;
      SaveManager.getInstance().loadScores();
      ScoreEntry slot = Game.getInstance().scores[0];
      assertTrue(slot.active);
      assertEquals("AB3", slot.name);
      assertEquals(1, slot.rank);
      assertEquals(1, slot.level);
      assertEquals(0, slot.initials[0]);
      assertEquals(1, slot.initials[2]);
      leaveStageSelect();
   }

   @Test
   public void continueOpensAUsedSlot() throws Exception {
      // Marks slot 2 as used without going through the screens.
      Game.getInstance().scores[2].fill((byte) 2, "CD", (byte) 4);
      phone.openMenuItem(1);
      phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
      phone.waitFor(21, 2000);
      assertEquals(Game.getInstance().scores[2].flags, 0);
      leaveStageSelect();
   }

   @Test
   public void continueOnAnEmptySlotShowsThePopup() throws Exception {
      phone.openMenuItem(1);
      // A single Down selects slot 1, which is empty here because the round-trip test resets and
      // saves it when done.
      phone.press(Phone.DOWN, Phone.FIRE);
      assertEquals(10, phone.canvas.state);
      // With the popup up, Game A confirms it (a fresh entry) instead of leaving for the menu.
      phone.press(Phone.GAME_A);
      phone.waitFor(11, 2000);
      phone.press(Phone.GAME_A, Phone.GAME_A);
      phone.waitFor(4, 2000);
   }

   @Test
   public void newGameOnAUsedSlotAsksFirst() throws Exception {
      Game.getInstance().scores[2].fill((byte) 0, "EF", (byte) 0);
      phone.openMenuItem(0);
      phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
      assertEquals(10, phone.canvas.state);
      // Game B turns the prompt down: the state stays 10 and slot 2 keeps its entry.
      phone.press(Phone.GAME_B);
      assertEquals(10, phone.canvas.state);
      assertTrue(Game.getInstance().scores[2].active);
      // With the prompt gone, Game A leaves for the main menu.
      phone.press(Phone.GAME_A);
      phone.waitFor(4, 2000);
   }

   @Test
   public void aSlotRoundTripsThroughTheRecordStoreAndKeepsItsBest() throws Exception {
      ScoreEntry slot = new ScoreEntry();
      slot.fill((byte) 2, "GH", (byte) 8);
      slot.initials[4] = 2;
      slot.flags = 4;
      slot.score = 700;
      slot.bestScore = 300;
      Game.getInstance().scores[1] = slot;
      SaveManager.getInstance().saveScores();
      // Saving lifted bestScore on the in-memory slot from 300 to its score of 700 before writing.
      assertEquals(700, slot.bestScore);
      SaveManager.getInstance().loadScores();
      ScoreEntry loaded = Game.getInstance().scores[1];
      // A new object shows that loadScores builds fresh entries instead of keeping the one
      // assigned above.
      assertTrue(loaded != slot && loaded.active);
      assertEquals("GH", loaded.name);
      assertEquals(2, loaded.rank);
      assertEquals(8, loaded.level);
      assertEquals(2, loaded.initials[4]);
      assertEquals(1, loaded.initials[9]);
      assertEquals(4, loaded.flags);
      assertEquals(700, loaded.score);
      assertEquals(700, loaded.bestScore);
      // Resets slot 1 and saves again, so other tests find it empty in both memory and the store.
      Game.getInstance().scores[1].reset();
      SaveManager.getInstance().saveScores();
   }
}
