/*
 * Tests BlockField through the Game singleton's own field, the one hitBy's power-item and score
 * lookups belong with. Before each test the field is rebuilt for level 3, stage 1, slot 0 gets a
 * fresh zero-score entry, and the power item is reset, so no test's hits or credits carry into
 * another.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class BlockFieldTest {
   private final BlockField field = Game.getInstance().bumpers;

   @Before
   public void newField() {
      field.setup(3, 1);
      Game.getInstance().scores[0] = new ScoreEntry();
      Game.getInstance().powerItem.reset();
   }

   /**
    * Index of the first block whose standing flag is set, whatever the layout. It throws if setup
    * left none.
    */
   private int standingBlock() {
      for (int j = 0; j < field.states.length; j++) {
         if (field.states[j][0] != 0) {
            return j;
         }
      }
      throw new AssertionError("no block standing");
   }

   /** A ball overlapping block j from below, moving up and to the right. */
   private Sprite2 ballUnder(int j) {
      Sprite2 ball = new Sprite2();
      // The ball is placed 4 pixels right of and below the block's top-left corner, inside the
      // 16x6 block.
      ball.setup(0, 0, 0, field.states[j][1] + 4, field.states[j][2] + 4, 1, 1, 0);
      ball.headingDown = false;
      ball.headingRight = true;
      return ball;
   }

   @Test
   public void layoutComesFromLevelAndStageAlone() {
      BlockField other = new BlockField();
      other.setup(3, 1);
      // setup uses no randomness, so equal arguments give equal states. The stage enters the
      // standing modulo, so stage 2 changes the pattern.
      assertArrayEquals(field.states, other.states);
      other.setup(3, 2);
      assertFalse(java.util.Arrays.deepEquals(field.states, other.states));
      // The state packet holds 6 balls and every row in 200 bytes.
      assertTrue(38 + 4 * (Game.getInstance().balls.length + field.states.length) <= 200);
      for (int[] row : field.states) {
         // The largest x is 12 + 8 * 16 = 140, ending at 156. The largest y is 91, ending at 97.
         // The drawn cell is 0 or ((level + row) % 7) + 1, at most 7.
         assertTrue(row[1] >= 12 && row[1] + 16 <= 164 && row[2] >= 67 && row[2] + 6 <= 99);
         assertTrue(row[4] >= 0 && row[4] <= 9);
      }
   }

   @Test
   public void hitBounceBreaksTheBlockAndCreditsTheSlot() {
      int j = standingBlock();
      Sprite2 ball = ballUnder(j);
      int y = ball.posY;
      // Expected: vertical heading flips to down, horizontal heading kept, ball one pixel lower,
      // block undrawn with 3 effect ticks, and slot 0 credited 10.
      assertTrue(field.hitBy(ball, 0));
      assertTrue(ball.headingDown);
      assertTrue(ball.headingRight);
      assertEquals(y + 1, ball.posY);
      assertEquals(0, field.states[j][4]);
      assertEquals(3, field.states[j][5]);
      assertEquals(10, Game.getInstance().scores[0].score);
      // The broken block is now skipped, and no other block covers that spot.
      assertFalse(field.hitBy(ballUnder(j), 0));
      // One tick takes the effect from 3 to 2.
      field.update();
      assertEquals(2, field.states[j][5]);
   }

   @Test
   public void topLevelBallPassesThroughAndNoSlotIsCredited() {
      int j = standingBlock();
      Sprite2 ball = ballUnder(j);
      // Level 5 keeps the heading but still breaks the block. Player -1 credits no slot.
      ball.level = 5;
      assertTrue(field.hitBy(ball, -1));
      assertFalse(ball.headingDown);
      assertEquals(0, field.states[j][0]);
      assertEquals(0, Game.getInstance().scores[0].score);
   }

   @Test
   public void theBlockHiddenUnderThePowerItemIsLeftToTheItem() {
      int j = standingBlock();
      ItemSprite item = Game.getInstance().powerItem;
      // A visible item at the block's exact x and y makes hitBy skip that block. The item's own
      // bounceOff still takes the ball.
      item.setPosition(field.states[j][1], field.states[j][2]);
      item.visible = true;
      assertFalse(field.hitBy(ballUnder(j), 0));
      assertTrue(item.bounceOff(ballUnder(j)));
   }

   @Test
   public void standingBlocksBlockCannonsAndBoxes() {
      // Stage 3, round 1: block 3 stands and block 2, left of it, does not.
      int j = 3;
      assertEquals(0, field.states[2][0]);
      int x = field.states[j][1];
      int y = field.states[j][2];
      // The box spans x+15..x+19, which overlaps the block's last column, since x+15 < x+16 and
      // y+5 < y+6.
      assertFalse(field.isClear(x + 15, y + 5, 4, 4));
      // The box ends exactly at x, and overlaps needs x > x, so it is clear. Block 2 to its left
      // is not standing.
      assertTrue(field.isClear(x - 4, y, 4, 4));
      // A 16-wide cannon in the gap of block 2 stays flush between blocks 1 and 3.
      Cannon cannon = new Cannon();
      cannon.setup(0, true);
      cannon.setLevel(0);
      cannon.setPosition(x - 16, y);
      assertFalse(field.isBlocked(cannon));
      cannon.moveRight();
      cannon.moveLeft();
      assertEquals(x - 16, cannon.cannonX);
      field.hitBy(ballUnder(j), -1);
      assertTrue(field.isClear(x, y, 16, 6));
      // With block 3 broken, the test expects one step right to move the cannon 4 pixels.
      cannon.moveRight();
      assertEquals(x - 12, cannon.cannonX);
   }
}
