package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The field of blocks between the two cannon bands: three rows of nine 16x6 blocks on the item
 * grid (x 12 + 16 * column, y 67, 79 and 91). A block breaks on its first hit and shows the hit
 * effect for three ticks. Each row of states is {standing, x, y, cell, drawn cell + 1 or 0,
 * effect ticks left}; only columns 1, 2, 4 and 5 are sent to the guest, who draws from them.
 */
public final class BlockField {
   public final int[][] states = new int[27][6];
   private final ItemSprite probe = new ItemSprite();

   /**
    * Lays the field out from the stage and the round alone, so both phones build the same one.
    */
   public final void setup(int level, int stage) {
      for (int j = 0; j < states.length; j++) {
         int column = j % 9;
         int row = j / 9;
         // Column and row come from the index: block 13 is column 4, row 1, at x 76 and y 79.
         states[j][1] = 12 + column * 16;
         states[j][2] = 67 + row * 12;
         // The cell is 0 to 6. Column 4 stores cell + 1, so 0 there means nothing is drawn.
         states[j][3] = (level + row) % 7;
         // Standing depends on column, row, level and stage only. For level 3 and stage 1, block 2
         // gives (2 + 0 + 3 + 1) % 3 = 0 and is empty, while block 3 gives 7 % 3 = 1 and stands.
         states[j][0] = (column + row * 2 + level + stage) % 3 != 0 ? 1 : 0;
         states[j][4] = states[j][0] == 1 ? states[j][3] + 1 : 0;
         states[j][5] = 0;
      }
   }

   public final void update() {
      for (int j = 0; j < states.length; j++) {
         if (states[j][5] > 0) {
            states[j][5]--;
         }
      }
   }

   public final void setState(int j, int x, int y, int cell, int effect) {
      states[j][1] = x;
      states[j][2] = y;
      states[j][4] = cell;
      states[j][5] = effect;
   }

   /**
    * Bounces the ball off the first standing block it meets and breaks that block; the bounce is
    * ItemSprite.bounceOff's, on a hidden block put in its place, so a level 5 ball passes
    * through. The block hidden under the power item is left to the item. A player slot index of
    * 0 or more is credited 10 points.
    */
   public final boolean hitBy(Sprite2 ball, int player) {
      ItemSprite item = Game.getInstance().powerItem;
      for (int j = 0; j < states.length; j++) {
         if (states[j][0] == 0) {
            continue;
         }
         // A block lying exactly under a hidden item (type 0) is skipped, so only the item reacts
         // to that hit.
         if (item.visible && item.type == 0 && item.posX == states[j][1] && item.posY == states[j][2]) {
            continue;
         }
         // The one probe is reset and moved onto each standing block in turn.
         probe.reset();
         probe.setPosition(states[j][1], states[j][2]);
         probe.visible = true;
         if (probe.bounceOff(ball)) {
            states[j][0] = 0;
            states[j][4] = 0;
            // The three effect ticks pick frames 0, 1 and 2 of blockEffect in draw, at x 0, 16 and
            // 32.
            states[j][5] = 3;
            if (player >= 0) {
               Game.getInstance().scores[player].score += 10;
            }
            // At most one block breaks per call.
            return true;
         }
      }
      return false;
   }

   public final boolean isBlocked(Cannon cannon) {
      return !isClear(cannon.cannonX, cannon.cannonY, cannon.width, cannon.height);
   }

   public final boolean isClear(int x, int y, int w, int h) {
      for (int j = 0; j < states.length; j++) {
         if (states[j][0] != 0 && overlaps(x, y, x + w, y + h, states[j][1], states[j][2], states[j][1] + 16, states[j][2] + 6)) {
            return false;
         }
      }
      return true;
   }

   public final void drawFront(Graphics g) {
      for (int j = 0; j < states.length; j++) {
         draw(g, j, states[j][1], states[j][2]);
      }
   }

   /**
    * Point-mirrored about the field centre, as Sprite.drawFlipped does.
    */
   public final void drawBack(Graphics g) {
      for (int j = 0; j < states.length; j++) {
         // For the block at x 12, y 67 this gives x 164 - 0 - 16 = 136 and y 13 + 153 - 73 = 93.
         draw(g, j, 164 - (states[j][1] - 12) - 16, 13 + (153 - (states[j][2] + 6)));
      }
   }

   private void draw(Graphics g, int j, int x, int y) {
      if (states[j][4] > 0) {
         g.drawRegion(GameImages.getInstance().blocks, (states[j][4] - 1) * 16, 0, 16, 6, 0, x, y, 0);
      }
      if (states[j][5] > 0) {
         g.drawRegion(GameImages.getInstance().blockEffect, (3 - states[j][5]) * 16, 0, 16, 6, 0, x, y, 0);
      }
   }

   private boolean overlaps(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
      // The comparisons are strict, so boxes that only touch along an edge do not overlap.
      return ax2 > bx1 && ay2 > by1 && ax1 < bx2 && ay1 < by2;
   }
}
