/*
 * Runs one match of a two-cannon ball game on a 176x160 MIDP canvas, choosing its update and draw
 * step from the canvas state: 21 is stage selection, 22 is staged loading, 23 is play, 24 is the
 * match result and 25 is the in-play options and help menu. During play a frame ticks the clock,
 * moves the player's left cannon from the keys, then moves the balls and the power item or puck.
 * Balls crossing the top or bottom edge are counted, and 7 landings or a timeout ends a round
 * through a timed chain of banner messages. Rounds are tallied until one side reaches roundsToWin,
 * and then checkRoundEnd switches to state 24. The cannons, balls and score slots live in the Game
 * singleton and are shared with GameImages, SaveManager and the canvas. startLevel must run before
 * the selection screen, and loading phase 5 must call resetRound, prepareRound and fireShot in
 * that order.
 */
package unnamed;

import com.bluette.midp.cannonball.Cannonball;

import javax.microedition.lcdui.Graphics;

public final class GameScreen {

   /**
    * Holds the screen state, pan offset, key polling and soft-key drawing; each screen switch in
    * this class writes canvas.state and sets canvas.skipFrame with it.
    */
   private final GameCanvas canvas;
   /**
    * Taken once from the canvas; every draw and translate here goes through it, so the translation
    * set by drawScene carries into later frames until something resets it to -24.
    */
   private final Graphics graphics;
   /**
    * Index into Game.scores used by every score, rank, level, flags and initials lookup in this
    * class; set only by startLevel.
    */
   private int playerIndex;
   /**
    * Balls that crossed the top edge this round (posY below 13), each worth 100 points to the
    * player; reaching 7 wins the round, and drawScoreboard shows 7 minus this as empty pips.
    */
   private int leftLandings;
   /**
    * Balls that crossed the bottom edge this round, each costing the player 50 points; reaching 7
    * loses the round.
    */
   private int rightLandings;
   /**
    * Rounds won in the current match, compared with roundsToWin by checkRoundEnd and drawn as pips
    * on the left of the scoreboard.
    */
   private int roundsWon;
   private int roundsLost;
   /**
    * Set by the A key during play; while true, updateBattle and updateRoundEnd only wait for the B
    * key to resume, and drawScene shows the pause bar.
    */
   public boolean paused;
   /**
    * Number of entries at the front of Game.balls that updateShots moves; fireShot sets it back to
    * 1 and power items of type 1 or 2 raise it, never past balls.length - 2.
    */
   private int activeShots;
   /**
    * Rounds needed to end the match either way: 3 on stage 9 and 2 on every other stage, set in
    * resetRound.
    */
   private int roundsToWin;
   /**
    * Banner drawn over the field; null means live play. updateBattle compares it by equals with
    * the Game phase strings, so its value is the current step of the round's message sequence.
    */
   private String messageText;
   /**
    * Stage index picked on the selection screen; it chooses the background, the cannon-bot frame,
    * the power table row and the computer cannon's setup, and is written to the score's flags byte
    * so startLevel can restore it.
    */
   private int selectedWeapon;
   /**
    * Loading step from 0 to 7; runTransition performs one step per update and drawLoading turns it
    * into the progress bar width.
    */
   private int transitionPhase;
   /**
    * Chooses which cannon receives the next ball in fireShot. resetRound clears it, so each match
    * opens with the ball at the left cannon.
    */
   private boolean useSecondSlot;
   /**
    * Set after a tied timeout; while true the clock stops and the round ends on the first frame
    * where the landing counts differ.
    */
   private boolean retryPending;
   /**
    * Frames the current banner has been shown. Each banner step waits until it passes 15: starting
    * from 0, that is 16 counting calls plus the call that switches, 17 updates in all.
    */
   private int stateTimer;
   /**
    * Rounds already played in this match. It is drawn as round number shotCount + 1 and capped at
    * 2, or 4 on stage 9; prepareRound passes it to the bumpers and uses 3 and 4 to bring in the
    * puck.
    */
   private int shotCount;
   /**
    * True while the help list replaces the options list inside state 25; it routes both update and
    * drawing to the help methods.
    */
   private boolean showingHelp;
   /**
    * True while one help topic's text is open rather than the topic list.
    */
   private boolean helpTopicOpen;
   /**
    * Selected help topic; it indexes menuLabels, menuOptions and menuOptionCounts in parallel.
    */
   private int helpTopicIndex;
   /**
    * First help line shown; kept between 0 and the topic's line count minus visibleHelpLines.
    */
   private int helpScroll = 0;
   /**
    * Line count of the open topic, cached when it opens; drawHelpText uses it to decide whether to
    * draw the down arrow.
    */
   private int helpLineCount = 0;
   /**
    * Frames since the last scroll step; drawHelpText only nudges the text while it is below 2.
    */
   private int scrollTimer = 0;
   /**
    * Set by a scroll step that actually moved and cleared by the first draw that applies the
    * 7-pixel nudge.
    */
   private boolean scrollPending;
   private boolean scrollDown;
   private int visibleHelpLines = 5;
   /**
    * Frames of the match-end intro, counted up to 40. A win starts it at 0 so the fireworks play,
    * while a loss starts it at 40 and goes straight to the prompt.
    */
   private int introTimer;
   /**
    * Highlighted row of the options menu; it also decides which confirmation text is shown and
    * what confirming does.
    */
   private int menuIndex;
   /**
    * Openness of the options box from 0 to 60. Keys are read only at 60, and reaching 0 returns to
    * play.
    */
   private int menuSlide;
   /**
    * Added to menuSlide each update: +20 opens the box and -20 closes it.
    */
   private int menuSlideSpeed;
   /**
    * True while a yes/no confirmation is shown, on the selection screen or in the options menu.
    */
   private boolean optionsOpen;
   /**
    * Seconds-like units allowed per round, copied from the settings; a negative value means no
    * limit.
    */
   private int timeLimit;
   /**
    * Units left in the current round, counted down by tickTime and drawn as three digits.
    */
   private int timeLeft;
   /**
    * Frame counter from 0 to 14; tickTime takes one unit off timeLeft each time it wraps, which is
    * once every 15 calls.
    */
   private int timeTick;
   /**
    * True while drawBanner glides the highlight from its last place to the new row.
    */
   private boolean helpAnimating;
   private int helpAnimStep;
   /**
    * Where and how wide the highlight banner was last drawn; this is the starting point of the
    * next glide.
    */
   private int lastBannerY;
   private int lastBannerWidth;
   /**
    * Animation counter for the flame images at the banner ends; it cycles from 0 to 5.
    */
   private int fireFrame;

   /**
    * Keeps the canvas and its off-screen Graphics; nothing is drawn or loaded until startLevel and
    * the state machine run.
    */
   public GameScreen(GameCanvas canvas) {
      this.canvas = canvas;
      this.graphics = canvas.canvasGraphics;
   }

   /**
    * Prepares a new visit to the selection screen for one player slot, clearing any pause and any
    * open confirmation.
    */
   public final void startLevel(int index) {
      this.paused = false;
      this.playerIndex = index;
      // The time limit is the one chosen in the settings, the same for every level being
      // started; a negative value means no limit, which drawScoreboard shows as an unlimited
      // image.
      this.timeLimit = SaveManager.timeLimits[SaveManager.getInstance().timeLimitIndex];
      // Restores the last stage this player picked, which updateAim stores in the flags byte on
      // every change.
      this.selectedWeapon = Game.getInstance().scores[index].flags;
      this.optionsOpen = false;
   }

   /**
    * Paints the fixed arena in world coordinates, which drawScene's translation then pans. The
    * black fill comes first, so nothing from the previous frame shows around the field image at
    * (12,13) and the four stadium borders.
    */
   private void drawBackdrop() {
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, 176, 160);
      this.graphics.drawImage(GameImages.getInstance().background, 12, 13, 0);
      this.graphics.drawImage(GameImages.getInstance().stadiumLeft, 0, 13, 0);
      this.graphics.drawImage(GameImages.getInstance().stadiumRight, 164, 13, 20);
      this.graphics.drawImage(GameImages.getInstance().stadiumTop, 0, 0, 0);
      this.graphics.drawImage(GameImages.getInstance().stadiumBottom, 0, 153, 20);
   }

   /**
    * Steps the screen that matches canvas.state; states outside 21..25 do nothing here. While the
    * canvas is hidden no step runs, but ready2 is still set on every call.
    */
   public final void updateState() {
      if (!this.canvas.hidden) {
         switch(this.canvas.state) {
            case 21:
               this.updateAim();
               break;
            case 22:
               this.runTransition();
               break;
            case 23:
               this.updateBattle();
               break;
            case 24:
               this.updateRoundEnd();
               break;
            case 25:
               this.updateOptionsMenu();
         }
      }

      this.canvas.ready2 = true;
   }

   /**
    * Draws the screen for canvas.state, without checking whether the canvas is hidden; the switch
    * does not reach the default case after 25, so it has no effect.
    */
   public final void render() {
      switch(this.canvas.state) {
         case 21:
            this.drawAiming();
            return;
         case 22:
            this.drawLoading();
            return;
         case 23:
            this.drawScene();
            return;
         case 24:
            this.drawRoundEnd();
            return;
         case 25:
            this.drawOptionsMenu();
         default:
      }
   }

   /**
    * Moves on to the next round number with a cap. Stage 9 climbs 0,1,2,3,4 and stops at 4, since
    * 3 wins and 2 losses make at most five rounds; other stages stop at 2, since 2 to win allows
    * at most three rounds.
    */
   private void incrementShotCount() {
      ++this.shotCount;
      if (this.selectedWeapon == 9) {
         if (this.shotCount > 4) {
            this.shotCount = 4;
         }
      } else if (this.shotCount > 2) {
         this.shotCount = 2;
      }

   }

   /**
    * Moves every active ball for one frame and settles landings. A landing at either edge scores,
    * re-serves through fireShot and ends the pass at once, so at most one landing counts per
    * frame. Along the way it points the computer cannon at the highest visible ball.
    */
   private void updateShots() {
      int topY = 208;

      for(int ballIndex = 0; ballIndex < this.activeShots; ++ballIndex) {
         if (Game.getInstance().balls[ballIndex].visible) {
            // Clears the hit frame left from the previous frame before any new collision can set
            // one.
            Game.getInstance().balls[ballIndex].setFrame(false, 0);
            if (!Game.getInstance().balls[ballIndex].dead) {
               // move the ball step by step up to its speed, stopping at the first collision
               int travelled = 0;
               // Within one frame a ball takes steps until their total reaches its speed, checking
               // collisions after each step in a fixed order: wall bounds, bumpers, checkHit, then
               // puck or power item. The first match sets a hit frame (1, 2 or 3) and ends the
               // ball's movement for this frame.
               while (travelled < Game.getInstance().balls[ballIndex].speed) {
                  travelled += Game.getInstance().balls[ballIndex].step();
                  if (Game.getInstance().balls[ballIndex].clampToBounds()) {
                     Game.getInstance().balls[ballIndex].setFrame(true, 1);
                     break;
                  }

                  if (Game.getInstance().bumpers.hitBy(Game.getInstance().balls[ballIndex], this.playerIndex)) {
                     Game.getInstance().balls[ballIndex].setFrame(true, 2);
                     break;
                  }

                  if (Game.getInstance().balls[ballIndex].checkHit()) {
                     Game.getInstance().balls[ballIndex].setFrame(true, 3);
                     break;
                  }

                  // shotCount only passes 2 on stage 9, so the puck exists only from that stage's
                  // fourth round. A puck collision does not stop the step loop, but bouncing off
                  // the power item does.
                  if (this.shotCount >= 3) {
                     Game.getInstance().balls[ballIndex].collide(Game.getInstance().puck);
                  } else if (Game.getInstance().powerItem.bounceOff(Game.getInstance().balls[ballIndex])) {
                     Game.getInstance().balls[ballIndex].setFrame(true, 1);
                     break;
                  }
               }

               // The top edge is the player's goal. The ball's top crossing y 13, the field's top
               // border, scores 100 and counts a left landing.
               if (Game.getInstance().balls[ballIndex].posY < 13) {
                  Game.getInstance().scores[this.playerIndex].score += 100;
                  ++this.leftLandings;
                  // fireShot resets every ball and sets activeShots to 1, so the loop must not go
                  // on with the old indices; returning also skips this frame's target update.
                  this.fireShot();
                  return;
               }

               // A ball whose bottom passes y 153 is a miss. The score drops by 50 but not below
               // zero: 30 becomes -20 and is then clamped to 0.
               if (Game.getInstance().balls[ballIndex].posY + Game.getInstance().balls[ballIndex].height > 153) {
                  Game.getInstance().scores[this.playerIndex].score -= 50;
                  if (Game.getInstance().scores[this.playerIndex].score < 0) {
                     Game.getInstance().scores[this.playerIndex].score = 0;
                  }

                  ++this.rightLandings;
                  this.fireShot();
                  // With vibration on a miss is also passed to Cannonball; both branches return, so
                  // only the signal differs.
                  if (SaveManager.getInstance().vibrationOn) {
                     Cannonball.instance.vibrate();
                     return;
                  }

                  return;
               }
            }

            // topY starts at 208, below any on-screen ball, so the visible ball with the smallest
            // posY becomes the right cannon's target. Dead but visible balls are still considered.
            if (Game.getInstance().balls[ballIndex].posY < topY) {
               topY = Game.getInstance().balls[ballIndex].posY;
               Game.getInstance().rightCannon.target = Game.getInstance().balls[ballIndex];
            }
         }
      }

   }

   /**
    * Applies the power item when a cannon's rectangle touches it; the left cannon is checked
    * first, then the right. Any catch resets the item, even one whose type has no case.
    */
   private void applyShotEffects() {
      if (Game.getInstance().powerItem.visible) {
         if (Game.getInstance().powerItem.hitsRect(Game.getInstance().leftCannon)) {
            switch(Game.getInstance().powerItem.type) {
               case 1:
                  // The room checks keep activeShots at balls.length - 2 or less. For example,
                  // with 6 balls, type 1 adds a ball only while activeShots is 3 or less, and type
                  // 2 adds two only while it is 2 or less, so the count tops out at 4.
                  if (this.activeShots < Game.getInstance().balls.length - 2) {
                     for(int slot = this.activeShots; slot < this.activeShots + 1; ++slot) {
                        // Each extra ball copies ball 0's speed, position and level, but its
                        // direction is offset by its slot index: slot 1 gets dirX+1 and dirY+1,
                        // slot 2 gets +2, so the copies spread apart.
                        Game.getInstance().balls[slot].setup(Game.getInstance().scores[this.playerIndex].rank, this.selectedWeapon, Game.getInstance().balls[0].speed, Game.getInstance().balls[0].posX, Game.getInstance().balls[0].posY, Game.getInstance().balls[0].dirX + slot, Game.getInstance().balls[0].dirY + slot, Game.getInstance().balls[0].level);
                        Game.getInstance().balls[slot].headingRight = Game.getInstance().balls[0].headingRight;
                        Game.getInstance().balls[slot].headingDown = Game.getInstance().balls[0].headingDown;
                     }

                     ++this.activeShots;
                  }

                  // After adding balls, a ball held by a cannon is released, the catching cannon
                  // first; otherwise the new balls would fly while the held one stays.
                  if (Game.getInstance().leftCannon.isHolding()) {
                     Game.getInstance().leftCannon.release();
                  } else if (Game.getInstance().rightCannon.isHolding()) {
                     Game.getInstance().rightCannon.release();
                  }
                  break;
               case 2:
                  // Two extra balls when there is room for both; otherwise it falls back to one if
                  // there is room for that.
                  if (this.activeShots < Game.getInstance().balls.length - 3) {
                     for(int slot = this.activeShots; slot < this.activeShots + 2; ++slot) {
                        Game.getInstance().balls[slot].setup(Game.getInstance().scores[this.playerIndex].rank, this.selectedWeapon, Game.getInstance().balls[0].speed, Game.getInstance().balls[0].posX, Game.getInstance().balls[0].posY, Game.getInstance().balls[0].dirX + slot, Game.getInstance().balls[0].dirY + slot, Game.getInstance().balls[0].level);
                        Game.getInstance().balls[slot].headingRight = Game.getInstance().balls[0].headingRight;
                        Game.getInstance().balls[slot].headingDown = Game.getInstance().balls[0].headingDown;
                     }

                     this.activeShots += 2;
                  } else if (this.activeShots < Game.getInstance().balls.length - 2) {
                     for(int slot = this.activeShots; slot < this.activeShots + 1; ++slot) {
                        Game.getInstance().balls[slot].setup(Game.getInstance().scores[this.playerIndex].rank, this.selectedWeapon, Game.getInstance().balls[0].speed, Game.getInstance().balls[0].posX, Game.getInstance().balls[0].posY, Game.getInstance().balls[0].dirX + slot, Game.getInstance().balls[0].dirY + slot, Game.getInstance().balls[0].level);
                        Game.getInstance().balls[slot].headingRight = Game.getInstance().balls[0].headingRight;
                        Game.getInstance().balls[slot].headingDown = Game.getInstance().balls[0].headingDown;
                     }

                     ++this.activeShots;
                  }

                  if (Game.getInstance().leftCannon.isHolding()) {
                     Game.getInstance().leftCannon.release();
                  } else if (Game.getInstance().rightCannon.isHolding()) {
                     Game.getInstance().rightCannon.release();
                  }
                  break;
               case 3:
                  // Types 3 and 4 add 50 and 20 points; the right cannon's switch has no such
                  // cases, so these items score only when the left cannon catches them.
                  Game.getInstance().scores[this.playerIndex].score += 50;
                  break;
               case 4:
                  Game.getInstance().scores[this.playerIndex].score += 20;
                  break;
               case 5:
                  // Types 5 to 9 change the catching cannon itself, through its level, speed and
                  // animation methods.
                  Game.getInstance().leftCannon.increaseLevel();
                  break;
               case 6:
                  Game.getInstance().leftCannon.boostSpeed();
                  break;
               case 7:
                  Game.getInstance().leftCannon.startAnimation();
                  break;
               case 8:
                  Game.getInstance().leftCannon.decreaseLevel();
                  break;
               case 9:
                  Game.getInstance().leftCannon.stopAnimation();
            }

            Game.getInstance().powerItem.reset();
         }

         // Same handling for the right cannon, releasing its own held ball before the left one.
         if (Game.getInstance().powerItem.hitsRect(Game.getInstance().rightCannon)) {
            switch(Game.getInstance().powerItem.type) {
               case 1:
                  if (this.activeShots < Game.getInstance().balls.length - 2) {
                     for(int slot = this.activeShots; slot < this.activeShots + 1; ++slot) {
                        Game.getInstance().balls[slot].setup(Game.getInstance().scores[this.playerIndex].rank, this.selectedWeapon, Game.getInstance().balls[0].speed, Game.getInstance().balls[0].posX, Game.getInstance().balls[0].posY, Game.getInstance().balls[0].dirX + slot, Game.getInstance().balls[0].dirY + slot, Game.getInstance().balls[0].level);
                        Game.getInstance().balls[slot].headingRight = Game.getInstance().balls[0].headingRight;
                        Game.getInstance().balls[slot].headingDown = Game.getInstance().balls[0].headingDown;
                     }

                     ++this.activeShots;
                  }

                  if (Game.getInstance().rightCannon.isHolding()) {
                     Game.getInstance().rightCannon.release();
                  } else if (Game.getInstance().leftCannon.isHolding()) {
                     Game.getInstance().leftCannon.release();
                  }
                  break;
               case 2:
                  if (this.activeShots < Game.getInstance().balls.length - 3) {
                     for(int slot = this.activeShots; slot < this.activeShots + 2; ++slot) {
                        Game.getInstance().balls[slot].setup(Game.getInstance().scores[this.playerIndex].rank, this.selectedWeapon, Game.getInstance().balls[0].speed, Game.getInstance().balls[0].posX, Game.getInstance().balls[0].posY, Game.getInstance().balls[0].dirX + slot, Game.getInstance().balls[0].dirY + slot, Game.getInstance().balls[0].level);
                        Game.getInstance().balls[slot].headingRight = Game.getInstance().balls[0].headingRight;
                        Game.getInstance().balls[slot].headingDown = Game.getInstance().balls[0].headingDown;
                     }

                     this.activeShots += 2;
                  } else if (this.activeShots < Game.getInstance().balls.length - 2) {
                     for(int slot = this.activeShots; slot < this.activeShots + 1; ++slot) {
                        Game.getInstance().balls[slot].setup(Game.getInstance().scores[this.playerIndex].rank, this.selectedWeapon, Game.getInstance().balls[0].speed, Game.getInstance().balls[0].posX, Game.getInstance().balls[0].posY, Game.getInstance().balls[0].dirX + slot, Game.getInstance().balls[0].dirY + slot, Game.getInstance().balls[0].level);
                        Game.getInstance().balls[slot].headingRight = Game.getInstance().balls[0].headingRight;
                        Game.getInstance().balls[slot].headingDown = Game.getInstance().balls[0].headingDown;
                     }

                     ++this.activeShots;
                  }

                  if (Game.getInstance().rightCannon.isHolding()) {
                     Game.getInstance().rightCannon.release();
                  } else if (Game.getInstance().leftCannon.isHolding()) {
                     Game.getInstance().leftCannon.release();
                  }
                  break;
               case 5:
                  Game.getInstance().rightCannon.increaseLevel();
                  break;
               case 6:
                  Game.getInstance().rightCannon.boostSpeed();
                  break;
               case 7:
                  Game.getInstance().rightCannon.startAnimation();
                  break;
               case 8:
                  Game.getInstance().rightCannon.decreaseLevel();
                  break;
               case 9:
                  Game.getInstance().rightCannon.stopAnimation();
            }

            Game.getInstance().powerItem.reset();
         }

      }
   }

   /**
    * Starts a match: both cannons are set up, the right one under computer control for this rank
    * and stage, and the round counters are cleared. Loading phase 5 calls it before prepareRound,
    * which relies on shotCount having been reset to 0 here.
    */
   private void resetRound() {
      Game.getInstance().leftCannon.setup(Game.getInstance().scores[this.playerIndex].level, true);
      Game.getInstance().rightCannon.setup(this.selectedWeapon, false);
      Game.getInstance().rightCannon.startComputerControl(Game.getInstance().scores[this.playerIndex].rank, this.selectedWeapon);
      // The power item's appearance delay depends on the stage.
      Game.getInstance().powerItem.setDelay(this.selectedWeapon);
      this.useSecondSlot = false;
      this.retryPending = false;
      this.messageText = null;
      this.shotCount = 0;
      this.roundsLost = 0;
      this.roundsWon = 0;
      if (this.selectedWeapon == 9) {
         this.roundsToWin = 3;
      } else {
         this.roundsToWin = 2;
      }

   }

   /**
    * Starts one round: it resets the cannons, lays out the bumpers for this round number, zeroes
    * the landings and clock, and opens the banner chain at phaseOne. updateBattle calls it again
    * between rounds after incrementShotCount.
    */
   private void prepareRound() {
      Game.getInstance().leftCannon.setup(Game.getInstance().scores[this.playerIndex].level, true);
      Game.getInstance().rightCannon.setup(this.selectedWeapon, false);
      Game.getInstance().rightCannon.startComputerControl(Game.getInstance().scores[this.playerIndex].rank, this.selectedWeapon);
      Game.getInstance().bumpers.setup(this.selectedWeapon, this.shotCount);
      this.rightLandings = 0;
      this.leftLandings = 0;
      // The clock restarts each round; with an unlimited (negative) limit, timeLeft is negative
      // and isTimeUp never fires.
      this.timeLeft = this.timeLimit;
      this.messageText = Game.getInstance().phaseOne;
      this.stateTimer = 0;
      // Rounds 4 and 5, which only stage 9 reaches, use the puck in modes 0 and 1; earlier rounds
      // reset the power item instead.
      if (this.shotCount == 3) {
         Game.getInstance().puck.setMode(0);
      } else if (this.shotCount == 4) {
         Game.getInstance().puck.setMode(1);
      } else {
         Game.getInstance().powerItem.reset();
      }

   }

   /**
    * Re-serves a single ball: ball 0 is set up with zero speed, position and direction, all other
    * balls are reset, and both cannons are reset before one of them takes ball 0.
    */
   private void fireShot() {
      this.activeShots = 1;
      Game.getInstance().balls[0].setup(Game.getInstance().scores[this.playerIndex].rank, this.selectedWeapon, 0, 0, 0, 0, 0, 0);

      // Starts at activeShots, already 1, so every ball except ball 0 is reset, including extras a
      // power item added.
      for(int i = this.activeShots; i < Game.getInstance().balls.length; ++i) {
         Game.getInstance().balls[i].reset();
      }

      Game.getInstance().leftCannon.resetState();
      Game.getInstance().rightCannon.resetState();
      // the ball alternates between the two cannons
      if (this.useSecondSlot) {
         Game.getInstance().rightCannon.grabBall(Game.getInstance().balls[0]);
         // headingDown marks the ball as served from the right cannon, which aims toward the
         // bottom edge; a ball from the left cannon heads up.
         Game.getInstance().balls[0].headingDown = true;
         this.useSecondSlot = false;
      } else {
         Game.getInstance().leftCannon.grabBall(Game.getInstance().balls[0]);
         Game.getInstance().balls[0].headingDown = false;
         this.useSecondSlot = true;
      }

   }

   /**
    * Reads keys on the stage selection screen. Left and right cycle the stage past locked entries,
    * Fire or B starts loading, and A opens a quit confirmation, after which only A and B are read.
    */
   private void updateAim() {
      if (this.optionsOpen) {
         int keys = this.canvas.pollKeys();
         // A confirms quitting: the scores are saved and the game returns to the main menu. B only
         // closes the dialog.
         if (this.canvas.isGameAKey(keys)) {
            SaveManager.getInstance().saveScores();
            this.returnToMenu();
            this.optionsOpen = false;
         }

         if (this.canvas.isGameBKey(keys)) {
            this.optionsOpen = false;
            return;
         }
      } else {
         int keys = this.canvas.pollKeys();
         // Right-key trace: 0 goes to 1 and is bumped to 2, 4 goes to 5 and jumps to 7, and the
         // last index wraps to 0, so stages 1, 5 and 6 are never chosen.
         if (this.canvas.isRightKey(keys)) {
            ++this.selectedWeapon;
            // slots 1, 5 and 6 are skipped
            if (this.selectedWeapon == 1 || this.selectedWeapon == 6) {
               ++this.selectedWeapon;
            }

            if (this.selectedWeapon == 5) {
               this.selectedWeapon += 2;
            }

            if (this.selectedWeapon > Game.getInstance().scores[this.playerIndex].initials.length - 1) {
               this.selectedWeapon = 0;
            }

            // Entries marked 1 in the initials array are skipped as well, with the same jump and
            // wrap rules.
            while (Game.getInstance().scores[this.playerIndex].initials[this.selectedWeapon] == 1) {
               ++this.selectedWeapon;
               if (this.selectedWeapon == 1 || this.selectedWeapon == 6) {
                  ++this.selectedWeapon;
               }

               if (this.selectedWeapon == 5) {
                  this.selectedWeapon += 2;
               }

               if (this.selectedWeapon > Game.getInstance().scores[this.playerIndex].initials.length - 1) {
                  this.selectedWeapon = 0;
               }
            }

            // Stored at once, so the choice survives leaving and re-entering the screen through
            // startLevel.
            Game.getInstance().scores[this.playerIndex].flags = (byte)this.selectedWeapon;
         }

         // Left-key trace: 2 goes to 1 and then 0, 7 goes to 6 and then 4, 0 goes to -1 and wraps
         // to the last index; this mirrors the right-key jumps, so the same three stages are never
         // chosen.
         if (this.canvas.isLeftKey(keys)) {
            --this.selectedWeapon;
            if (this.selectedWeapon == 1 || this.selectedWeapon == 5) {
               --this.selectedWeapon;
            }

            if (this.selectedWeapon == 6) {
               this.selectedWeapon -= 2;
            }

            if (this.selectedWeapon < 0) {
               this.selectedWeapon = Game.getInstance().scores[this.playerIndex].initials.length - 1;
            }

            while (Game.getInstance().scores[this.playerIndex].initials[this.selectedWeapon] == 1) {
               --this.selectedWeapon;
               if (this.selectedWeapon == 1 || this.selectedWeapon == 5) {
                  --this.selectedWeapon;
               }

               if (this.selectedWeapon == 6) {
                  this.selectedWeapon -= 2;
               }

               if (this.selectedWeapon < 0) {
                  this.selectedWeapon = Game.getInstance().scores[this.playerIndex].initials.length - 1;
               }
            }

            Game.getInstance().scores[this.playerIndex].flags = (byte)this.selectedWeapon;
         }

         // A stage marked 2 in the initials array cannot be started. Otherwise loading begins at
         // phase 0 in state 22.
         if ((this.canvas.isFireKey(keys) || this.canvas.isGameBKey(keys)) && Game.getInstance().scores[this.playerIndex].initials[this.selectedWeapon] != 2) {
            this.transitionPhase = 0;
            this.canvas.state = 22;
            this.canvas.skipFrame = true;
         }

         if (this.canvas.isGameAKey(keys)) {
            this.optionsOpen = true;
         }
      }

   }

   /**
    * Draws the selection screen: the title, the cannon-bot frame for the stage, the accuracy and
    * strength bars, a map with outlines of the seven choosable stages, and the highlighted current
    * one.
    */
   private void drawAiming() {
      this.graphics.setClip(0, 0, 176, 160);
      this.graphics.drawImage(GameImages.getInstance().splashBg, 24, 0, 0);
      TextRenderer.getInstance().shadowMode = 1;
      TextRenderer.getInstance().drawOutlinedText(this.graphics, Game.getInstance().titleText, 88, 5, 17);
      // The cannon-bot image is a strip of 10 equal frames, and the frame for stage n starts at x
      // = n * frameWidth.
      int frameWidth = GameImages.getInstance().cannonBot.getWidth() / 10;
      int frameHeight = GameImages.getInstance().cannonBot.getHeight();
      if (GameImages.getInstance().cannonBot == null) {
         System.out.println("cannonbot_ui");
      }

      this.graphics.drawRegion(GameImages.getInstance().cannonBot, this.selectedWeapon * frameWidth, 0, frameWidth, frameHeight, 0, 71, 26, 0);
      int lineX = 88 - GameImages.getInstance().planetLine.getWidth() / 2;
      int lineY = 160 - GameImages.getInstance().planetLine.getHeight() - 10;
      if (GameImages.getInstance().planetLine == null) {
         System.out.println("planetline");
      }

      this.graphics.drawImage(GameImages.getInstance().planetLine, lineX, lineY, 20);
      TextRenderer.getInstance().shadowMode = 0;
      TextRenderer.getInstance().drawOutlinedText(this.graphics, Game.getInstance().accuracyLabel, 105, 26, 0);
      // Bar lengths come from the power table row of this stage: accuracy times 3 pixels,
      // strength times 2.
      int accuracy = Cannon.powerTable[this.selectedWeapon][Cannon.accuracyColumn];
      // Each bar is three 1-pixel lines: the top and bottom lines in one color, the middle in
      // another. The bars sit 2 pixels under their labels.
      int barY = 26 + TextRenderer.getInstance().fontSmall.getHeight() + 2;
      this.graphics.setColor(13041664);
      this.graphics.drawLine(105, barY, 105 + accuracy * 3, barY);
      this.graphics.drawLine(105, barY + 2, 105 + accuracy * 3, barY + 2);
      this.graphics.setColor(16711680);
      this.graphics.drawLine(105, barY + 1, 105 + accuracy * 3, barY + 1);
      barY += 3;
      TextRenderer.getInstance().drawOutlinedText(this.graphics, Game.getInstance().strengthLabel, 105, barY, 0);
      int strength = Cannon.powerTable[this.selectedWeapon][Cannon.strengthColumn];
      int strengthY = barY + (TextRenderer.getInstance().fontSmall.getHeight() + 2);
      this.graphics.setColor(6576639);
      this.graphics.drawLine(105, strengthY, 105 + strength * 2, strengthY);
      this.graphics.drawLine(105, strengthY + 2, 105 + strength * 2, strengthY + 2);
      this.graphics.setColor(255);
      this.graphics.drawLine(105, strengthY + 1, 105 + strength * 2, strengthY + 1);
      // Only the seven choosable stages (0, 2, 3, 4, 7, 8, 9) get a map position, relative to the
      // planet line's top-left corner; the other entries stay 0.
      int[] stageX = new int[10];
      int[] stageY = new int[10];
      stageX[0] = lineX + 87;
      stageY[0] = lineY + 42;
      stageX[2] = lineX + 68;
      stageY[2] = lineY + 7;
      stageX[3] = lineX + 41;
      stageY[3] = lineY + 19;
      stageX[4] = lineX + 14;
      stageY[4] = lineY + 31;
      stageX[7] = lineX + 3;
      stageY[7] = lineY + 1;
      stageX[8] = lineX + 32;
      stageY[8] = lineY + 67;
      stageX[9] = lineX + 47;
      stageY[9] = lineY - 3;
      this.graphics.drawImage(GameImages.getInstance().stageOutline[0], stageX[0], stageY[0], 0);
      this.graphics.drawImage(GameImages.getInstance().stageOutline[2], stageX[2], stageY[2], 0);
      this.graphics.drawImage(GameImages.getInstance().stageOutline[4], stageX[4], stageY[4], 0);
      this.graphics.drawImage(GameImages.getInstance().stageOutline[7], stageX[7], stageY[7], 0);
      this.graphics.drawImage(GameImages.getInstance().stageOutline[9], stageX[9], stageY[9], 0);
      this.graphics.drawImage(GameImages.getInstance().stageOutline[3], stageX[3], stageY[3], 0);
      this.graphics.drawImage(GameImages.getInstance().stageOutline[8], stageX[8], stageY[8], 0);
      // The selected stage's plain image is drawn over its outline, 2 pixels higher.
      this.graphics.drawImage(GameImages.getInstance().stagePlain[this.selectedWeapon], stageX[this.selectedWeapon], stageY[this.selectedWeapon] - 2, 0);
      if (this.optionsOpen) {
         // The dialog is drawn at x minus offsetX, which cancels the canvas pan so it stays fixed
         // on screen. Anchor 33 puts the first line's bottom at y 78, and anchor 17 puts the
         // second line's top at y 82.
         int offset = this.canvas.offsetX;
         int boxHeight = TextRenderer.getInstance().fontSmall.getHeight() * 5;
         int boxY = 80 - boxHeight / 2;
         this.graphics.setColor(0);
         this.graphics.drawRect(0 - this.canvas.offsetX, boxY, 127, boxHeight);
         this.graphics.setColor(16777215);
         this.graphics.drawRect(1 - this.canvas.offsetX, boxY + 1, 125, boxHeight - 2);
         this.graphics.setColor(6643319);
         this.graphics.fillRect(2 - this.canvas.offsetX, boxY + 2, 124, boxHeight - 3);
         TextRenderer.getInstance().shadowMode = 0;
         TextRenderer.getInstance().drawOutlinedText(this.graphics, Game.getInstance().exitLine, 64 - offset, 78, 33);
         TextRenderer.getInstance().drawOutlinedText(this.graphics, Game.getInstance().exitButton, 64 - offset, 82, 17);
         this.graphics.setClip(0, 0, 176, 160);
         this.canvas.drawRow(GameImages.IDX_YES, GameImages.IDX_NO);
      } else {
         this.graphics.setClip(0, 0, 176, 160);
         this.canvas.drawRow(GameImages.IDX_MENU, GameImages.IDX_OK);
      }

   }

   /**
    * Loads the stage one step per call so drawLoading can show progress between steps: phase 1
    * frees the last stage's images, 2 to 4 load this stage's images, 5 starts the match and round,
    * and 7 starts play. Phases 0 and 6 only wait.
    */
   private void runTransition() {
      // Music is paused and keys are drained each step, so keys pressed during loading do not act
      // once play starts.
      MusicPlayer.getInstance().pause();
      this.canvas.pollKeysNow();
      switch(this.transitionPhase) {
         case 1:
            GameImages.getInstance().releaseStageAssets();

            try {
               System.gc();
               Thread.sleep(100L);
            } catch (Exception e) {
            }
            break;
         case 2:
            GameImages.getInstance().loadBackground(this.selectedWeapon);
            break;
         case 3:
            GameImages.getInstance().loadCannonBot(Game.getInstance().scores[this.playerIndex].level, this.selectedWeapon);
            GameImages.getInstance().loadBallAssets();
            break;
         case 4:
            GameImages.getInstance().loadStadiumAssets();
            GameImages.getInstance().loadItemAssets();
            break;
         case 5:
            this.resetRound();
            this.prepareRound();
            this.fireShot();
            break;
         case 6:
         default:
            break;
         case 7:
            if (SaveManager.getInstance().soundOn) {
               MusicPlayer.getInstance().playSound();
            }

            this.canvas.state = 23;
            this.canvas.skipFrame = true;
      }

      // Each step ends with a garbage collection and a 100 ms sleep, so freed images can be
      // reclaimed before the next load; an interrupted sleep is ignored.
      try {
         System.gc();
         Thread.sleep(100L);
      } catch (Exception e) {
      }

      // The phase stops at 7, so later calls only repeat the switch to state 23.
      if (this.transitionPhase < 7) {
         ++this.transitionPhase;
      }

   }

   private void drawLoading() {
      this.graphics.setClip(0, 0, 176, 160);
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, 176, 160);
      this.graphics.setColor(16777215);
      TextRenderer.getInstance().shadowMode = 0;
      TextRenderer.getInstance().drawOutlinedText(this.graphics, TextResources.scoreLabel, 88, 75, 33);
      // Bar width grows in sevenths of 114 pixels: phase 0 draws 0, phase 3 draws 3*114/7 = 48,
      // and phase 7 fills all 114 pixels inside the 116-pixel white box.
      int progressWidth = this.transitionPhase * 114 / 7;
      this.graphics.setColor(0);
      this.graphics.fillRect(29, 82, 118, 8);
      this.graphics.setColor(16777215);
      this.graphics.fillRect(30, 83, 116, 6);
      this.graphics.setColor(13929582);
      this.graphics.fillRect(31, 84, progressWidth, 4);
   }

   /**
    * One play frame. B opens the options menu and A pauses. While a banner is shown the frame only
    * advances the banner chain and nothing moves; otherwise it checks for the round's end and then
    * runs the cannons, items and balls.
    */
   private void updateBattle() {
      if (!this.paused) {
         int keys = this.canvas.pollKeysNow();
         if (this.canvas.isGameBKey(keys)) {
            this.showingHelp = false;
            this.optionsOpen = false;
            this.menuIndex = 0;
            this.menuSlide = 1;
            // The menu box starts at menuSlide 1 and grows by 20 per update in updateOptionsMenu
            // until it reaches 60.
            this.menuSlideSpeed = 20;
            this.canvas.state = 25;
            this.canvas.skipFrame = true;
            MusicPlayer.getInstance().pause();
         } else {
            if (this.canvas.isGameAKey(keys)) {
               this.paused = true;
               MusicPlayer.getInstance().pause();
               return;
            }

            // Banner chain: phaseOne (the round number), then phaseTwo, then live play. An ending
            // round goes from phaseFive (timeout) to phaseThree (won), phaseFour (lost) or
            // phaseSix (tie). Each step waits 17 updates.
            if (this.messageText != null) {
               if (this.messageText.equals(Game.getInstance().phaseOne)) {
                  if (this.stateTimer > 15) {
                     this.stateTimer = 0;
                     this.messageText = Game.getInstance().phaseTwo;
                     return;
                  }

                  ++this.stateTimer;
                  return;
               }

               if (this.messageText.equals(Game.getInstance().phaseTwo)) {
                  if (this.stateTimer > 15) {
                     this.stateTimer = 0;
                     this.messageText = null;
                     return;
                  }

                  ++this.stateTimer;
                  return;
               }

               // After the win banner: one round won, 1000 points, and either the match result or
               // the next round with the next round number and a new serve.
               if (this.messageText.equals(Game.getInstance().phaseThree)) {
                  if (this.stateTimer <= 15) {
                     ++this.stateTimer;
                     return;
                  }

                  ++this.roundsWon;
                  Game.getInstance().scores[this.playerIndex].score += 1000;
                  this.retryPending = false;
                  if (!this.checkRoundEnd()) {
                     this.incrementShotCount();
                     this.prepareRound();
                     this.fireShot();
                  }

                  return;
               }

               // After the loss banner: one round lost with no score change, then the same
               // next-round path as a win.
               if (this.messageText.equals(Game.getInstance().phaseFour)) {
                  if (this.stateTimer <= 15) {
                     ++this.stateTimer;
                     return;
                  }

                  ++this.roundsLost;
                  this.retryPending = false;
                  if (!this.checkRoundEnd()) {
                     this.incrementShotCount();
                     this.prepareRound();
                     this.fireShot();
                  }

                  return;
               }

               // At timeout the round goes to the side with more landings; with equal landings the
               // tie banner sets retryPending for sudden death.
               if (this.messageText.equals(Game.getInstance().phaseFive)) {
                  if (this.stateTimer > 15) {
                     if (this.leftLandings > this.rightLandings) {
                        this.messageText = Game.getInstance().phaseThree;
                        this.stateTimer = 0;
                     } else if (this.leftLandings < this.rightLandings) {
                        this.messageText = Game.getInstance().phaseFour;
                        this.stateTimer = 0;
                     } else {
                        this.messageText = Game.getInstance().phaseSix;
                        this.stateTimer = 0;
                        this.retryPending = true;
                     }

                     return;
                  }

                  ++this.stateTimer;
                  return;
               }

               // After the tie banner play resumes, and stateTimer is left at 16 until the next
               // banner resets it.
               if (this.messageText.equals(Game.getInstance().phaseSix)) {
                  if (this.stateTimer > 15) {
                     this.messageText = null;
                     return;
                  }

                  ++this.stateTimer;
                  return;
               }
            } else {
               boolean acceptInput = true;
               // Sudden death: the clock does not tick, and the first frame on which the landing
               // counts differ picks the winner; while they stay equal, play continues normally.
               if (this.retryPending) {
                  if (this.leftLandings > this.rightLandings) {
                     this.messageText = Game.getInstance().phaseThree;
                     this.stateTimer = 0;
                     acceptInput = false;
                  } else if (this.leftLandings < this.rightLandings) {
                     this.messageText = Game.getInstance().phaseFour;
                     this.stateTimer = 0;
                     acceptInput = false;
                  }
               } else {
                  // The clock is checked before the landing counts, so a timeout on the frame of a
                  // 7th landing goes through phaseFive and still compares the counts there.
                  this.tickTime();
                  if (this.isTimeUp()) {
                     this.messageText = Game.getInstance().phaseFive;
                     this.stateTimer = 0;
                     acceptInput = false;
                  } else if (this.leftLandings >= 7) {
                     this.messageText = Game.getInstance().phaseThree;
                     this.stateTimer = 0;
                     acceptInput = false;
                  } else if (this.rightLandings >= 7) {
                     this.messageText = Game.getInstance().phaseFour;
                     this.stateTimer = 0;
                     acceptInput = false;
                  }
               }

               // A round-ending frame skips all movement, so balls freeze where they were when the
               // banner appears.
               if (acceptInput) {
                  if (this.canvas.isRightKey(keys)) {
                     Game.getInstance().leftCannon.moveRight();
                  }

                  if (this.canvas.isLeftKey(keys)) {
                     Game.getInstance().leftCannon.moveLeft();
                  }

                  if (this.canvas.isUpKey(keys)) {
                     Game.getInstance().leftCannon.moveUp();
                  }

                  if (this.canvas.isDownKey(keys)) {
                     Game.getInstance().leftCannon.moveDown();
                  }

                  // Fire releases the held ball; on frames without Fire the cannon's own state
                  // ticks instead.
                  if (this.canvas.isFireKey(keys)) {
                     Game.getInstance().leftCannon.release();
                  } else {
                     Game.getInstance().leftCannon.tickState();
                  }

                  Game.getInstance().leftCannon.update();
                  Game.getInstance().rightCannon.update();
                  // From stage 9's fourth round the puck replaces the power item, and power-item
                  // effects stop.
                  if (this.shotCount >= 3) {
                     Game.getInstance().puck.update();
                  } else {
                     Game.getInstance().powerItem.update();
                     this.applyShotEffects();
                  }

                  this.updateShots();
                  Game.getInstance().bumpers.update();
               }

               return;
            }
         }
      } else {
         // While paused only B is read; it resumes play and restarts the sound if sound is on.
         int keys = this.canvas.pollKeys();
         if (this.canvas.isGameBKey(keys)) {
            this.paused = false;
            if (SaveManager.getInstance().soundOn) {
               MusicPlayer.getInstance().playSound();
            }
         }
      }

   }

   /**
    * Key handling for the help topic list. Once a topic is open, keys go to the scroll handler
    * instead. A returns to the options list, and Fire or B opens the highlighted topic with its
    * scroll at the top.
    */
   private void updateHelpMenu() {
      if (this.helpTopicOpen) {
         this.updateHelpScroll();
         return;
      }

      int keys = this.canvas.pollKeys();
      if (this.canvas.isGameAKey(keys)) {
         this.showingHelp = false;
      }

      if (this.canvas.isFireKey(keys) || this.canvas.isGameBKey(keys)) {
         this.helpScroll = 0;
         this.helpLineCount = TextResources.menuOptions[this.helpTopicIndex].length;
         this.helpTopicOpen = true;
      }

      if (this.canvas.isUpKey(keys)) {
         --this.helpTopicIndex;
         // A wrap-around move skips resetHelpAnimation, so the banner jumps to the other end of
         // the list instead of gliding across it.
         if (this.helpTopicIndex < 0) {
            this.helpTopicIndex = TextResources.menuLabels.length - 1;
         } else {
            this.resetHelpAnimation();
         }
      }

      if (this.canvas.isDownKey(keys)) {
         ++this.helpTopicIndex;
         if (this.helpTopicIndex > TextResources.menuLabels.length - 1) {
            this.helpTopicIndex = 0;
         } else {
            this.resetHelpAnimation();
         }
      }

      // Clearing keys after handling keeps one press from acting on more than one update.
      this.canvas.clearKeys();
   }

   /**
    * Draws the help list over the frozen play scene in the same growing box as the options menu,
    * with the highlight banner under the selected topic and rows 15 pixels apart.
    */
   private void drawHelpMenu() {
      this.drawScene();
      // Box geometry from menuSlide uses integer division: at 60 the box top is 80 - 48 - 15 = 17
      // and its height 120/5*4 + 30 = 126; at 1 it is a 30-pixel strip from y 65.
      int boxY = 80 - this.menuSlide / 5 * 4 - 15;
      int boxHeight = (this.menuSlide << 1) / 5 * 4 + 30;
      int offset = this.canvas.offsetX;
      this.graphics.setColor(13865984);
      this.graphics.drawLine(0 - offset, boxY - 2, 128 - offset, boxY - 2);
      this.graphics.drawLine(0 - offset, boxY - 1, 128 - offset, boxY - 1);
      this.graphics.drawLine(0 - offset, boxY + boxHeight + 1, 128 - offset, boxY + boxHeight + 1);
      this.graphics.drawLine(0 - offset, boxY + boxHeight + 2, 128 - offset, boxY + boxHeight + 2);
      this.graphics.drawRect(0 - offset, boxY, 126, boxHeight);
      this.graphics.setColor(6643319);
      this.graphics.fillRect(1 - offset, boxY + 1, 125, boxHeight - 1);
      // Clipping to the box interior keeps the labels and banner inside the frame while the box is
      // still growing.
      this.graphics.setClip(0, boxY + 2, 176, boxHeight - 4);
      TextRenderer.getInstance().shadowMode = 1;
      TextRenderer.getInstance().drawOutlinedText(this.graphics, "HELP", 64 - offset, boxY + 3, 17);
      int rowY = boxY + TextRenderer.getInstance().fontBold.getHeight() + 6;
      if (this.helpTopicOpen) {
         this.drawHelpText(rowY);
      } else {
         TextRenderer.getInstance().shadowMode = 0;

         // All banners are drawn before any label, so the text sits on top of the highlight; the
         // labels start 3 pixels lower than the banner rows.
         for(int i = 0; i < TextResources.menuLabels.length; ++i) {
            if (i == this.helpTopicIndex) {
               this.drawBanner(64 - offset, rowY, TextRenderer.getInstance().measureWidth(TextResources.menuLabels[i] + TextResources.space));
            }

            rowY += 15;
         }

         int labelY = boxY + TextRenderer.getInstance().fontBold.getHeight() + 6 + 3;

         for(int i = 0; i < TextResources.menuLabels.length; ++i) {
            TextRenderer.getInstance().drawOutlinedText(this.graphics, TextResources.menuLabels[i], 64 - offset, labelY, 17);
            labelY += 15;
         }

         this.graphics.setClip(0, 0, 176, 160);
         this.canvas.drawLanes(160, GameImages.IDX_BACK, GameImages.IDX_OK);
      }

   }

   /**
    * Scrolls the open help topic one line per key press within the range that keeps the last page
    * full. A step that moves arms the one-frame nudge in drawHelpText; A closes the topic.
    */
   private void updateHelpScroll() {
      int keys = this.canvas.pollKeys();
      if (this.canvas.isUpKey(keys)) {
         --this.helpScroll;
         if (this.helpScroll < 0) {
            this.helpScroll = 0;
         } else {
            this.scrollTimer = 0;
            this.scrollDown = false;
            this.scrollPending = true;
         }
      }

      if (this.canvas.isDownKey(keys)) {
         ++this.helpScroll;
         // A topic with 5 lines or fewer never scrolls. With 8 lines the first shown line stops at
         // 8 - 5 = 3.
         if (TextResources.menuOptions[this.helpTopicIndex].length <= this.visibleHelpLines) {
            this.helpScroll = 0;
         } else if (this.helpScroll > TextResources.menuOptions[this.helpTopicIndex].length - this.visibleHelpLines) {
            this.helpScroll = TextResources.menuOptions[this.helpTopicIndex].length - this.visibleHelpLines;
         } else {
            this.scrollTimer = 0;
            this.scrollDown = true;
            this.scrollPending = true;
         }
      }

      if (this.canvas.isGameAKey(keys)) {
         this.helpTopicOpen = false;
      }

      // Counted on every update, so the nudge shows only on the first one or two frames after a
      // step.
      ++this.scrollTimer;
      this.canvas.clearKeys();
   }

   /**
    * Draws the open topic: the title, the scroll arrows, and the text lines from helpScroll down,
    * 14 pixels apart, clipped above the arrow area.
    */
   private void drawHelpText(int startY) {
      TextRenderer.getInstance().shadowMode = 0;
      int y = startY;
      int anchor = 20;
      int textX = 10;
      int offset = this.canvas.offsetX;
      // A count of 2 centers the lines at x 64 (anchor 17, top and horizontal center); otherwise
      // they are left-aligned at x 10 (anchor 20, top and left).
      if (TextResources.menuOptionCounts[this.helpTopicIndex] == 1) {
         anchor = 20;
         textX = 10;
      } else if (TextResources.menuOptionCounts[this.helpTopicIndex] == 2) {
         anchor = 17;
         textX = 64;
      }

      TextRenderer.getInstance().drawOutlinedText(this.graphics, TextResources.menuLabels[this.helpTopicIndex], 64 - offset, y, 17);
      y += 21;
      // The up arrow shows when lines are hidden above; the down arrow shows when more than 5
      // lines remain from helpScroll, using the count cached when the topic opened.
      if (this.helpScroll > 0) {
         this.graphics.drawImage(GameImages.getInstance().arrowRotA, 64 - offset, y - 2, 33);
      }

      if (this.helpScroll + 5 < this.helpLineCount) {
         this.graphics.drawImage(GameImages.getInstance().arrowRotB, 64 - offset, 130, 17);
      }

      // The clip runs from the first text line down to y 128, so lines past the visible page are
      // cut off rather than drawn over the arrow.
      this.graphics.setClip(0, y, 176, 133 - y - 5);
      // nudge the text for a frame after scrolling
      if (this.scrollTimer < 2 && this.scrollPending) {
         if (this.scrollDown) {
            y += 7;
         } else {
            y -= 7;
         }

         this.scrollPending = false;
      }

      int line = this.helpScroll;

      // Drawing starts at line helpScroll and stops after the topic's last line, so the loop runs
      // at most length - helpScroll times.
      for(int i = 0; i < TextResources.menuOptions[this.helpTopicIndex].length; ++i) {
         TextRenderer.getInstance().drawDropShadowText(this.graphics, TextResources.menuOptions[this.helpTopicIndex][line], textX - offset, y, anchor);
         ++line;
         if (line > TextResources.menuOptions[this.helpTopicIndex].length - 1) {
            break;
         }

         y += 14;
      }

      this.graphics.setClip(0, 0, 176, 160);
      this.canvas.drawLanes(160, GameImages.IDX_BACK, GameImages.IDX_NONE);
   }

   /**
    * Draws the play field. It picks the horizontal pan from ball 0's position, translates the
    * Graphics to that pan, then paints the arena, scoreboard, bumpers, balls, item or puck, both
    * cannons, the banner and the soft keys or pause bar.
    */
   private void drawScene() {
      this.graphics.setClip(0, 0, 176, 160);
      int ballX = Game.getInstance().balls[0].posX;
      int ballWidth = Game.getInstance().balls[0].width;
      // scroll the view horizontally to follow the ball
      if (ballX <= this.canvas.panLeftX) {
         // Near the left edge the pan follows the ball at a third of its speed but never goes
         // above -10: ballX 42 gives -(30)/3 = -10, and ballX 60 gives -16.
         this.canvas.offsetX = -(ballX - 12) / 3;
         if (this.canvas.offsetX > -10) {
            this.canvas.offsetX = -10;
         }
      } else if (ballX + ballWidth >= this.canvas.panRightX) {
         // Past the right threshold the pan starts at -24 and moves left by a third of the
         // overshoot, stopping at -39: an overshoot of 15 gives -87/3 = -29.
         this.canvas.offsetX = (-72 - (ballX + ballWidth - this.canvas.panRightX)) / 3;
         if (this.canvas.offsetX < -39) {
            this.canvas.offsetX = -39;
         }
      } else {
         // In the middle band the pan rests at -24, the same value the other screens reset to.
         this.canvas.offsetX = -24;
      }

      // translate adds to the current translation, so subtracting the current value first leaves
      // the absolute translation equal to offsetX.
      this.graphics.translate(this.canvas.offsetX - this.graphics.getTranslateX(), 0);
      this.drawBackdrop();
      this.drawScoreboard();
      Game.getInstance().bumpers.drawFront(this.graphics);

      // Every ball is drawn, not only the active ones; balls reset by fireShot are left to their
      // own drawing to stay unseen.
      for(int i = 0; i < Game.getInstance().balls.length; ++i) {
         Game.getInstance().balls[i].drawBack(this.graphics);
      }

      if (this.shotCount >= 3) {
         Game.getInstance().puck.draw(this.graphics);
      } else {
         Game.getInstance().powerItem.draw(this.graphics);
      }

      Game.getInstance().leftCannon.paint(this.graphics);
      Game.getInstance().rightCannon.paint(this.graphics);
      if (this.messageText != null) {
         TextRenderer.getInstance().shadowMode = 1;
         if (this.messageText.equals(Game.getInstance().phaseOne)) {
            // The first banner adds the round number, shotCount + 1, after a space.
            TextRenderer.getInstance().drawOutlinedText(this.graphics, Game.getInstance().phaseOne + TextResources.space + (this.shotCount + 1), 64 - this.canvas.offsetX, 80, 17);
         } else {
            // Text drawn at 64 - offsetX cancels the pan, so banners stay centered at screen x 64
            // whichever way the field scrolls.
            TextRenderer.getInstance().drawOutlinedText(this.graphics, this.messageText, 64 - this.canvas.offsetX, 80, 17);
         }
      }

      // In state 25 the options menu draws its own box and soft keys on top of this scene, so this
      // part is skipped.
      if (this.canvas.state != 25) {
         if (this.paused) {
            int barHeight = TextRenderer.getInstance().fontBoldLarge.getHeight() + 10;
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 80 - (barHeight >> 1), 176, barHeight);
            this.graphics.setFont(TextRenderer.getInstance().fontBoldLarge);
            this.graphics.setColor(16777215);
            this.graphics.drawString("PAUSE", 64 - this.canvas.offsetX, 80 - (TextRenderer.getInstance().fontBoldLarge.getHeight() >> 1), 17);
            this.canvas.drawLanes(160, GameImages.IDX_NONE, GameImages.IDX_RESUME);
         } else {
            this.canvas.drawLanes(160, GameImages.IDX_PAUSE, GameImages.IDX_OPTIONS);
         }
      }

   }

   /**
    * Match result screen. After a win it waits 40 frames for the fireworks, then Fire or B reloads
    * the shared images and goes on; after a loss A replays the stage and B saves and quits to the
    * menu.
    */
   private void updateRoundEnd() {
      int keys = this.canvas.pollKeys();
      if (!this.paused) {
         if (this.introTimer < 40) {
            ++this.introTimer;
            return;
         }

         if (this.roundsWon >= this.roundsToWin) {
            if (this.canvas.isFireKey(keys) || this.canvas.isGameBKey(keys)) {
               GameImages.getInstance().releaseGameAssets();
               GameImages.getInstance().loadGameAssets();
               // Winning stage 9 goes to state 14 with the ending music instead of back to stage
               // selection. The next stage was already unlocked in checkRoundEnd.
               if (this.selectedWeapon == 9) {
                  if (SaveManager.getInstance().soundOn) {
                     MusicPlayer.getInstance().playEndingMusic();
                  }

                  this.canvas.state = 14;
                  this.canvas.skipFrame = true;
                  // The pan and translation are reset to -24 before leaving, since the next screen
                  // draws with the Graphics left as this one set it.
                  this.canvas.offsetX = -24;
                  this.graphics.translate(-24 - this.graphics.getTranslateX(), 0);
                  return;
               }

               this.canvas.state = 21;
               this.canvas.skipFrame = true;
               this.canvas.offsetX = -24;
               this.graphics.translate(-24 - this.graphics.getTranslateX(), 0);
               return;
            }
         } else {
            if (this.canvas.isGameAKey(keys)) {
               // Replaying starts loading from phase 0, which reruns resetRound, so the match
               // counters start over with the same stage.
               this.transitionPhase = 0;
               this.canvas.state = 22;
               this.canvas.skipFrame = true;
               this.canvas.offsetX = -24;
               this.graphics.translate(-24 - this.graphics.getTranslateX(), 0);
               SaveManager.getInstance().saveProfile();
            }

            if (this.canvas.isGameBKey(keys)) {
               SaveManager.getInstance().saveScores();
               this.returnToMenu();
               return;
            }
         }
      } else if (this.canvas.isGameBKey(keys)) {
         this.paused = false;
         if (SaveManager.getInstance().soundOn) {
            MusicPlayer.getInstance().playSound();
         }
      }

   }

   /**
    * Draws the result over the still arena: on a win, fireworks during the first 25 of the 40
    * intro frames with the win text; after the intro, the win or loss text with the matching soft
    * keys or the pause bar.
    */
   private void drawRoundEnd() {
      this.graphics.setClip(0, 0, 176, 160);
      this.drawBackdrop();
      Game.getInstance().leftCannon.paint(this.graphics);
      Game.getInstance().rightCannon.paint(this.graphics);
      this.drawScoreboard();
      if (this.introTimer < 40) {
         if (this.roundsWon >= this.roundsToWin) {
            // firework frames for the won round
            if (this.introTimer <= 1) {
               // The firework image holds four 51x47 frames at x 0, 51, 102 and 153. Anchor 3
               // centers each frame on its point, and each burst place plays its frames over a few
               // intro steps.
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 0, 0, 51, 47, 0, 67 - this.canvas.offsetX, 80, 3);
            } else if (this.introTimer <= 3) {
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 51, 0, 51, 47, 0, 67 - this.canvas.offsetX, 80, 3);
            } else if (this.introTimer <= 5) {
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 102, 0, 51, 47, 0, 67 - this.canvas.offsetX, 80, 3);
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 0, 0, 51, 47, 0, 114 - this.canvas.offsetX, 35, 3);
            } else if (this.introTimer <= 6) {
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 153, 0, 51, 47, 0, 67 - this.canvas.offsetX, 80, 3);
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 0, 0, 51, 47, 0, 114 - this.canvas.offsetX, 35, 3);
            } else if (this.introTimer <= 8) {
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 51, 0, 51, 47, 0, 114 - this.canvas.offsetX, 35, 3);
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 0, 0, 51, 47, 0, 50 - this.canvas.offsetX, 100, 3);
            } else if (this.introTimer <= 9) {
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 102, 0, 51, 47, 0, 114 - this.canvas.offsetX, 35, 3);
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 0, 0, 51, 47, 0, 50 - this.canvas.offsetX, 100, 3);
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 0, 0, 51, 47, 0, 60 - this.canvas.offsetX, 140, 3);
            } else if (this.introTimer <= 10) {
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 102, 0, 51, 47, 0, 114 - this.canvas.offsetX, 35, 3);
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 51, 0, 51, 47, 0, 50 - this.canvas.offsetX, 100, 3);
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 0, 0, 51, 47, 0, 60 - this.canvas.offsetX, 140, 3);
            } else if (this.introTimer <= 11) {
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 153, 0, 51, 47, 0, 114 - this.canvas.offsetX, 35, 3);
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 51, 0, 51, 47, 0, 50 - this.canvas.offsetX, 100, 3);
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 51, 0, 51, 47, 0, 60 - this.canvas.offsetX, 140, 3);
            } else if (this.introTimer <= 12) {
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 153, 0, 51, 47, 0, 114 - this.canvas.offsetX, 35, 3);
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 102, 0, 51, 47, 0, 50 - this.canvas.offsetX, 100, 3);
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 51, 0, 51, 47, 0, 60 - this.canvas.offsetX, 140, 3);
            } else if (this.introTimer <= 13) {
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 102, 0, 51, 47, 0, 50 - this.canvas.offsetX, 100, 3);
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 102, 0, 51, 47, 0, 60 - this.canvas.offsetX, 140, 3);
            } else if (this.introTimer <= 14) {
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 153, 0, 51, 47, 0, 50 - this.canvas.offsetX, 100, 3);
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 102, 0, 51, 47, 0, 60 - this.canvas.offsetX, 140, 3);
            } else if (this.introTimer <= 16) {
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 153, 0, 51, 47, 0, 50 - this.canvas.offsetX, 100, 3);
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 0, 0, 51, 47, 0, 110 - this.canvas.offsetX, 120, 3);
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 153, 0, 51, 47, 0, 60 - this.canvas.offsetX, 140, 3);
            } else if (this.introTimer <= 18) {
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 51, 0, 51, 47, 0, 110 - this.canvas.offsetX, 120, 3);
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 0, 0, 51, 47, 0, 30 - this.canvas.offsetX, 25, 3);
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 153, 0, 51, 47, 0, 60 - this.canvas.offsetX, 140, 3);
            } else if (this.introTimer <= 20) {
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 102, 0, 51, 47, 0, 110 - this.canvas.offsetX, 120, 3);
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 51, 0, 51, 47, 0, 30 - this.canvas.offsetX, 25, 3);
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 0, 0, 51, 47, 0, 88 - this.canvas.offsetX, 70, 3);
            } else if (this.introTimer <= 22) {
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 102, 0, 51, 47, 0, 30 - this.canvas.offsetX, 25, 3);
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 51, 0, 51, 47, 0, 88 - this.canvas.offsetX, 70, 3);
            } else if (this.introTimer <= 24) {
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 102, 0, 51, 47, 0, 88 - this.canvas.offsetX, 70, 3);
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 153, 0, 51, 47, 0, 30 - this.canvas.offsetX, 25, 3);
            } else if (this.introTimer <= 25) {
               this.graphics.drawRegion(GameImages.getInstance().firecracker, 153, 0, 51, 47, 0, 88 - this.canvas.offsetX, 70, 3);
            }

            TextRenderer.getInstance().shadowMode = 1;
            TextRenderer.getInstance().drawOutlinedText(this.graphics, Game.getInstance().winText, 64 - this.canvas.offsetX, 80, 17);
            return;
         }
      } else {
         // Only reached once introTimer is 40, which is right away after a loss.
         if (this.roundsWon >= this.roundsToWin) {
            TextRenderer.getInstance().shadowMode = 1;
            TextRenderer.getInstance().drawOutlinedText(this.graphics, Game.getInstance().winText, 64 - this.canvas.offsetX, 80, 17);
            if (this.paused) {
               int barHeight = TextRenderer.getInstance().fontBoldLarge.getHeight() + 10;
               TextRenderer.getInstance().shadowMode = 2;
               this.graphics.setColor(0);
               this.graphics.fillRect(0, 80 - (barHeight >> 1), 176, barHeight);
               this.graphics.setFont(TextRenderer.getInstance().fontBoldLarge);
               this.graphics.setColor(16777215);
               this.graphics.drawString("PAUSE", 64 - this.canvas.offsetX, 80 - (TextRenderer.getInstance().fontBoldLarge.getHeight() >> 1), 17);
               this.canvas.drawLanes(160, GameImages.IDX_NONE, GameImages.IDX_RESUME);
               return;
            }

            this.canvas.drawLanes(160, GameImages.IDX_NONE, GameImages.IDX_OK);
            return;
         }

         TextRenderer.getInstance().shadowMode = 1;
         TextRenderer.getInstance().drawOutlinedText(this.graphics, Game.getInstance().loseText, 64 - this.canvas.offsetX, 80, 17);
         if (this.paused) {
            int barHeight = TextRenderer.getInstance().fontBoldLarge.getHeight() + 10;
            TextRenderer.getInstance().shadowMode = 2;
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 80 - (barHeight >> 1), 176, barHeight);
            this.graphics.setFont(TextRenderer.getInstance().fontBoldLarge);
            this.graphics.setColor(16777215);
            this.graphics.drawString("PAUSE", 64 - this.canvas.offsetX, 80 - (TextRenderer.getInstance().fontBoldLarge.getHeight() >> 1), 17);
            this.canvas.drawLanes(160, GameImages.IDX_NONE, GameImages.IDX_RESUME);
            return;
         }

         this.canvas.drawLanes(160, GameImages.IDX_RESTART, GameImages.IDX_MENU);
      }

   }

   /**
    * Draws the clock or the unlimited image, each side's landing pips and each side's round pips
    * along the top. The drawing is offset against the pan so the scoreboard stays fixed on screen.
    */
   private void drawScoreboard() {
      // With translation offsetX, a point at x - shift lands at screen x - 24 for any pan; at the
      // resting pan of -24, shift is 0.
      int shift = this.canvas.offsetX + 24;
      if (this.timeLimit < 0) {
         this.graphics.drawImage(GameImages.getInstance().unlimitImage, 88 - GameImages.getInstance().unlimitImage.getWidth() / 2 - shift, 1, 0);
      } else {
         // Splits the time into digits: 125 gives 1, 2 and 5, taken from an 8-pixel-wide digit
         // strip at source x 8, 16 and 40.
         int hundreds = this.timeLeft / 100;
         int tens = (this.timeLeft - hundreds * 100) / 10;
         int ones = this.timeLeft - hundreds * 100 - tens * 10;
         this.graphics.drawRegion(GameImages.getInstance().timeImage, hundreds * 8, 0, 8, 10, 0, 76 - shift, 0, 0);
         this.graphics.drawRegion(GameImages.getInstance().timeImage, tens * 8, 0, 8, 10, 0, 84 - shift, 0, 0);
         this.graphics.drawRegion(GameImages.getInstance().timeImage, ones * 8, 0, 8, 10, 0, 92 - shift, 0, 0);
      }

      int leftX = 32 - shift;

      // The left side draws 7 - leftLandings empty pips, then leftLandings filled ones, 6 pixels
      // apart: with 2 landings, 5 empty and then 2 filled.
      for(int i = 0; i < 7 - this.leftLandings; ++i) {
         this.graphics.drawRegion(GameImages.getInstance().scoreImage, 0, 0, 8, 10, 0, leftX, 0, 0);
         leftX += 6;
      }

      for(int i = 0; i < this.leftLandings; ++i) {
         this.graphics.drawRegion(GameImages.getInstance().scoreImage, 16, 0, 8, 10, 0, leftX, 0, 0);
         leftX += 6;
      }

      int rightX = 144 - shift;

      for(int i = 0; i < 7 - this.rightLandings; ++i) {
         // Anchor 24 (top and right) grows the right row leftward from x 144, mirroring the left
         // row.
         this.graphics.drawRegion(GameImages.getInstance().scoreImage, 8, 0, 8, 10, 0, rightX, 0, 24);
         rightX -= 6;
      }

      for(int i = 0; i < this.rightLandings; ++i) {
         this.graphics.drawRegion(GameImages.getInstance().scoreImage, 40, 0, 8, 10, 0, rightX, 0, 24);
         rightX -= 6;
      }

      int hitY = 4;
      int hitX = 25 - shift;

      for(int i = 0; i < this.roundsWon; ++i) {
         // Anchor 36 places each 5x3 pip by its bottom-left corner and anchor 40 by its
         // bottom-right; source row 0 is a filled pip and row 3 an empty one.
         this.graphics.drawRegion(GameImages.getInstance().roundWin, 0, 0, 5, 3, 0, hitX, hitY, 36);
         hitY += 3;
      }

      // Win and loss pips stack down 3 pixels each, up to roundsToWin.
      for(int i = this.roundsWon; i < this.roundsToWin; ++i) {
         this.graphics.drawRegion(GameImages.getInstance().roundWin, 0, 3, 5, 3, 0, hitX, hitY, 36);
         hitY += 3;
      }

      int missY = 4;
      int missX = 151 - shift;

      for(int i = 0; i < this.roundsLost; ++i) {
         this.graphics.drawRegion(GameImages.getInstance().roundWin, 0, 0, 5, 3, 0, missX, missY, 40);
         missY += 3;
      }

      for(int i = this.roundsLost; i < this.roundsToWin; ++i) {
         this.graphics.drawRegion(GameImages.getInstance().roundWin, 0, 3, 5, 3, 0, missX, missY, 40);
         missY += 3;
      }

   }

   /**
    * Options menu during play: the box first grows, then takes keys only when fully open (60),
    * runs the chosen row, and after Resume shrinks back and returns to state 23. While help is
    * shown, updates go to the help handler instead.
    */
   private void updateOptionsMenu() {
      if (this.showingHelp) {
         this.updateHelpMenu();
         return;
      }

      int keys = this.canvas.pollKeys();
      // The gate is 60 exactly. Opening goes 1, 21, 41, 61 (clamped to 60); Resume sets 59 so keys
      // stop at once, then 39, 19, -1 (clamped to 0), and the next update returns to play.
      if (this.menuSlide > 59) {
         if (this.optionsOpen) {
            if (this.canvas.isGameAKey(keys)) {
               // Index 4 confirms quitting to the menu; the other prompt (index 5) quits the
               // application.
               if (this.menuIndex == 4) {
                  SaveManager.getInstance().saveScores();
                  this.returnToMenu();
               } else {
                  this.canvas.stop();
               }

               this.optionsOpen = false;
            }

            if (this.canvas.isGameBKey(keys)) {
               this.optionsOpen = false;
            }
         } else {
            // Up and down wrap over the rows; as in the help list, a wrapping move does not start
            // the banner glide.
            if (this.canvas.isUpKey(keys)) {
               --this.menuIndex;
               if (this.menuIndex < 0) {
                  this.menuIndex = Game.getInstance().optionNames.length - 1;
               } else {
                  this.resetHelpAnimation();
               }
            }

            if (this.canvas.isDownKey(keys)) {
               ++this.menuIndex;
               if (this.menuIndex > Game.getInstance().optionNames.length - 1) {
                  this.menuIndex = 0;
               } else {
                  this.resetHelpAnimation();
               }
            }

            if (this.canvas.isFireKey(keys) || this.canvas.isGameBKey(keys)) {
               switch(this.menuIndex) {
                  case 0:
                     // Resume restarts the sound if it is on and starts the box closing.
                     if (SaveManager.getInstance().soundOn) {
                        MusicPlayer.getInstance().playSound();
                     }

                     this.menuSlide = 59;
                     this.menuSlideSpeed = -20;
                     break;
                  case 1:
                     this.helpTopicIndex = 0;
                     this.showingHelp = true;
                     break;
                  case 2:
                     // The sound toggle is saved straight away, and turning sound on also clears
                     // musicOn.
                     SaveManager.getInstance().soundOn = !SaveManager.getInstance().soundOn;
                     if (SaveManager.getInstance().soundOn) {
                        SaveManager.getInstance().musicOn = false;
                     }

                     SaveManager.getInstance().saveSettings();
                     break;
                  case 3:
                     SaveManager.getInstance().vibrationOn = !SaveManager.getInstance().vibrationOn;
                     SaveManager.getInstance().saveSettings();
                     break;
                  case 4:
                     // Rows 4 and 5 only open the confirmation; the choice is carried out by the A
                     // key on the next updates.
                     this.optionsOpen = true;
                     break;
                  case 5:
                     this.optionsOpen = true;
               }
            }
         }
      } else if (this.menuSlide == 0) {
         this.canvas.state = 23;
         this.canvas.skipFrame = true;
      } else {
         this.menuSlide += this.menuSlideSpeed;
         if (this.menuSlide > 60) {
            this.menuSlide = 60;
         } else if (this.menuSlide < 0) {
            this.menuSlide = 0;
         }
      }

      this.canvas.clearKeys();
   }

   /**
    * Draws the options box over the play scene: the frame sized from menuSlide, the title, the
    * highlight banner, the rows with on/off text for sound and vibration, and the confirmation
    * dialog when open.
    */
   private void drawOptionsMenu() {
      if (this.showingHelp) {
         this.drawHelpMenu();
      } else {
         if (this.menuSlideSpeed < 0) {
            this.graphics.setClip(0, 0, 176, 160);
         } else {
            this.graphics.setClip(0, 201, 176, 7);
         }

         int offset = this.canvas.offsetX;
         this.drawScene();
         int boxY = 80 - this.menuSlide / 5 * 4 - 15;
         int boxHeight = (this.menuSlide << 1) / 5 * 4 + 30;
         this.graphics.setColor(13865984);
         this.graphics.drawLine(0 - offset, boxY - 2, 128 - offset, boxY - 2);
         this.graphics.drawLine(0 - offset, boxY - 1, 128 - offset, boxY - 1);
         this.graphics.drawLine(0 - offset, boxY + boxHeight + 1, 128 - offset, boxY + boxHeight + 1);
         this.graphics.drawLine(0 - offset, boxY + boxHeight + 2, 128 - offset, boxY + boxHeight + 2);
         this.graphics.drawRect(0 - offset, boxY, 126, boxHeight);
         this.graphics.setColor(6643319);
         this.graphics.fillRect(1 - offset, boxY + 1, 125, boxHeight - 1);
         this.graphics.setClip(0, boxY + 2, 176, boxHeight - 4);
         TextRenderer.getInstance().shadowMode = 1;
         TextRenderer.getInstance().drawOutlinedText(this.graphics, "OPTIONS", 64 - offset, boxY + 3, 17);
         TextRenderer.getInstance().shadowMode = 0;
         int rowY = boxY + TextRenderer.getInstance().fontBold.getHeight() + 6;

         String state;
         // The first pass draws only the banner for the selected row, measured on the same string
         // the second pass prints, so its width fits the label, including the on/off text on rows
         // 2 and 3.
         for(int i = 0; i < Game.getInstance().optionNames.length; ++i) {
            state = null;
            switch(i) {
               case 2:
                  if (SaveManager.getInstance().soundOn) {
                     state = SaveManager.onText;
                  } else {
                     state = SaveManager.offText;
                  }
                  break;
               case 3:
                  if (SaveManager.getInstance().vibrationOn) {
                     state = SaveManager.onText;
                  } else {
                     state = SaveManager.offText;
                  }
            }

            if (i == this.menuIndex) {
               if (i >= 2 && i <= 3) {
                  this.drawBanner(64 - offset, rowY, TextRenderer.getInstance().measureWidth(Game.getInstance().optionNames[i] + TextResources.space + state));
               } else if (i == Game.getInstance().optionNames.length - 1) {
                  this.drawBanner(64 - offset, rowY, TextRenderer.getInstance().measureWidth(Game.getInstance().optionNames[i]));
               } else {
                  this.drawBanner(64 - offset, rowY, TextRenderer.getInstance().measureWidth(Game.getInstance().optionNames[i]));
               }
            }

            rowY += 14;
         }

         // Labels start 3 pixels below the banner rows and step 14 pixels, like the banners, so
         // each lines up with its highlight.
         int labelY = boxY + TextRenderer.getInstance().fontBold.getHeight() + 6 + 3;

         for(int i = 0; i < Game.getInstance().optionNames.length; ++i) {
            state = null;
            switch(i) {
               case 2:
                  if (SaveManager.getInstance().soundOn) {
                     state = SaveManager.onText;
                  } else {
                     state = SaveManager.offText;
                  }
                  break;
               case 3:
                  if (SaveManager.getInstance().vibrationOn) {
                     state = SaveManager.onText;
                  } else {
                     state = SaveManager.offText;
                  }
            }

            if (i >= 2 && i <= 3) {
               TextRenderer.getInstance().drawOutlinedText(this.graphics, Game.getInstance().optionNames[i] + TextResources.space + state, 64 - offset, labelY, 17);
            } else if (i == Game.getInstance().optionNames.length - 1) {
               TextRenderer.getInstance().drawOutlinedText(this.graphics, Game.getInstance().optionNames[i], 64 - offset, labelY, 17);
            } else {
               TextRenderer.getInstance().drawOutlinedText(this.graphics, Game.getInstance().optionNames[i], 64 - offset, labelY, 17);
            }

            labelY += 14;
         }

         if (this.optionsOpen) {
            int dialogHeight = TextRenderer.getInstance().fontSmall.getHeight() * 5;
            int dialogY = 80 - dialogHeight / 2;
            this.graphics.setColor(0);
            this.graphics.drawRect(0 - this.canvas.offsetX, dialogY, 127, dialogHeight);
            this.graphics.setColor(16777215);
            this.graphics.drawRect(1 - this.canvas.offsetX, dialogY + 1, 125, dialogHeight - 2);
            this.graphics.setColor(6643319);
            this.graphics.fillRect(2 - this.canvas.offsetX, dialogY + 2, 124, dialogHeight - 3);
            TextRenderer.getInstance().shadowMode = 0;
            // Row 4 shows the quit-to-menu wording; any other row that opened the dialog shows the
            // other prompt.
            if (this.menuIndex == 4) {
               TextRenderer.getInstance().drawOutlinedText(this.graphics, Game.getInstance().exitLine, 64 - offset, 78, 33);
               TextRenderer.getInstance().drawOutlinedText(this.graphics, Game.getInstance().exitButton, 64 - offset, 82, 17);
            } else {
               TextRenderer.getInstance().drawOutlinedText(this.graphics, Game.getInstance().optionLine, 64 - offset, 78, 33);
               TextRenderer.getInstance().drawOutlinedText(this.graphics, Game.getInstance().optionButton, 64 - offset, 82, 17);
            }

            this.graphics.setClip(0, 0, 176, 160);
            this.canvas.drawLanes(160, GameImages.IDX_YES, GameImages.IDX_NO);
         } else {
            this.graphics.setClip(0, 0, 176, 160);
            this.canvas.drawLanes(160, GameImages.IDX_NONE, GameImages.IDX_OK);
         }
      }

   }

   /**
    * Takes one unit off the clock every 15 calls when a positive limit is set, and stops at 0:
    * from timeTick 0, the 15th call finds 14, decrements and resets. A limit of 0 or less leaves
    * the clock alone.
    */
   private void tickTime() {
      if (this.timeLimit > 0) {
         if (this.timeTick == 14) {
            if (this.timeLeft > 0) {
               --this.timeLeft;
            }

            this.timeTick = 0;
         } else {
            ++this.timeTick;
         }
      }

   }

   /**
    * Ends the match once either side reaches roundsToWin. A win adds 10 points for each time unit
    * left and unlocks the next weapon.
    */
   private boolean checkRoundEnd() {
      if (this.roundsWon >= this.roundsToWin) {
         // Each remaining unit adds 10 points: 37 left gives 370. An unlimited clock has a
         // negative timeLeft, and max makes it add nothing.
         Game.getInstance().scores[this.playerIndex].score += Math.max(this.timeLeft, 0) * 10;
         // The ball is re-served so the result screen shows it back at a cannon rather than where
         // the last round ended.
         this.fireShot();
         this.introTimer = 0;
         this.unlockNextStage();
         this.canvas.state = 24;
         this.canvas.skipFrame = true;
         return true;
      } else if (this.roundsLost >= this.roundsToWin) {
         this.fireShot();
         this.introTimer = 40;
         this.canvas.state = 24;
         this.canvas.skipFrame = true;
         return true;
      } else {
         return false;
      }
   }

   /**
    * True only at exactly 0, so an unlimited round, whose timeLeft stays negative, never times
    * out.
    */
   private boolean isTimeUp() {
      if (this.timeLeft == 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Unlocks the weapon after this one, skipping 1, 5 and 6. Weapon 9 unlocks nothing but
    * still saves.
    */
   private void unlockNextStage() {
      // Example: winning stage 4 tries 5, then 6, then 7 and clears initials[7] to 0. Winning a
      // stage marked 2 neither unlocks nor saves.
      if (Game.getInstance().scores[this.playerIndex].initials[this.selectedWeapon] != 2) {
         if (this.selectedWeapon < 9) {
            int next = this.selectedWeapon + 1;
            while (next == 1 || next == 5 || next == 6) {
               ++next;
            }

            Game.getInstance().scores[this.playerIndex].initials[next] = 0;
         }

         SaveManager.getInstance().saveScores();
      }
   }

   /**
    * Starts a three-frame glide of the highlight banner from its last drawn place; drawBanner
    * clears the flag when it finishes.
    */
   private void resetHelpAnimation() {
      this.helpAnimating = true;
      this.helpAnimStep = 0;
   }

   /**
    * Draws the highlight bar behind a menu row as stacked colored lines, with flame images at both
    * ends. While gliding it steps halfway per frame from the last row; otherwise it jumps to the
    * given row.
    */
   private void drawBanner(int centerX, int y, int width) {
      y += 2;
      int bannerY;
      int bannerWidth;
      // glide from the previous banner position and width to the new ones
      if (this.helpAnimating) {
         int startY = this.lastBannerY;
         int startWidth = this.lastBannerWidth;
         // Each step is half the distance, rounded down by the shift: from y 50 to 64 the step is
         // 7, and frames 0, 1 and 2 draw at 50, 57 and 64. An odd distance such as 15 stops one
         // pixel short, and the next plain draw corrects it.
         int stepY = y - this.lastBannerY >> 1;
         int stepWidth = width - startWidth >> 1;
         bannerY = startY + stepY * this.helpAnimStep;
         bannerWidth = startWidth + stepWidth * this.helpAnimStep;
         if (this.helpAnimStep == 2) {
            this.helpAnimating = false;
            this.lastBannerY = bannerY;
            this.lastBannerWidth = bannerWidth;
         }

         ++this.helpAnimStep;
      } else {
         this.lastBannerWidth = width;
         bannerWidth = width;
         bannerY = y;
         this.lastBannerY = y;
      }

      // The bar spans the text width centered on centerX, extended 8 pixels left and 7 right; the
      // flames sit just outside, anchored right at the left end and left at the right end.
      int left = centerX - (bannerWidth >> 1);
      int right = left + bannerWidth;
      bannerY += 4;
      this.graphics.setColor(16768256);
      this.graphics.drawLine(left - 8, bannerY - 3, right + 7, bannerY - 3);

      for(int i = 5; i < 9; ++i) {
         this.graphics.drawLine(left - 8, bannerY + i, right + 7, bannerY + i);
      }

      this.graphics.setColor(16772673);
      this.graphics.drawLine(left - 8, bannerY - 2, right + 7, bannerY - 2);

      for(int i = 0; i < 3; ++i) {
         this.graphics.drawLine(left - 8, bannerY + i + 2, right + 7, bannerY + i + 2);
      }

      this.graphics.setColor(16777089);
      this.graphics.drawLine(left - 8, bannerY, right + 7, bannerY);

      for(int i = 2; i > 0; --i) {
         this.graphics.drawLine(left - 8, bannerY - i, right + 7, bannerY - i);
         this.graphics.drawLine(left - 8, bannerY + i, right + 7, bannerY + i);
      }

      this.graphics.setColor(15317248);
      this.graphics.drawLine(left - 8, bannerY + 2 + 7, right + 7, bannerY + 2 + 7);
      this.graphics.drawLine(left - 8, bannerY + 2 + 8, right + 7, bannerY + 2 + 8);
      // Flames cycle every 6 draws: counts 0 to 2 show frames 0 and 3, and counts 3 to 5 show
      // frames 1 and 2, with count 5 resetting to 0.
      if (this.fireFrame <= 2) {
         this.graphics.drawRegion(GameImages.getInstance().selectBar, 0, 0, 10, 20, 0, left - 8, bannerY - 6, 24);
         this.graphics.drawRegion(GameImages.getInstance().selectBar, 30, 0, 10, 20, 0, right + 8, bannerY - 6, 20);
         ++this.fireFrame;
      } else if (this.fireFrame < 5) {
         this.graphics.drawRegion(GameImages.getInstance().selectBar, 10, 0, 10, 20, 0, left - 8, bannerY - 6, 24);
         this.graphics.drawRegion(GameImages.getInstance().selectBar, 20, 0, 10, 20, 0, right + 8, bannerY - 6, 20);
         ++this.fireFrame;
      } else if (this.fireFrame >= 5) {
         this.graphics.drawRegion(GameImages.getInstance().selectBar, 10, 0, 10, 20, 0, left - 8, bannerY - 6, 24);
         this.graphics.drawRegion(GameImages.getInstance().selectBar, 20, 0, 10, 20, 0, right + 8, bannerY - 6, 20);
         this.fireFrame = 0;
      }

   }

   /**
    * Leaves the game for the main menu scene: it pauses music if sound is on, resets the pan and
    * translation to -24, frees the game images, and asks the menu scene to restart its startup
    * from step 0.
    */
   public final void returnToMenu() {
      if (SaveManager.getInstance().soundOn) {
         MusicPlayer.getInstance().pause();
      }

      this.canvas.offsetX = -24;
      this.graphics.translate(-24 - this.graphics.getTranslateX(), 0);
      GameImages.getInstance().releaseGameAssets();
      this.canvas.scene.fromSaved = true;
      this.canvas.scene.startupStep = 0;
      this.canvas.scene.progress = 0;
      this.canvas.skipFrame = true;
      this.canvas.state = 1;
   }
}
