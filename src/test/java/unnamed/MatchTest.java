/*
 * Drives single-player matches through a running Phone shared by every test. The Phone and its
 * levelScene are set once, and each test starts from the main menu through continueOn. Each test
 * also ends back at main menu state 4, by leaveByOptions or explicit keys, so the next test starts
 * where continueOn expects. Private counters and banner text are read by reflection while the loop
 * keeps running.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Single-player matches on one phone. Goals are forced by putting ball 0 just past an edge while
 * the game loop runs, so the rounds, banners and results run through GameScreen itself.
 */
public class MatchTest {
   private static Phone phone;
   private static GameScreen screen;

   @BeforeClass
   public static void startPhone() throws Exception {
      phone = Phone.start();
      screen = phone.canvas.levelScene;
   }

   /** Puts a used slot 0 on the given stage and continues it to stage select. */
   private static void continueOn(int stage, boolean allOpen) throws Exception {
      // fill resets the slot and locks stages 1 to 9. flags then marks the chosen stage as the
      // last one played. allOpen swaps in an all-zero array, making every stage playable.
      ScoreEntry slot = Game.getInstance().scores[0];
      slot.fill((byte) 0, "P1", (byte) 0);
      slot.flags = (byte) stage;
      if (allOpen) {
         slot.initials = new byte[10];
      }
      // Item 1, then FIRE, reaches state 21. A second FIRE starts the match in state 23, allowing
      // 10 s for loading.
      phone.openMenuItem(1);
      phone.press(Phone.FIRE);
      phone.waitFor(21, 2000);
      phone.press(Phone.FIRE);
      phone.waitFor(23, 10000);
   }

   private static int counter(String name) throws Exception {
      // Reads a private int field of the screen. It fails with a cast error if the field is not an
      // Integer.
      return ((Integer) Phone.field(screen, name)).intValue();
   }

   /** Sends ball 0 past the computer's edge (player goal) or the player's edge. */
   private static void forceGoal(boolean player) {
      // dead is cleared so the loop moves the ball again. For a player goal it sits at y 5 heading
      // up; otherwise at y 150 heading down. Both use x 20.
      Sprite2 ball = Game.getInstance().balls[0];
      ball.dead = false;
      ball.posX = 20;
      ball.headingDown = !player;
      ball.posY = player ? 5 : 150;
   }

   /** Forces goals for one side until the round count given by the counter reaches target. */
   private static void winRounds(boolean player, int target) throws Exception {
      String name = player ? "roundsWon" : "roundsLost";
      Phone.until(() -> {
         try {
            // The loop also stops once state 23 is left, so a goal that ends the match does not
            // hang the wait. A fresh goal is forced on every poll because each goal uses the ball
            // up.
            if (counter(name) >= target || phone.canvas.state != 23) {
               return true;
            }
         } catch (Exception e) {
            throw new IllegalStateException(e);
         }
         forceGoal(player);
         return false;
      }, 60000, name + " " + target);
   }

   @Test
   public void wonMatchUnlocksTheNextStageAndSavesIt() throws Exception {
      continueOn(0, false);
      // After fill, stage index 2 is locked (1). The won match is expected to open it (0).
      assertEquals(1, Game.getInstance().scores[0].initials[2]);
      winRounds(true, 2);
      phone.waitFor(24, 5000);
      assertEquals(0, Game.getInstance().scores[0].initials[2]);
      // Relocking it in memory and reloading from the store proves the unlock was saved, not only
      // set.
      Game.getInstance().scores[0].initials[2] = 1;
      SaveManager.getInstance().loadScores();
      assertEquals(0, Game.getInstance().scores[0].initials[2]);
      // Worked: 2 * 7 * 100 + 2 * 1000 = 3400 is the least score accepted.
      assertTrue(Game.getInstance().scores[0].score >= 2 * 7 * 100 + 2 * 1000);
      // Gives the result screen time to accept keys. FIRE then reaches 21, and two GAME_A presses
      // back out to the menu.
      Thread.sleep(4000);
      phone.press(Phone.FIRE);
      phone.waitFor(21, 3000);
      phone.press(Phone.GAME_A, Phone.GAME_A);
      phone.waitFor(4, 5000);
   }

   @Test
   public void lostMatchOffersRetryOrMenu() throws Exception {
      continueOn(0, false);
      winRounds(false, 2);
      phone.waitFor(24, 5000);
      // The result screen takes keys once its five gated polls have passed.
      Thread.sleep(1000);
      // On a lost result, GAME_A replays the match, so state 23 returns.
      phone.press(Phone.GAME_A);
      phone.waitFor(23, 10000);
      // One round is won first so the slot holds points that the menu's reload can check.
      winRounds(true, 1);
      winRounds(false, 2);
      phone.waitFor(24, 5000);
      Thread.sleep(1000);
      int score = Game.getInstance().scores[0].score;
      phone.press(Phone.GAME_B);
      phone.waitFor(4, 5000);
      // The menu reloads the slots, so the points of the round won must have been saved.
      assertEquals(score, Game.getInstance().scores[0].score);
   }

   @Test
   public void wonMatchWithNoTimeLimitAddsNoTimeBonus() throws Exception {
      int limit = SaveManager.getInstance().timeLimitIndex;
      // Selects the last time-limit index only while the match starts. finally restores it for
      // later tests.
      SaveManager.getInstance().timeLimitIndex = SaveManager.timeLimits.length - 1;
      try {
         continueOn(0, false);
      } finally {
         SaveManager.getInstance().timeLimitIndex = limit;
      }
      winRounds(true, 1);
      // Waits for the banners to clear, so the phaseThree banner seen next comes from the deciding
      // round.
      Phone.until(() -> Phone.fieldQuietly(screen, "messageText") == null, 10000, "the banners");
      Phone.until(() -> {
         forceGoal(true);
         return Game.getInstance().phaseThree.equals(Phone.fieldQuietly(screen, "messageText"));
      }, 20000, "the last round won");
      // Sampled at that banner, the score must rise by exactly 1000 on the result screen.
      int score = Game.getInstance().scores[0].score;
      phone.waitFor(24, 5000);
      assertEquals(score + 1000, Game.getInstance().scores[0].score);
      Thread.sleep(4000);
      phone.press(Phone.FIRE);
      phone.waitFor(21, 3000);
      phone.press(Phone.GAME_A, Phone.GAME_A);
      phone.waitFor(4, 5000);
   }

   @Test
   public void playerCannonFollowsKeysAndFiresAHeldBall() throws Exception {
      continueOn(0, false);
      Phone.until(() -> Phone.fieldQuietly(screen, "messageText") == null, 10000, "the banners");
      Cannon cannon = Game.getInstance().leftCannon;
      Sprite2 ball = Game.getInstance().balls[0];
      // The cannon holds the ball before the first shot. FIRE releases ball 0 alive.
      assertTrue(cannon.isHolding());
      int x = cannon.cannonX;
      phone.press(Phone.RIGHT);
      assertTrue(cannon.cannonX > x);
      x = cannon.cannonX;
      phone.press(Phone.LEFT);
      assertTrue(cannon.cannonX < x);
      phone.press(Phone.FIRE);
      assertFalse(cannon.isHolding());
      assertFalse(ball.dead);
      leaveByOptions();
   }

   /** Options: main menu, with its confirmation. */
   private static void leaveByOptions() throws Exception {
      phone.press(Phone.GAME_B);
      phone.waitFor(25, 2000);
      // Four DOWN presses reach the fifth option, FIRE picks it, and GAME_A confirms the move to
      // the menu.
      phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.GAME_A);
      phone.waitFor(4, 5000);
   }

   @Test
   public void pauseAndOptionsMenu() throws Exception {
      continueOn(0, false);
      phone.press(Phone.GAME_A);
      assertTrue(screen.paused);
      phone.press(Phone.GAME_B);
      assertFalse(screen.paused);
      boolean sound = SaveManager.getInstance().soundOn;
      boolean vibration = SaveManager.getInstance().vibrationOn;
      phone.press(Phone.GAME_B);
      phone.waitFor(25, 2000);
      // The third option toggles sound and the fourth toggles vibration. Each is checked against
      // its value before.
      phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
      assertEquals(!sound, SaveManager.getInstance().soundOn);
      assertEquals(!vibration, SaveManager.getInstance().vibrationOn);
      // Main menu asks first: Game B keeps the match.
      phone.press(Phone.DOWN, Phone.FIRE, Phone.GAME_B);
      // Still in options (25); the match was kept.
      assertEquals(25, phone.canvas.state);
      // Four UP presses return to the first option, whose FIRE resumes play in state 23.
      phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
      phone.waitFor(23, 3000);
      leaveByOptions();
   }

   @Test
   public void timeUpGivesTheRoundToTheSideAheadAndATieGoesOn() throws Exception {
      // timeLimits is a static array, so entry 0 is set to 2 only while the match starts and then
      // restored to 60.
      int[] limits = SaveManager.timeLimits;
      int limit = SaveManager.getInstance().timeLimitIndex;
      SaveManager.getInstance().timeLimitIndex = 0;
      limits[0] = 2;
      try {
         continueOn(0, false);
      } finally {
         limits[0] = 60;
         SaveManager.getInstance().timeLimitIndex = limit;
      }
      // With no goals scored, the short limit ends in the phaseSix banner and gives no round.
      Phone.until(() -> Game.getInstance().phaseSix.equals(Phone.fieldQuietly(screen, "messageText")), 10000, "the draw");
      assertEquals(0, counter("roundsWon"));
      winRounds(true, 1);
      // After a won round, the next time-up shows phaseFive. A forced goal then brings phaseThree.
      Phone.until(() -> Game.getInstance().phaseFive.equals(Phone.fieldQuietly(screen, "messageText")), 10000, "time up");
      forceGoal(true);
      Phone.until(() -> {
         forceGoal(true);
         return Game.getInstance().phaseThree.equals(Phone.fieldQuietly(screen, "messageText"));
      }, 10000, "the round won");
      leaveByOptions();
   }

   @Test
   public void lastStageUsesVortexAndBouncerThenEnds() throws Exception {
      // Stage 9, with every stage open so it can be chosen.
      continueOn(9, true);
      winRounds(false, 2);
      winRounds(true, 1);
      // Expects puck mode 0 with shotCount 3 after two losses and a win. After one more win it
      // expects mode 1 with 4.
      Phone.until(() -> Game.getInstance().puck.mode == 0 && ((Integer) Phone.fieldQuietly(screen, "shotCount")) == 3, 10000, "the vortex round");
      winRounds(true, 2);
      Phone.until(() -> Game.getInstance().puck.mode == 1 && ((Integer) Phone.fieldQuietly(screen, "shotCount")) == 4, 10000, "the bouncer round");
      winRounds(true, 3);
      phone.waitFor(24, 5000);
      Thread.sleep(4000);
      phone.press(Phone.FIRE);
      // After the last stage the result leads to state 14. The '0' key then returns to the menu.
      phone.waitFor(14, 3000);
      phone.press('0');
      phone.waitFor(4, 3000);
   }

   @Test
   public void powerItemComesOutOfItsHiddenBlockAndIsUsedUp() throws Exception {
      continueOn(0, false);
      ItemSprite item = Game.getInstance().powerItem;
      Cannon cannon = Game.getInstance().leftCannon;
      // Up to 40 s for the hidden item: type 0, with a standing block beneath it.
      Phone.until(() -> item.visible, 40000, "the hidden item");
      assertEquals(0, item.type);
      assertFalse(Game.getInstance().bumpers.isClear(item.posX, item.posY, 16, 6));
      // A ball from below turns the hidden block into one of the nine items.
      Phone.until(() -> {
         if (item.type != 0) {
            return true;
         }
         Sprite2 ball = Game.getInstance().balls[0];
         ball.dead = false;
         // Level 0 so the ball bounces off the hidden block. It is re-placed inside the item on
         // every poll until the type changes.
         ball.level = 0;
         ball.headingDown = false;
         ball.setPosition(item.posX + 4, item.posY + 4);
         return false;
      }, 10000, "the item");
      // Caught by the player's cannon, it is used up.
      Phone.until(() -> {
         // The item is moved onto the cannon on every poll until it turns invisible, caught and
         // used.
         item.setPosition(cannon.cannonX, cannon.cannonY);
         return !item.visible;
      }, 5000, "the item used");
      leaveByOptions();
   }
}
