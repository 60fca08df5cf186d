/*
 * Models one player's cannon as a paddle that slides between x 12 and 164, grips and fires a ball
 * sprite, and bounces it off with a shape and direction set by where the ball meets its width.
 * update runs once per frame. Under computer control it follows the target ball and fires at
 * random; otherwise it slides a held ball toward the centre and lets it go after a fixed time. It
 * then runs the blink pattern and clamps x. The held ball, shotPending and reloading are shared by
 * grabBall, release, tickState, update and paint, and each one-pixel move asks the game's bumpers
 * whether it is blocked.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Cannon {
    /**
     * Top-left corner in screen pixels; update clamps cannonX so the body stays between x 12 and
     * 164.
     */
    public int cannonX;
    public int cannonY;
    public int width;
    public int height;
    public int level;
    private int moveSpeed;
    /**
     * Lowest allowed bottom edge for the unmirrored cannon in moveDown, so its cannonY can reach
     * at most 67 minus height, 56 with height 11.
     */
    private int maxY = 67;
    /**
     * Highest allowed cannonY for the mirrored cannon in moveUp; moveDown holds its bottom edge at
     * 153.
     */
    private int minY = 99;
    /**
     * Ball currently gripped; while non-null, moveUp and moveDown do nothing and update carries or
     * deflects it.
     */
    private Sprite2 held;
    /**
     * Ball the computer-controlled cannon follows; update reads it only while it is not
     * headingDown.
     */
    public Sprite2 target;
    /**
     * Set by setup; selects the bottom placement (cannonY 153 minus height, ball above the body)
     * and the matching image strip and vertical bounds.
     */
    private boolean mirrored;
    private boolean computerControlled;
    public boolean visible;
    public static int accuracyColumn = 0;
    public static int strengthColumn = 1;
    /**
     * Rows are skill levels chosen by startComputerControl. Column 0 is compared with
     * nextRandom(25), so row 0 fires when the draw is 0 or 1 (2 chances in 25 per frame) and row 9
     * on 9 in 25. Column 1 is the base moveSpeed.
     */
    public static int[][] powerTable = {{1, 5, 1}, {2, 5, 1}, {2, 6, 2}, {3, 7, 2}, {3, 8, 3}, {4, 8, 3}, {5, 9, 4}, {6, 9, 4}, {7, 10, 5}, {8, 11, 6}};
    public boolean animating;
    private int animTick;
    private int powerIndex;
    /**
     * Frames since grabBall under player control; update releases when it reaches 71, on the 72nd
     * update after the grab.
     */
    private int holdFrames;
    /**
     * Shot cycle: release sets shotPending unless reloading, and tickState turns a pending shot
     * into a few calls of reloading.
     */
    public boolean reloading;
    public boolean shotPending;
    private int stateTimer;

    /**
     * Starts at level 1 with a 32 by 11 body and speed 4. setLevel is not called, so width stays
     * 32 until a level change sets it. resetState then places the body.
     */
    public final void setup(int index, boolean flip) {
        mirrored = flip;
        computerControlled = false;
        level = 1;
        width = 32;
        height = 11;
        visible = true;
        animating = false;
        moveSpeed = 4;
        resetState();
    }

    public final void resetState() {
        held = null;
        target = null;
        // Centres the body on x 88, the middle of 12..164: width 32 gives cannonX 72, spanning
        // 72..104.
        cannonX = 88 - width / 2;
        if (mirrored) {
            cannonY = 153 - height;
        } else {
            cannonY = 13;
        }
        reloading = false;
        shotPending = false;
    }

    /**
     * update drives visible from animTick until stopAnimation.
     */
    public final void startAnimation() {
        animating = true;
        animTick = 0;
    }

    public final void stopAnimation() {
        animating = false;
    }

    public final void increaseLevel() {
        // Level stays within 0..2; setLevel runs even at a bound, so width is reapplied.
        if (level < 2) {
            level += 1;
        }
        setLevel(level);
    }

    public final void decreaseLevel() {
        if (level > 0) {
            level -= 1;
        }
        setLevel(level);
    }

    /**
     * Only width follows the level (16, 30, 40); height stays 11 and paint uses level to pick the
     * strip. A value outside 0..2 is stored but leaves width unchanged. x is not moved here, so
     * the clamp in the next update keeps a wider body inside the walls.
     */
    public final void setLevel(int lvl) {
        level = lvl;
        switch (lvl) {
            case 0:
                width = 16;
                if (mirrored) {

                } else {

                }
                break;
            case 1:
                width = 30;
                if (mirrored) {

                } else {

                }
                break;
            case 2:
                width = 40;
                break;
        }
    }

    public final void boostSpeed() {
        // Each call adds 3, up to 15: from 4 it goes 7, 10, 13, 15.
        moveSpeed += 3;
        if (moveSpeed > 15) {
            moveSpeed = 15;
        }
    }

    /**
     * Switches update to computer play. powerRow must index powerTable (0..9). Speed is the table
     * value plus speedBonus with no cap, e.g. row 3 with bonus 2 gives 9.
     */
    public final void startComputerControl(int speedBonus, int powerRow) {
        computerControlled = true;
        powerIndex = powerRow;
        moveSpeed = powerTable[powerRow][strengthColumn];
        moveSpeed += speedBonus;
    }

    /**
     * Steps run in a fixed order each frame: control, then blink, then the x clamp, so the clamp
     * sees the final move.
     */
    public final void update() {
        if (computerControlled) {
            // The computer never keeps a ball: on the same frame it is deflected and sent back
            // downward, with lastHitByLeft false.
            if (held != null) {
                deflect(held);
                held.lastHitByLeft = false;
                held.dead = false;
                held.headingDown = true;
                held = null;
            } else {
                // Tracks the target only while it is heading up. The dead band runs from a
                // quarter to three quarters of the width; with width 32 the cannon moves only if
                // the ball centre is outside cannonX+8..cannonX+24.
                if (target != null && !target.headingDown) {
                    int ballCen = target.posX + target.width / 2;
                    int cannonCen = cannonX + width / 4;
                    if (ballCen < cannonCen) {
                        moveLeft();
                    } else if (ballCen > cannonCen + width / 2) {
                        moveRight();
                    }
                }
                // Without a pending shot, tickState first advances the reload timer. A random draw
                // may then call release, which sets shotPending only once reloading has ended. The
                // next frame's tickState takes that shot and starts reloading.
                if (!shotPending) {
                    tickState();
                    if (nextRandom(25) <= powerTable[powerIndex][accuracyColumn]) {
                        release();
                    }
                } else {
                    tickState();
                }
            }
        } else {
            // The held ball slides 3 pixels per frame toward the cannon centre, first snapping its
            // centre onto the near edge if it lies beyond it. The 4-pixel band where it stays
            // still lies right of centre when mirrored and left of it otherwise, matching the
            // 2-pixel offset in grabBall. Example: width 32 at x 72, centre 88; a mirrored ball
            // centred at 70 snaps to 72, then moves to 75.
            if (held != null) {
                if (mirrored) {
                    int ballCen = held.posX + held.width / 2;
                    int cannonCen = cannonX + width / 2;
                    int cannonL = cannonX;
                    int cannonR = cannonX + width;
                    if (ballCen < cannonCen) {
                        if (ballCen < cannonL) {
                            held.setPosition(cannonL - held.width / 2, held.posY);
                        }
                        held.setPosition(held.posX + 3, held.posY);
                    } else if (ballCen > cannonCen + 4) {
                        if (ballCen > cannonR) {
                            held.setPosition(cannonR - held.width / 2, held.posY);
                        }
                        held.setPosition(held.posX - 3, held.posY);
                    }
                } else {
                    int ballCen = held.posX + held.width / 2;
                    int cannonCen = cannonX + width / 2;
                    int cannonL = cannonX;
                    int cannonR = cannonX + width;
                    if (ballCen < cannonCen - 4) {
                        if (ballCen < cannonL) {
                            held.setPosition(cannonL - held.width / 2, held.posY);
                        }
                        held.setPosition(held.posX + 3, held.posY);
                    } else if (ballCen > cannonCen) {
                        if (ballCen > cannonR) {
                            held.setPosition(cannonR - held.width / 2, held.posY);
                        }
                        held.setPosition(held.posX - 3, held.posY);
                    }
                }
                // The automatic release goes through release, which deflects the ball upward.
                if (holdFrames == 71) {
                    release();
                } else {
                    holdFrames++;
                }
            }
        }
        // Ticks: visible 0..2, hidden 3..4, visible 5..6, hidden 7..8, visible 9..10, hidden
        // 11..40, visible 41..42, hidden 43..44, visible 45..46, hidden 47..48, visible 49..78. At
        // 79 the counter resets and becomes 1 after the increment, so the cycle repeats until
        // stopAnimation.
        if (animating) {
            if (animTick <= 2) {
                visible = true;
            } else if (animTick <= 4) {
                visible = false;
            } else if (animTick <= 6) {
                visible = true;
            } else if (animTick <= 8) {
                visible = false;
            } else if (animTick <= 10) {
                visible = true;
            } else if (animTick <= 40) {
                visible = false;
            } else if (animTick <= 42) {
                visible = true;
            } else if (animTick <= 44) {
                visible = false;
            } else if (animTick <= 46) {
                visible = true;
            } else if (animTick <= 48) {
                visible = false;
            } else if (animTick <= 78) {
                visible = true;
            } else {
                animTick = 0;
            }
            animTick++;
        } else {
            visible = true;
        }
        // Final clamp to x 12..164. moveRight tests >= 164, so stepping stops one pixel earlier,
        // with the right edge at 163.
        if (cannonX < 12) {
            cannonX = 12;
        } else if (cannonX + width > 164) {
            cannonX = 164 - width;
        }
    }

    /**
     * Returns a value in 0..n-1 using rejection to remove modulo bias; a negative nextInt is
     * rejected too, as its % result could be negative. Throws if n is zero or less.
     */
    public final int nextRandom(int n) {
        if (n <= 0) {
            throw new IllegalArgumentException("n must be positive");
        }
        int bits, vl;
        do {
            vl = (bits = Game.getInstance().random.nextInt()) % n;
        } while (bits < 0 || bits - vl + (n - 1) < 0);
        return vl;
    }

    public final void moveLeft() {
        // Steps one pixel at a time so the cannon stops flush against a bumper or wall; the
        // blocked step is undone and the loop ends.
        for (int i = 0; i < moveSpeed; i++) {
            cannonX--;
            if (Game.getInstance().bumpers.isBlocked(this) || cannonX < 12) {
                cannonX++;
                break;
            }
        }
    }

    public final void moveRight() {
        for (int i = 0; i < moveSpeed; i++) {
            cannonX++;
            if (Game.getInstance().bumpers.isBlocked(this) || cannonX + width >= 164) {
                cannonX--;
                break;
            }
        }
    }

    public final void moveUp() {
        // Vertical moves are ignored while a ball is held, so the ball keeps its placement against
        // the body.
        if (held == null) {
            for (int i = 0; i < moveSpeed; i++) {
                cannonY--;
                if (mirrored) {
                    if (Game.getInstance().bumpers.isBlocked(this)) {
                        cannonY++;
                        break;
                    } else if (cannonY < minY) {
                        cannonY = minY;
                        break;
                    }
                } else {
                    if (Game.getInstance().bumpers.isBlocked(this)) {
                        cannonY++;
                        break;
                    } else if (cannonY < 13) {
                        cannonY = 13;
                        break;
                    }
                }
            }
        }
    }

    public final void moveDown() {
        if (held == null) {
            for (int i = 0; i < moveSpeed; i++) {
                cannonY++;
                // Mirrored cannons stop with the bottom edge at 153, others with it at maxY 67.
                if (mirrored) {
                    if (Game.getInstance().bumpers.isBlocked(this)) {
                        cannonY--;
                        break;
                    } else if (cannonY + height > 153) {
                        cannonY = 153 - height;
                        break;
                    }
                } else {
                    if (Game.getInstance().bumpers.isBlocked(this)) {
                        cannonY--;
                        break;
                    } else if (cannonY + height > maxY) {
                        cannonY = maxY - height;
                        break;
                    }
                }
            }
        }
    }

    public final boolean isHolding() {
        if (held != null) {
            return true;
        }
        return false;
    }

    /**
     * Places the ball against the side facing the field (above when mirrored, below otherwise), 2
     * pixels off centre. Example: cannonX 72, width 32, ball width 8, mirrored: ballX = 72 + 16 -
     * 4 + 2 = 86. dead stays true until release or the computer's deflection clears it, and
     * holdFrames restarts.
     */
    public final void grabBall(Sprite2 ball) {
        held = ball;
        int ballX;
        int ballY;
        if (mirrored) {
            ballX = cannonX + width / 2 - held.width / 2 + 2;
            ballY = cannonY - held.height;
        } else {
            ballX = cannonX + width / 2 - held.width / 2 - 2;
            ballY = cannonY + height;
        }
        held.dead = true;
        held.setPosition(ballX, ballY);
        holdFrames = 0;
    }

    /**
     * With a ball held, sets the bounce flags, lastHitByLeft and not headingDown. Else it
     * starts a shot animation unless the cannon is still reloading.
     */
    public final void release() {
        if (held != null) {
            deflect(held);
            held.lastHitByLeft = true;
            held.dead = false;
            held.headingDown = false;
            held = null;
        } else {
            // While reloading, a call here is dropped rather than queued.
            if (!reloading) {
                shotPending = true;
            }
        }
    }

    /**
     * A call that finds a pending shot clears it, sets reloading and zeroes the timer. The next
     * two calls count to 2, and the third clears reloading.
     */
    public final void tickState() {
        if (shotPending) {
            shotPending = false;
            reloading = true;
            stateTimer = 0;
        } else {
            if (stateTimer > 1) {
                reloading = false;
            } else {
                stateTimer++;
            }
        }
    }

    /**
     * Splits the width into 10 zones; shape 3..8 rises toward the centre and headingRight follows
     * the side that was hit. Because zoneW is rounded down, for width 16 or 32 a hit in the last
     * few pixels before the right edge matches no branch and leaves the ball unchanged. For width
     * 32, zoneW is 3, so x+30 and x+31 match nothing.
     */
    public final void deflect(Sprite2 ball) {
        int zoneW = width / 10;
        int ballCen = ball.posX + ball.width / 2;
        // Hits left of the body still deflect, with the shallowest shape. For width 30 or 40,
        // zoneW is 3 or 4 and the ten zones cover the body exactly.
        if (ballCen < cannonX) {
            ball.setShape(3);
            ball.headingRight = false;
        } else if (ballCen >= cannonX && ballCen < cannonX + zoneW) {
            ball.setShape(4);
            ball.headingRight = false;
        } else if (ballCen >= cannonX + zoneW && ballCen < cannonX + zoneW * 2) {
            ball.setShape(5);
            ball.headingRight = false;
        } else if (ballCen >= cannonX + zoneW * 2 && ballCen < cannonX + zoneW * 3) {
            ball.setShape(6);
            ball.headingRight = false;
        } else if (ballCen >= cannonX + zoneW * 3 && ballCen < cannonX + zoneW * 4) {
            ball.setShape(7);
            ball.headingRight = false;
        } else if (ballCen >= cannonX + zoneW * 4 && ballCen < cannonX + zoneW * 5) {
            ball.setShape(8);
            ball.headingRight = false;
        } else if (ballCen >= cannonX + zoneW * 5 && ballCen < cannonX + zoneW * 6) {
            ball.setShape(8);
            ball.headingRight = true;
        } else if (ballCen >= cannonX + zoneW * 6 && ballCen < cannonX + zoneW * 7) {
            ball.setShape(7);
            ball.headingRight = true;
        } else if (ballCen >= cannonX + zoneW * 7 && ballCen < cannonX + zoneW * 8) {
            ball.setShape(6);
            ball.headingRight = true;
        } else if (ballCen >= cannonX + zoneW * 8 && ballCen < cannonX + zoneW * 9) {
            ball.setShape(5);
            ball.headingRight = true;
        } else if (ballCen >= cannonX + zoneW * 9 && ballCen < cannonX + zoneW * 10) {
            ball.setShape(4);
            ball.headingRight = true;
        } else if (ballCen >= cannonX + width) {
            ball.setShape(3);
            ball.headingRight = true;
        }
    }

    /**
     * No bounds are checked here; the next update clamps x only.
     */
    public final void setPosition(int x, int y) {
        cannonX = x;
        cannonY = y;
    }

    /**
     * Each level has its own strip row. Mirrored cannons use cannonBarrelB rows 66, 0 and 33 for
     * levels 0..2, and a pending shot moves one body height down. Unmirrored ones use
     * cannonBarrelA rows 11, 77 and 44 and move one height up, so level 0 with a pending shot
     * reads row 0.
     */
    public final void paint(Graphics g) {
        int srcY;
        if (mirrored) {
            srcY = 0;
            switch (level) {
                case 0:
                    srcY = 66;
                    break;
                case 1:
                    srcY = 0;
                    break;
                case 2:
                    srcY = 33;
                    break;
            }
            if (shotPending) {
                srcY += height;
            }
            if (visible) {
                g.drawRegion(GameImages.getInstance().cannonBarrelB, 0, srcY, width, height, 0, cannonX, cannonY, 0);
            }
        } else {
            srcY = 0;
            switch (level) {
                case 0:
                    srcY = 11;
                    break;
                case 1:
                    srcY = 77;
                    break;
                case 2:
                    srcY = 44;
                    break;
            }
            if (shotPending) {
                srcY -= height;
            }
            if (visible) {
                g.drawRegion(GameImages.getInstance().cannonBarrelA, 0, srcY, width, height, 0, cannonX, cannonY, 0);
            }
        }
    }

    // Draws the cannon point-reflected into the opposite half of the field.
    public final void paintMirrored(Graphics g) {
        // Uses the opposite side's image and row offsets. Example: cannonX 12, width 32 gives
        // mirrorX 164 - 0 - 32 = 132, against the right wall; cannonY 13, height 11 gives mirrorY
        // 13 + 153 - 24 = 142, on the bottom line.
        int srcY;
        if (mirrored) {
            srcY = 0;
            switch (level) {
                case 0:
                    srcY = 11;
                    break;
                case 1:
                    srcY = 77;
                    break;
                case 2:
                    srcY = 44;
                    break;
            }
            if (shotPending) {
                srcY -= height;
            }
            if (visible) {
                int mirrorX = 164 - (cannonX - 12) - width;
                int mirrorY = 13 + (153 - (cannonY + height));
                g.drawRegion(GameImages.getInstance().cannonBarrelA, 0, srcY, width, height, 0, mirrorX, mirrorY, 0);
            }
        } else {
            srcY = 0;
            switch (level) {
                case 0:
                    srcY = 66;
                    break;
                case 1:
                    srcY = 0;
                    break;
                case 2:
                    srcY = 33;
                    break;
            }
            if (shotPending) {
                srcY += height;
            }
            if (visible) {
                int mirrorX = 164 - (cannonX - 12) - width;
                int mirrorY = 13 + (153 - (cannonY + height));
                g.drawRegion(GameImages.getInstance().cannonBarrelB, 0, srcY, width, height, 0, mirrorX, mirrorY, 0);
            }
        }
    }

}
