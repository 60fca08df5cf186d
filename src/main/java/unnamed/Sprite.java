/*
 * Updates, draws and collision-tests one sprite whose size, hit box and motion depend on its mode.
 * In mode 0 it can hold one Sprite2 rider handed over by attach. update drags the rider toward a
 * fixed point for a random number of ticks, then relaunches it with a random heading and shape,
 * and lets it go once it no longer overlaps the hit box. Mode 1 only animates and bounces
 * sideways. setMode must run before update or draw, since it sets the frame size that both rely
 * on.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite with two behaviours chosen by setMode: mode 0 is a 48x48, 8-frame sprite that can
 * capture a ball, mode 1 is a 24x24, 5-frame sprite bouncing horizontally between x 12 and 164.
 */
public final class Sprite {

    public int mode;
    public int offsetX;
    public int offsetY;
    public int hitWidth;
    public int hitHeight;
    public int velocityX;
    public int frame;
    /**
     * Number of ticks the rider is held, 10 to 19 as chosen by attach; riderTimer counts up to it.
     */
    private int riderDuration;
    private Sprite2 rider;
    private int riderTimer;
    /**
     * Counts rider releases in mode 0. On the third release the rider is accelerated and the count
     * resets to 0.
     */
    private int hitStage;
    public int x;
    public int y;
    private int frameWidth;
    private int frameHeight;


    public final void setMode(int m) {
        mode = m;
        frame = 0;
        rider = null;
        hitStage = 0;
        switch (m) {
            case 0:
                frameHeight = 48;
                frameWidth = 48;
                offsetX = 11;
                offsetY = 11;
                hitWidth = 24;
                hitHeight = 24;
                // Centres the frame on (88, 83), so mode 0 starts at (64, 59) and mode 1 at (76,
                // 71).
                x = 88 - (frameWidth >> 1);
                y = 83 - (frameHeight >> 1);
            // Case 0 falls through to this return, so mode 0 never touches velocityX.
            default:
                return;
            case 1:
                frameWidth = 24;
                frameHeight = 24;
                offsetX = 1;
                offsetY = 1;
                hitWidth = 22;
                hitHeight = 22;
                x = 88 - (frameWidth >> 1);
                y = 83 - (frameHeight >> 1);
                // Mode 1 starts moving left at 4 pixels per update.
                velocityX = -4;
        }
    }

    public final void update() {
        if (mode == 0) {
            frame++;
            if (frame == 8) {
                frame = 0;
            }
            if (rider != null) {
                int aux;
                // On the tick where the timer equals the duration, the rider gets random
                // horizontal and vertical headings and a shape from 3 to 8, and is marked alive
                // again.
                if (riderTimer == riderDuration) {
                    aux = randomInt(2);
                    if (aux == 0) {
                        rider.headingRight = true;
                    } else {
                        rider.headingRight = false;
                    }
                    aux = randomInt(2);
                    if (aux == 0) {
                        rider.headingDown = true;
                    } else {
                        rider.headingDown = false;
                    }
                    rider.setShape(randomInt(6) + 3);
                    rider.dead = false;
                    riderTimer++;
                    return;
                }
                if (riderTimer <= riderDuration) {
                    // Pull the attached mob towards (83, 100) one pixel per axis
                    if (rider.posX > 83) {
                        rider.setPosition(rider.posX - 1, rider.posY);
                    } else if (rider.posX < 83) {
                        rider.setPosition(rider.posX + 1, rider.posY);
                    }
                    if (rider.posY > 100) {
                        rider.setPosition(rider.posX, rider.posY - 1);
                    } else if (rider.posY < 100) {
                        rider.setPosition(rider.posX, rider.posY + 1);
                    }
                    riderTimer++;
                    return;
                }
                // Past the duration, the rider stays attached as long as it still overlaps the hit
                // box. Because attach ignores calls while a rider is held, it cannot be caught
                // again on the way out.
                if (!hitsTarget()) {
                    if (hitStage == 2) {
                        rider.accelerate();
                        hitStage = 0;
                    } else {
                        hitStage++;
                    }
                    rider = null;
                }
            }

        } else {
            frame++;
            if (frame == 5) {
                frame = 0;
            }
            x += velocityX;
            // Clamps to the edges 12 and 164 and reverses direction. From x = 14 moving at -4 the
            // sprite lands on 10, is reset to 12 and turns to +4.
            if (x < 12) {
                velocityX = 4;
                x = 12;
                return;
            }
            if (x + frameWidth > 164) {
                velocityX = -4;
                x = 164 - frameWidth;
            }
        }
    }

    private boolean overlaps(int left1, int top1, int right1, int bottom1,
            int left2, int top2, int right2, int bottom2) {
        // The comparisons are strict, so boxes that only share an edge do not count as
        // overlapping.
        if (left2 < right1 && top2 < bottom1 && right2 > left1
                && bottom2 > top1) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean hitsTarget() {
        // Dereferences rider, so a rider must be attached; update calls this only when one is.
        int hisx = rider.posX + rider.offsetX;
        int hisy = rider.posY + rider.offsetY;
        int hisx2 = hisx + rider.boundsWidth;
        int hisy2 = hisy + rider.boundsHeight;
        int mex = x + offsetX;
        int mey = y + offsetY;
        int mex2 = mex + hitWidth;
        int mey2 = mey + hitHeight;
        if (overlaps(hisx, hisy, hisx2, hisy2, mex, mey, mex2, mey2)) {
            return true;
        }
        return false;
    }

    public final int randomInt(int n) {

        if (n <= 0) {
            throw new IllegalArgumentException("n must be positive");
        }
        // Draws again while bits is negative or the overflow check on bits - val + (n - 1) fails
        while (true) {
            // Rejecting the top partial block of size n keeps every result from 0 to n - 1 equally
            // likely.
            int bits = Game.getInstance().random.nextInt();
            int val = bits % n;
            if (bits >= 0 && (bits - val + (n - 1)) >= 0) {
                return val;
            }
        }
    }

    public final void draw(Graphics g) {
        if (mode == 0) {
            // Frames sit side by side in one strip image, so frame selects the source column frame
            // * frameWidth.
            g.drawRegion(GameImages.getInstance().specialType1, frame * frameWidth, 0, frameWidth, frameHeight, 0, x, y, 0);
        } else {
            g.drawRegion(GameImages.getInstance().specialType2, frame * frameWidth, 0, frameWidth, frameHeight, 0, x, y, 0);
        }
    }

    public final void setPosition(int nx, int ny) {
        x = nx;
        y = ny;
    }

    // Draws the sprite mirrored on both axes of the play field
    public final void drawFlipped(Graphics g) {
        // Mirrors x within the field 12 to 164 and y within 13 to 153; a sprite at x = 12 with
        // width 24 is drawn at 140.
        int drawX = 164 - (x - 12) - frameWidth;
        // The same mirror on y maps the mode 1 start y = 71 to 13 + (153 - 95) = 71, so the
        // starting position is drawn in the same place.
        int drawY = 13 + (153 - (y + frameHeight));
        if (mode == 0) {
            g.drawRegion(GameImages.getInstance().specialType1, frame * frameWidth, 0, frameWidth, frameHeight, 0, drawX, drawY, 0);
        } else {
            g.drawRegion(GameImages.getInstance().specialType2, frame * frameWidth, 0, frameWidth, frameHeight, 0, drawX, drawY, 0);
        }
    }

    public final void attach(Sprite2 m) {
        if (rider == null) {
            rider = m;
            // The rider is marked dead while held, and update sets it alive again when it
            // relaunches it. A second attach while a rider is held is ignored.
            rider.dead = true;
            riderTimer = 0;
            riderDuration = randomInt(10) + 10;
        }
    }
}
