/*
 * Moves, bounces and draws a ball sprite. step walks it one pixel per axis along the dirX:dirY
 * slope. clampToBounds bounces it off the side walls at x 12 and 164. collide bounces it off a
 * Sprite obstacle and picks a new slope, and checkHit tests the cannons held by the Game
 * singleton. level, from 0 to 5, chooses the animation column and rises together with speed in
 * accelerate. drawFront draws the field rotated half a turn, and drawBack draws it at raw
 * coordinates.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A ball on a 152x140 play field. headingRight and headingDown set the sign of the x and y steps,
 * and dirX:dirY gives the slope that step() walks.
 */
public final class Sprite2
{
  public int posX;
  public int posY;
  public int width   = 8;
  public int height  = 8;
  public int dirX;
  public int dirY;
  public int speed;
  public boolean headingDown;
  public boolean headingRight;
  public boolean lastHitByLeft;


  /**
   * Steps left in the current slope cycle; step refills them from dirX/dirY once both reach zero.
   */
  private int    stepsX;
  private int    stepsY;


  public int    offsetX = 0;
  public int    offsetY = 0;

  /**
   * Hit box size, placed at posX/posY plus offsetX/offsetY.
   */
  public int boundsWidth   = 8;
  public int boundsHeight  = 8;


  public boolean visible = false;
  public boolean dead;
  public int level;

  public boolean flipped;
  public int frame;

  /**
   * A speed of 0 means the default of 8 plus speedBonus. slopeX and slopeY set dirX/dirY and seed
   * both step counters.
   */
  public final void setup(int speedBonus, int type, int speed, int startX, int startY, int slopeX, int slopeY, int startLvl)
  {
	this.flipped = false;
	this.visible = true;
	this.dead    = false;

	if (speed != 0) {
      this.speed = speed;
    } else {
      this.speed = 8;
      this.speed += speedBonus;
    }

	// headingRight and headingDown are not touched, so a reused ball keeps its previous direction.
	this.posX = startX;
	this.posY = startY;

	this.stepsX = slopeX;
	this.dirX = slopeX;
	this.stepsY = slopeY;
	this.dirY = slopeY;

	this.level     = startLvl;
  }

  public final void reset() {
	this.visible = false;
	this.dead    = true;
	// Step counters, slope and heading keep their values until the next setup.
	this.speed   = 0;
	this.posX    = 0;
	this.posY    = 0;
  }

  public final void setFrame(boolean flappingRight, int frame)
  {
	this.flipped = flappingRight;
	this.frame   = frame;
  }

  public final void drawFront(Graphics g) {
	if (this.visible) {

		// mirrored screen position of the sprite
		int x = 164 - (posX - 12) - this.width;
		// With posX 12, posY 0 and an 8x8 ball this gives x 156 and y 158, the opposite corner.
		int y = 13 + (153 - (posY + this.height));
			int src = (this.width * 2);
			// For levels 0–5 the column is level times two frame widths; flipped adds one width.
			// Example: level 3, width 8, flipped gives source x 56.
			switch (level) {
				case 5: src *= 5; break;
				case 4: src *= 4; break;
				case 3: src *= 3; break;
				case 2: src *= 2; break;
				case 1: src *= 1; break;
				case 0: src *= 0; break;
			}
			if (flipped) src += this.width;
			g.drawRegion(GameImages.getInstance().ball, src, 0, this.width, this.height, 0, x, y, 0);
	}
  }

  public final void drawBack(Graphics g) {
	if (this.visible) {
			int src = (this.width * 2);
			switch (level) {
				case 5: src *= 5; break;
				case 4: src *= 4; break;
				case 3: src *= 3; break;
				case 2: src *= 2; break;
				case 1: src *= 1; break;
				case 0: src *= 0; break;
			}
			if (flipped) src += this.width;
			g.drawRegion(GameImages.getInstance().ball, src, 0, this.width, this.height, 0, posX, posY, 0);
	}
  }

  /**
   * An obstacle whose mode is 0 takes the ball through attach and no bounce is applied. Otherwise
   * the obstacle's box is shifted one hitWidth back against the ball's x heading, and shrunk by 1
   * px at the top and bottom. If the ball still overlaps it, the hit was on a side, so x reverses
   * and the ball moves 1 px away. The y axis is tested the same way. The new shape adds 3, which
   * lines up with setShape's cases 3–8 when randomInt(6) yields 0–5.
   */
  public final boolean collide(Sprite other)
  {
    int ax1 = other.x + other.offsetX;
    int ay1 = other.y + other.offsetY;
    int ax2 = ax1 + other.hitWidth;
    int ay2 = ay1 + other.hitHeight;
    int bx1 = this.posX + this.offsetX;
    int by1 = this.posY + this.offsetY;
    int bx2 = bx1 + this.boundsWidth;
    int by2 = by1 + this.boundsHeight;
    if (overlaps(ax1, ay1, ax2, ay2, bx1, by1, bx2, by2)) {
      if (other.mode == 0) {
        other.attach(this);
        return true;
        
      }
      int turnDown = 0;
      int turnUp = 0;
      int turnRight = 0;
      int turnLeft = 0;

      if (this.headingRight) {
        if (overlaps(ax1 - other.hitWidth, ay1 + 1, ax2 - other.hitWidth, ay2 - 1, bx1, by1, bx2, by2)) {
          turnLeft = 1;
        }
      } else if (overlaps(ax1 + other.hitWidth, ay1 + 1, ax2 + other.hitWidth, ay2 - 1, bx1, by1, bx2, by2)) {
        turnRight = 1;
      }

      if (this.headingDown) {
        if (overlaps(ax1 + 1, ay1 - other.hitHeight, ax2 - 1, ay2 - other.hitHeight, bx1, by1, bx2, by2)) {
          turnUp = 1;
        }
      } else if (overlaps(ax1 + 1, ay1 + other.hitHeight, ax2 - 1, ay2 + other.hitHeight, bx1, by1, bx2, by2)) {
        turnDown = 1;
      }

      if (turnLeft != 0) {
        this.headingRight = false;
        this.posX -= 1;
      }
      if (turnRight != 0) {
        this.headingRight = true;
        this.posX += 1;
      }
      if (turnUp != 0) {
        this.headingDown = false;
        this.posY -= 1;
      }
      if (turnDown != 0) {
        this.headingDown = true;
        this.posY += 1;
      }

      setShape(other.randomInt(6) + 3);
      return true;
    }

    return false;
  }

  public final void accelerate()
  {
	// level stops at 5, so starting from level 0 and speed 8 the ball reaches at most speed 18.
	if (level < (0x5)) {
		level += 1;
		speed += 2;
	}
  }

  /**
   * The y direction picks which body to test: a ball with headingDown set can only hit leftCannon,
   * otherwise only rightCannon. A hit reverses headingDown.
   */
  public final boolean checkHit() {
	if (this.headingDown) {
		int x1 = Game.getInstance().leftCannon.cannonX;
		int y1 = Game.getInstance().leftCannon.cannonY;
		int x2 = x1 + Game.getInstance().leftCannon.width;
		int y2 = y1 + Game.getInstance().leftCannon.height;

		int ox1 = this.posX + this.offsetX;
		int oy1 = this.posY + this.offsetY;
		int ox2 = ox1 + this.boundsWidth;
		int oy2 = oy1 + this.boundsHeight;
		if ((overlaps(x1, y1, x2, y2, ox1, oy1, ox2, oy2))) {
				// A cannon with a shot pending speeds the ball up before deflect runs; the heading
				// is then forced away from that cannon.
				if (Game.getInstance().leftCannon.shotPending) this.accelerate();
				Game.getInstance().leftCannon.deflect(this);
				this.headingDown = false;
				this.lastHitByLeft = true;
				return true;
		}
	}
	else
	{


		int x1 = Game.getInstance().rightCannon.cannonX;
		int y1 = Game.getInstance().rightCannon.cannonY;
		int x2 = x1 + Game.getInstance().rightCannon.width;
		int y2 = y1 + Game.getInstance().rightCannon.height;

		int ox1 = this.posX + this.offsetX;
		int oy1 = this.posY + this.offsetY;
		int ox2 = ox1 + this.boundsWidth;
		int oy2 = oy1 + this.boundsHeight;
		if ((overlaps(x1, y1, x2, y2, ox1, oy1, ox2, oy2))) {
				if (Game.getInstance().rightCannon.shotPending) this.accelerate();
				Game.getInstance().rightCannon.deflect(this);
				this.headingDown = true;
				this.lastHitByLeft = false;
				return true;
		}
	}
	return false;
  }

  /**
   * Only the x walls are handled here; a ball 8 wide at posX 160 is moved back to 156 and turned
   * left.
   */
  public final boolean clampToBounds() {
	if (this.posX < 12) {
		this.posX = 12;
		this.headingRight = true;
		return true;
	} else if ((this.posX + this.width) > 164) {
		this.posX = 164 - width;
		this.headingRight = false;
		return true;
	}
	return false;
  }

  private boolean overlaps(int aX1, int aY1, int aX2, int aY2, int bX1, int bY1, int bX2, int bY2) {
    // Strict comparisons, so boxes that only touch at an edge (one ending at 8, the next starting
    // at 8) do not overlap.
    if ((bX1 < aX2) && (bY1 < aY2) && (bX2 > aX1) && (bY2 > aY1)) {
    	return true;
    }
    return false;
  }

  /**
   * Works like a line walk. When both counters are equal the ball moves diagonally and the method
   * returns 2; otherwise it moves one pixel on the axis with more steps left and returns 1.
   * Example with slope 2:1: the counters go (2,1), x only, to (1,1); then a diagonal step to
   * (0,0). A cycle therefore moves x by 2 and y by 1 and returns 3 in total.
   */
  public final int step()
  {
    if ((this.stepsX == 0) && (this.stepsY == 0)) {
      this.stepsX = this.dirX;
      this.stepsY = this.dirY;
    }

    int stepX = this.headingRight ? 1 : -1;
    int stepY = this.headingDown ? 1 : -1;

    int steps = 0;

    if (this.stepsX == this.stepsY) {
      this.posX += stepX;
      this.posY += stepY;
      this.stepsX -= 1;
      this.stepsY -= 1;
      steps = 2;
    } else if (this.stepsX > this.stepsY) {
      this.posX += stepX;
      this.stepsX -= 1;
      steps = 1;
    } else {
      this.posY += stepY;
      this.stepsY -= 1;
      steps = 1;
    }

    return steps;
  }

  public final void setShape(int shape)
  {
    // Slopes run from a shallow 2:1 (shape 3) to a steep 1:8 (shape 8); any other value keeps the
    // current slope. The step counters are not reset, so the new slope starts after the current
    // cycle ends.
    switch (shape) {
      case 3:
        this.dirX = 2;
        this.dirY = 1;
        break;
      case 4:
        this.dirX = 5;
        this.dirY = 4;
        break;
      case 5:
        this.dirX = 4;
        this.dirY = 5;
        break;
      case 6:
        this.dirX = 1;
        this.dirY = 2;
        break;
      case 7:
        this.dirX = 2;
        this.dirY = 7;
        break;
      case 8:
        this.dirX = 1;
        this.dirY = 8;
    }
  }

  public final void setPosition(int x, int y)
  {
    this.posX = x;
    this.posY = y;
  }
}
