/*
 * One playfield object that starts as a hidden block, appears on a timer, and turns into a random
 * moving pickup when the ball strikes one of its edges. setDelay or reset puts it in type 0.
 * update then counts up to delay, picks a random cell and reveals the block, while bounceOff
 * converts a visible block into types 1 to 9 moving 4 pixels per update. setType fixes the frame
 * count and size that update, draw, drawMirrored, hitsRect and bounceOff all read. When a pickup
 * leaves the band from y = 13 to y = 153, update calls reset and the cycle repeats.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemSprite {
   public int posX;
   public int posY;
   public int type;
   public boolean visible;
   /**
    * Number of update calls a hidden block waits before trying to appear; only setDelay writes it,
    * so reset keeps it.
    */
   private int delay;
   private int frameCount;
   public int frame;
   /**
    * Counts up toward delay while a type 0 block is hidden; reset puts it back to 0.
    */
   private int timer;
   private int frameWidth;
   private int frameHeight;
   /**
    * Pixels added to posY on each update; 0 until bounceOff sets it.
    */
   private int bounceSpeed;

   /**
    * Higher levels wait fewer updates: levels 0 to 2 wait 214, 3 to 6 wait 171, 7 to 9 wait 142.
    * Any other level leaves delay as it was. Neither timer nor the frame size is touched.
    */
   public final void setDelay(int level) {
      this.visible = false;
      this.type = 0;
      switch(level) {
      case 0:
      case 1:
      case 2:
         this.delay = 214;
         return;
      case 3:
      case 4:
      case 5:
      case 6:
         this.delay = 171;
         return;
      case 7:
      case 8:
      case 9:
         this.delay = 142;
      default:
      }
   }

   /**
    * Returns to a hidden type 0 block with a 16 by 6 frame and no motion; delay is kept, so the
    * wait restarts from timer 0.
    */
   public final void reset() {
      this.frameCount = 6;
      this.frame = 0;
      this.timer = 0;
      this.visible = false;
      this.type = 0;
      this.frameWidth = 16;
      this.frameHeight = 6;
      this.bounceSpeed = 0;
   }

   /**
    * Types 3, 4, 6, 7 and 9 get frameCount 0, which pins frame at 0 in update. An unknown type
    * keeps the previous size and count but still resets frame.
    */
   public final void setType(int type) {
      this.type = type;
      switch(type) {
      case 0:
         this.frameCount = 6;
         this.frameWidth = 16;
         this.frameHeight = 6;
         break;
      case 1:
         this.frameCount = 4;
         this.frameHeight = 14;
         this.frameWidth = 14;
         break;
      case 2:
         this.frameCount = 3;
         this.frameHeight = 14;
         this.frameWidth = 14;
         break;
      case 3:
         this.frameCount = 0;
         this.frameWidth = 11;
         this.frameHeight = 11;
         break;
      case 4:
         this.frameCount = 0;
         this.frameWidth = 11;
         this.frameHeight = 11;
         break;
      case 5:
      case 8:
         this.frameCount = 2;
         this.frameWidth = 13;
         this.frameHeight = 8;
         break;
      case 6:
      case 7:
      case 9:
         this.frameCount = 0;
         this.frameWidth = 14;
         this.frameHeight = 14;
         break;
      default:
         break;
      }

      this.frame = 0;
   }

   public final void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
   }

   public final void update() {
      if (this.type == 0) {
         if (!this.visible) {
            // Once timer reaches delay it stays there, so a failed attempt is retried on every
            // later update.
            if (this.timer == this.delay) {
               // Picks column 0 to 7 on a 16 pixel grid starting at x = 12, on row 9 of 6 pixel
               // rows below y = 13. Column 3 gives x = 60, and y is always 67 for this size.
               this.posX = this.nextRandom(8) * this.frameWidth + 12;
               this.posY = 9 * this.frameHeight + 13;
               // The block is shown only when bumpers.isClear reports false for this rectangle.
               if (!Game.getInstance().bumpers.isClear(this.posX, this.posY, this.frameWidth, this.frameHeight)) {
                  this.visible = true;
               }
            } else {
               ++this.timer;
            }
         }
      } else if (this.posY < 13) {
         this.reset();
      } else if (this.posY + this.frameHeight > 153) {
         this.reset();
      }

      // Cycles frame from 0 to frameCount - 1. With frameCount 6 it runs 0..5 and then wraps to 0;
      // with frameCount 0 it stays 0.
      if (this.frame < this.frameCount - 1) {
         ++this.frame;
      } else {
         this.frame = 0;
      }

      this.posY += this.bounceSpeed;
   }

   /**
    * Tests the cannon's box against this item's frame box with overlaps, so boxes that share only
    * an edge do not count. Neither visible nor type is checked here.
    */
   public final boolean hitsRect(Cannon cannonA) {
      int leftA = cannonA.cannonX;
      int topA = cannonA.cannonY;
      int rightA = leftA + cannonA.width;
      int bottomA = topA + cannonA.height;
      int leftB = this.posX;
      int topB = this.posY;
      int rightB = leftB + this.frameWidth;
      int bottomB = topB + this.frameHeight;
      return this.overlaps(leftA, topA, rightA, bottomA, leftB, topB, rightB, bottomB);
   }

   /**
    * In MIDP, anchor 0 means top-left. Type 0 uses columns 7 to 9 of the blocks sheet, two frames
    * per column: frames 0..5 give source x 112, 112, 128, 128, 144, 144. Types 6, 7 and 9 are
    * columns 0, 1 and 2 of the item sheet. Types 5 and 8 are columns 0 and 1 of sizeItem, with
    * frame picking the row.
    */
   public final void draw(Graphics g) {
      if (this.visible) {
         switch(this.type) {
         case 0:
            g.drawRegion(GameImages.getInstance().blocks, (7 + this.frame / 2) * this.frameWidth, 0, this.frameWidth, this.frameHeight, 0, this.posX, this.posY, 0);
            return;
         case 1:
            g.drawRegion(GameImages.getInstance().multiball2, this.frame * this.frameWidth, 0, this.frameWidth, this.frameHeight, 0, this.posX, this.posY, 0);
            return;
         case 2:
            g.drawRegion(GameImages.getInstance().multiball3, this.frame * this.frameWidth, 0, this.frameWidth, this.frameHeight, 0, this.posX, this.posY, 0);
            return;
         case 3:
            g.drawImage(GameImages.getInstance().coinGold, this.posX, this.posY, 0);
            return;
         case 4:
            g.drawImage(GameImages.getInstance().coinSilver, this.posX, this.posY, 0);
            return;
         case 5:
            g.drawRegion(GameImages.getInstance().sizeItem, 0, this.frame * this.frameHeight, this.frameWidth, this.frameHeight, 0, this.posX, this.posY, 0);
            return;
         case 6:
            g.drawRegion(GameImages.getInstance().item, 0, 0, this.frameWidth, this.frameHeight, 0, this.posX, this.posY, 0);
            return;
         case 7:
            g.drawRegion(GameImages.getInstance().item, this.frameWidth, 0, this.frameWidth, this.frameHeight, 0, this.posX, this.posY, 0);
            return;
         case 8:
            g.drawRegion(GameImages.getInstance().sizeItem, this.frameWidth, this.frame * this.frameHeight, this.frameWidth, this.frameHeight, 0, this.posX, this.posY, 0);
            return;
         case 9:
            g.drawRegion(GameImages.getInstance().item, this.frameWidth * 2, 0, this.frameWidth, this.frameHeight, 0, this.posX, this.posY, 0);
            break;
         default:
            break;
         }
      }

   }

   public final void drawMirrored(Graphics g) {
      if (this.visible) {
         // Position reflected across the playfield
         int mirrorX = 164 - (this.posX - 12) - this.frameWidth;
         // The x range 12 to 164 and the y range 13 to 153 swap ends: a 16 by 6 block at (12, 67)
         // is drawn at (148, 93).
         int mirrorY = 13 + (153 - (this.posY + this.frameHeight));
         switch(this.type) {
         case 0:
            // 16 equals frameWidth here, since type 0 always has a 16 pixel frame.
            g.drawRegion(GameImages.getInstance().blocks, (7 + this.frame / 2) * 16, 0, this.frameWidth, this.frameHeight, 0, mirrorX, mirrorY, 0);
            return;
         case 1:
            g.drawRegion(GameImages.getInstance().multiball2, this.frame * this.frameWidth, 0, this.frameWidth, this.frameHeight, 0, mirrorX, mirrorY, 0);
            return;
         case 2:
            g.drawRegion(GameImages.getInstance().multiball3, this.frame * this.frameWidth, 0, this.frameWidth, this.frameHeight, 0, mirrorX, mirrorY, 0);
            return;
         case 3:
            g.drawImage(GameImages.getInstance().coinGold, mirrorX, mirrorY, 0);
            return;
         case 4:
            g.drawImage(GameImages.getInstance().coinSilver, mirrorX, mirrorY, 0);
            return;
         case 5:
            g.drawRegion(GameImages.getInstance().sizeItem, 0, this.frame * this.frameHeight, this.frameWidth, this.frameHeight, 0, mirrorX, mirrorY, 0);
            return;
         case 6:
            g.drawRegion(GameImages.getInstance().item, 0, 0, this.frameWidth, this.frameHeight, 0, mirrorX, mirrorY, 0);
            return;
         case 7:
            g.drawRegion(GameImages.getInstance().item, this.frameWidth, 0, this.frameWidth, this.frameHeight, 0, mirrorX, mirrorY, 0);
            return;
         case 8:
            g.drawRegion(GameImages.getInstance().sizeItem, this.frameWidth, this.frame * this.frameHeight, this.frameWidth, this.frameHeight, 0, mirrorX, mirrorY, 0);
            return;
         case 9:
            g.drawRegion(GameImages.getInstance().item, this.frameWidth * 2, 0, this.frameWidth, this.frameHeight, 0, mirrorX, mirrorY, 0);
            break;
         default:
            break;
         }
      }

   }

   /**
    * Only a visible type 0 block reacts. The ball's box is its position plus offset, sized by its
    * bounds; the block's far edges are its last pixel. Returns true after turning the block into a
    * pickup when a side was hit.
    */
   public final boolean bounceOff(Sprite2 ballSprite) {
      if (this.type == 0 && this.visible) {
         int ballLeft = ballSprite.posX + ballSprite.offsetX;
         int ballTop = ballSprite.posY + ballSprite.offsetY;
         int ballRight = ballLeft + ballSprite.boundsWidth;
         int ballBottom = ballTop + ballSprite.boundsHeight;
         int itemLeft = this.posX;
         int itemTop = this.posY;
         int itemRight = itemLeft + this.frameWidth - 1;
         int itemBottom = itemTop + this.frameHeight - 1;
         boolean hitLeft = false;
         boolean hitRight = false;
         boolean hitTop = false;
         boolean hitBottom = false;
         if (this.overlaps(ballLeft, ballTop, ballRight, ballBottom, itemLeft, itemTop, itemRight, itemBottom)) {
            // A side counts as hit only if the ball also overlaps the neighbouring cell it came
            // from, trimmed by 1 pixel at each end, meaning it straddles that edge. A ball
            // overlapping the block without straddling any edge sets no flag, and nothing changes.
            if (ballSprite.headingRight) {
               if (this.overlaps(ballLeft, ballTop, ballRight, ballBottom, itemLeft - this.frameWidth, itemTop + 1, itemRight - this.frameWidth, itemBottom - 1)) {
                  hitLeft = true;
               }
            } else if (this.overlaps(ballLeft, ballTop, ballRight, ballBottom, itemLeft + this.frameWidth, itemTop + 1, itemRight + this.frameWidth, itemBottom - 1)) {
               hitRight = true;
            }

            if (ballSprite.headingDown) {
               if (this.overlaps(ballLeft, ballTop, ballRight, ballBottom, itemLeft + 1, itemTop - this.frameHeight, itemRight - 1, itemBottom - this.frameHeight)) {
                  hitTop = true;
               }
            } else if (this.overlaps(ballLeft, ballTop, ballRight, ballBottom, itemLeft + 1, itemTop + this.frameHeight, itemRight - 1, itemBottom + this.frameHeight)) {
               hitBottom = true;
            }
         }

         // A level 5 ball passes through: the block still becomes a pickup, but the ball's heading
         // and position are left alone. Otherwise each hit side flips one heading and pushes the
         // ball 1 pixel out.
         if (ballSprite.level != 5) {
            if (hitLeft) {
               ballSprite.headingRight = false;
               ballSprite.setPosition(ballSprite.posX - 1, ballSprite.posY);
            }

            if (hitRight) {
               ballSprite.headingRight = true;
               ballSprite.setPosition(ballSprite.posX + 1, ballSprite.posY);
            }

            if (hitTop) {
               ballSprite.headingDown = false;
               ballSprite.setPosition(ballSprite.posX, ballSprite.posY - 1);
            }

            if (hitBottom) {
               ballSprite.headingDown = true;
               ballSprite.setPosition(ballSprite.posX, ballSprite.posY + 1);
            }
         }

         if (hitLeft | hitRight | hitTop | hitBottom) {
            // nextRandom(9) yields 0 to 8, so the new type is 1 to 9 and never 0.
            this.type = this.nextRandom(9);
            ++this.type;
            this.setType(this.type);
            // Sends the item toward the cannon that last hit the ball: down when lastHitByLeft, up
            // otherwise.
            if (ballSprite.lastHitByLeft) {
               this.bounceSpeed = 4;
            } else {
               this.bounceSpeed = -4;
            }

            return true;
         }
      }

      return false;
   }

   /**
    * Uses strict comparisons, so boxes that only touch, such as ax2 equal to bx1, do not overlap.
    */
   private boolean overlaps(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
      return ax2 > bx1 && ay2 > by1 && ax1 < bx2 && ay1 < by2;
   }

   /**
    * Draws from the game's shared random source and returns a value from 0 to bound - 1. It
    * rejects negative raw values, and any raw value whose group of bound values would run past the
    * int range, which keeps each result equally likely.
    */
   public final int nextRandom(int bound) {
      if (bound <= 0) {
         throw new IllegalArgumentException("n must be positive");
      } else {
         int raw;
         int value;
         do {
            value = (raw = Game.getInstance().random.nextInt()) % bound;
         } while (raw < 0 || raw - value + (bound - 1) < 0);

         return value;
      }
   }
}
