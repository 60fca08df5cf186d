/*
 * Runs a two-device ball game over a Bluetooth L2CAP link, with one device acting as host and the
 * other as guest; each side moves a cannon, and a ball leaving the field at the top or bottom
 * scores a point. Each frame, update() dispatches on canvas.state (31 planning, 32 loading, 33
 * play, 34 result, 35 in-game menu) and render() draws the matching screen, or the link-lost
 * screen once running is cleared. The two sides work in lockstep. The host waits for the guest's
 * key packet, advances the simulation with both players' keys, and replies with a full-state
 * packet; the guest waits for that packet, copies the state, and replies with its own keys. The
 * guest draws the field mirrored, and the host applies the guest's direction keys reversed to
 * match. A failed read, send or parse calls disconnect(), after which only the link-lost screen
 * runs until the player returns to the main menu.
 */
package unnamed;

import com.bluette.midp.cannonball.Cannonball;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.bluetooth.L2CAPConnection;
import javax.microedition.lcdui.Graphics;

/**
 * Keeps all session state in fields shared by the update and draw methods. Each update method has
 * a host branch and a guest branch, selected by isHost; the draw methods mostly read what those
 * branches leave behind.
 */
public final class BluetoothGame
{
    /**
     * The canvas's shared Graphics. drawPlayfield and the state exits set its horizontal
     * translation, and draw code subtracts offsetX from x values that should stay fixed on screen,
     * which cancels that translation.
     */
    private final Graphics graphics;
    private final GameCanvas canvas;
    /**
     * Result of canvas.countIdleFrame() from the last planning, menu or help update. drawPlanning
     * shows the portrait of the side that is not choosing the level only when that side is ready
     * or this flag is set.
     */
    private boolean keyHeld;
    /**
     * Points scored in the current round by each side. Outside a tie round, 7 ends the round. Each
     * count travels to the guest as a single decimal digit of the packed score, so it has to stay
     * below 10.
     */
    private int leftHits;
    private int rightHits;
    /**
     * Rounds won in the current match; when either reaches roundsToWin, the match ends and the
     * result screen follows.
     */
    private int leftRoundsWon;
    private int rightRoundsWon;
    /**
     * Selects the branch of every update method: the host runs the simulation and sends full
     * state, while the guest copies that state and sends only its keys.
     */
    public boolean isHost;
    /**
     * True when the left side, the host's player, chooses the level in planning. The chooser's
     * ready key only sets its flag and only once the other side is ready; the other side's ready
     * key toggles.
     */
    private boolean leftIsLocal;
    /**
     * Only the length of this array is used, as the level count: levelIndex wraps between 0 and
     * length - 1.
     */
    private int[] slotIndexes;
    private L2CAPConnection connection;
    /**
     * Loading step, 0 to 7, during state 32; drawLoadingBar turns it into the bar width.
     */
    private int phase;
    /**
     * True while the help panel replaces the options list in state 35.
     */
    private boolean helpOpen;
    /**
     * True once a help topic is open; updateHelpTopics then passes each frame to updateHelpScroll.
     */
    private boolean helpScrolling;
    /**
     * Index of the selected help topic into TextResources.menuLabels and menuOptions.
     */
    private int helpTopic;
    /**
     * Index of the first visible help line, from 0 to the topic's line count minus visibleLines.
     */
    private int helpScroll;
    /**
     * Line count of the open help topic, used only to decide whether drawHelpTopic shows the down
     * arrow.
     */
    private int helpLineCount;
    /**
     * Frames since the last help scroll step; drawHelpTopic offsets the text only while this is
     * below 2.
     */
    private int scrollTimer;
    /**
     * Set when helpScroll actually moves, and cleared by drawHelpTopic after it draws one offset
     * frame.
     */
    private boolean scrollAnimating;
    /**
     * Direction of the last help scroll step; it chooses whether the offset frame is drawn 7
     * pixels lower or higher.
     */
    private boolean scrollDown;
    private int visibleLines;
    /**
     * Frames spent waiting for a packet. Each update resets it to 0 when a packet is handled and
     * increments it on every frame without one.
     */
    private int frameCounter;
    /**
     * Chosen level, 0 to 9. The planning keys skip 1, 5 and 6, and only level 9 gets three rounds
     * to win and the puck stages.
     */
    private int levelIndex;
    /**
     * On the host, its own key bits, polled at the end of one exchanged frame and applied on the
     * next. The host's heartbeat branch also sends them.
     */
    private int currentInput;
    /**
     * Round number within the match, starting at 0. The phaseOne banner shows stage + 1, and
     * stages 3 and above use the puck instead of the power item.
     */
    private int stage;
    /**
     * Set when a time-up round ends with equal hits; the clock then stops and the next point
     * decides the round.
     */
    private boolean tieRound;
    /**
     * Number of balls in play at the front of Game.balls; setupCannons resets it to 1, and
     * power-item pickups raise it.
     */
    private int activeBalls;
    /**
     * Rounds a side must win: 3 on level 9, otherwise 2. It is also the number of round markers
     * drawn for each side.
     */
    private int roundsToWin;
    /**
     * Set when a round award makes isMatchOver true; the next frame with no banner moves to the
     * result screen.
     */
    private boolean gameOver;
    /**
     * Frames the current banner has been shown; each banner moves on once this passes 15.
     */
    private int messageTimer;
    /**
     * Time limit taken from the settings table. Only startSession's host branch assigns it, so on
     * the guest it keeps its initial 0.
     */
    private int timeLimit;
    /**
     * Countdown for the round, reset to timeLimit by resetTurn. On the host a negative value means
     * no limit; it is sent as 999, which the guest turns back into -1.
     */
    private int timeLeft;
    /**
     * Chooses which cannon gets the ball in the next setupCannons call. That call flips the flag,
     * so the serve alternates after each point.
     */
    private boolean attachToY;
    /**
     * Current banner text, or null during play. The update methods compare it by equals with
     * Game's phase strings to pick the next step.
     */
    private String message;
    /**
     * On the host, the count of full-state packets it has sent; the guest overwrites its copy with
     * the count read from each host packet.
     */
    private int sequenceNumber;
    /**
     * On the guest, the count of heartbeats it has sent; the host overwrites its copy with the
     * count read from each guest packet.
     */
    private int localSequence;
    /**
     * Set by readPacket to whether a packet was read this frame; each update method branches on it
     * right after receiving.
     */
    private boolean packetReceived;
    /**
     * Cannon choices for the left and right sides, each 0 to 8 and wrapping at both ends.
     */
    private int leftSelection;
    private int rightSelection;
    /**
     * Ready flags for planning and the result screen. Both set in planning starts loading; either
     * set on the result screen returns to planning.
     */
    private boolean leftReady;
    private boolean rightReady;
    /**
     * Pause flag last received from the peer. While it is set, play and loading stop advancing and
     * a pause banner is drawn.
     */
    public boolean remotePaused;
    /**
     * On the host, the guest's keys from the latest handshake, cleared at the start of each host
     * update. On the guest, its own keys, polled for the next heartbeat.
     */
    private int pendingInput;
    /**
     * Set when the left side scores. It is sent to the guest in the next full-state packet and
     * then cleared, so the guest vibrates once for each such point.
     */
    private boolean shotFired;
    /**
     * 1 on frames where the power item touched a cannon, otherwise 0. Each applyPowerUp call
     * rewrites it, and it is sent to the guest.
     */
    private int impactFlag;
    /**
     * Selected row of the options menu, an index into Game.optionNames.
     */
    private int menuCursor;
    /**
     * How far the menu panel is open, from 0 to 60. drawMenu and drawHelp derive the panel's top
     * and height from it, and menu keys are read only above 59.
     */
    private int slideOffset;
    /**
     * +20 while the menu panel opens, -20 while it closes.
     */
    private int slideSpeed;
    /**
     * True while the yes/no dialog is up in planning or the options menu; the packets report it as
     * a pause.
     */
    private boolean dialogOpen;
    /**
     * True for the three frames in which the selection cursor slides to a new row.
     */
    private boolean moveAnimating;
    /**
     * Frame of the cursor slide, 0 to 2.
     */
    private int moveStep;
    /**
     * Where and how wide the cursor was last drawn; this is the start point of the next slide.
     */
    private int cursorY;
    private int cursorWidth;
    /**
     * Frame counter for the cursor's end caps, cycling from 0 to 5.
     */
    private int blinkFrame;
    /**
     * Frames on the result screen. The host ignores keys until it reaches 40, and the fireworks
     * use its first 26 values.
     */
    private int introFrame;
    /**
     * Local pause; while it is set, play freezes and the PAUSE bar is drawn.
     */
    public boolean paused;
    /**
     * Frames since the clock last ticked, 0 to 14.
     */
    private int timeTick;
    /**
     * Cleared by disconnect; while false, update and render run only the link-lost handlers.
     */
    private boolean running;

    /**
     * Keeps the canvas and its Graphics for the life of the object. Every draw method paints
     * through this Graphics, including the translation set by drawPlayfield.
     */
    public BluetoothGame(GameCanvas gameCanvas) {
        helpScroll = 0;
        helpLineCount = 0;
        scrollTimer = 0;
        // Five help lines fit in the scroll area. updateHelpScroll caps helpScroll with this
        // value, while drawHelpTopic tests the literal 5 for its down arrow.
        visibleLines = 5;
        canvas = gameCanvas;
        graphics = gameCanvas.canvasGraphics;
        // Ten entries, matching the level count used by the planning level picker.
        slotIndexes = new int[10];
    }

    /**
     * Host sets timeLimit from the time-limit setting; the guest sends a heartbeat at
     * once since the host waits for the first packet.
     */
    public final void startSession(boolean host, L2CAPConnection conn) {
        // Re-arms the session after a disconnect: running must be true before update and render
        // leave the link-lost screen.
        running = true;
        if (conn == null) {
            System.out.println("con is null");
        }
        isHost = host;
        connection = conn;
        paused = false;
        frameCounter = 0;
        dialogOpen = false;
        helpOpen = false;
        remotePaused = false;
        // At session start the host's side chooses the first level.
        leftIsLocal = true;
        if (host) {
            // timeLimitIndex must be a valid index into timeLimits.
            timeLimit = SaveManager.timeLimits[SaveManager.getInstance().timeLimitIndex];
            // The host starts counting its own packets from 0 and holds -1 for the guest's count
            // until the first heartbeat arrives; the guest does the reverse.
            sequenceNumber = 0;
            localSequence = -1;
        }
        else {
            sequenceNumber = -1;
            localSequence = 0;
            sendHeartbeat();
        }
    }

    /**
     * Runs one frame of the handler for the current screen; states outside 31 to 35 do nothing
     * here. Once running is false, the link-lost handler runs whatever the state.
     */
    public final void update() {
        if (running) {
            switch (canvas.state) {
                case 31: {
                    updatePlanning();
                    break;
                }
                case 32: {
                    advancePhase();
                    break;
                }
                case 33: {
                    updateRound();
                    break;
                }
                case 34: {
                    updateResult();
                    break;
                }
                case 35: {
                    updateMenu();
                    break;
                }
            }
        }
        else {
            updateLinkLost();
        }
    }

    /**
     * Draws the screen matching update's dispatch. When not running, drawLinkLost repaints the
     * last screen and puts the status bar over it.
     */
    public final void render() {
        if (running) {
            switch (canvas.state) {
                case 31: {
                    drawPlanning();
                    break;
                }
                case 32: {
                    drawLoadingBar();
                    break;
                }
                case 33: {
                    drawPlayfield();
                    break;
                }
                case 34: {
                    drawResult();
                    break;
                }
                case 35: {
                    drawMenu();
                    break;
                }
            }
        }
        else {
            drawLinkLost();
        }
    }

    /**
     * Loads the match one phase per exchanged frame, so both devices step through the same loads
     * in the same order. Phase 1 collects garbage, 2 to 4 load images, 5 builds the level and the
     * first serve, and 7 starts play. Phases 0 and 6 only advance the counter.
     */
    private void advancePhase() {
        if (isHost) {
            // Clearing pendingInput first means a frame with no packet carries no stale guest
            // keys; receiveHandshake refills it only when a packet is read.
            pendingInput = 0;
            receiveHandshake();
            if (canvas.ready2) {
                canvas.ready2 = false;
            }
            if (packetReceived) {
                // While the window is hidden or the peer is paused, no loading step runs, but the
                // packet is still answered below so the exchange keeps moving.
                if (!canvas.hidden && !remotePaused) {
                    MusicPlayer.getInstance().pause();
                    switch (phase) {
                        case 1: {
                            try {
                                System.gc();
                                Thread.sleep(100L);
                            }
                            catch (Exception ex) {}
                            break;
                        }
                        case 2: {
                            GameImages.getInstance().loadBackground(levelIndex);
                            break;
                        }
                        case 3: {
                            // The device's own player's selection goes first: leftSelection here,
                            // and rightSelection in the guest branch.
                            GameImages.getInstance().loadCannonBot(leftSelection, rightSelection);
                            GameImages.getInstance().loadBallAssets();
                            break;
                        }
                        case 4: {
                            GameImages.getInstance().loadStadiumAssets();
                            GameImages.getInstance().loadItemAssets();
                            break;
                        }
                        case 5: {
                            startLevel();
                            resetTurn();
                            setupCannons();
                            break;
                        }
                        case 7: {
                            if (SaveManager.getInstance().soundOn) {
                                MusicPlayer.getInstance().playSound();
                            }
                            canvas.state = 33;
                            canvas.skipFrame = true;
                            break;
                        }
                    }
                    // Phase stops at 7, which keeps the loading bar at its full 114 pixels while
                    // the state switch takes effect.
                    if (phase < 7) {
                        ++phase;
                    }
                }
                // ready2 is raised only on frames that handled a packet, or while the peer is
                // paused; stalled frames lower it.
                canvas.ready2 = true;
                sendFullState();
                ++sequenceNumber;
                // Keys polled here are applied on the host's next exchanged frame, after the
                // guest's reply arrives.
                currentInput = canvas.pollKeysNow();
                frameCounter = 0;
            }
            else {
                if (remotePaused) {
                    canvas.ready2 = true;
                }
                else {
                    canvas.ready2 = false;
                }
                if (frameCounter == 0) {
                    System.currentTimeMillis();
                }
                ++frameCounter;
            }
            return;
        }
        // The phase itself is not sent to the guest. The guest advances its own counter once per
        // host packet and stays in step because each host packet answers one guest heartbeat.
        receiveState();
        if (canvas.ready2) {
            canvas.ready2 = false;
        }
        if (packetReceived) {
            if (!canvas.hidden && !remotePaused) {
                MusicPlayer.getInstance().pause();
                switch (phase) {
                    case 1: {
                        try {
                            System.gc();
                            Thread.sleep(100L);
                        }
                        catch (Exception ex2) {}
                        break;
                    }
                    case 2: {
                        GameImages.getInstance().loadBackground(levelIndex);
                        break;
                    }
                    case 3: {
                        GameImages.getInstance().loadCannonBot(rightSelection, leftSelection);
                        GameImages.getInstance().loadBallAssets();
                        break;
                    }
                    case 4: {
                        GameImages.getInstance().loadStadiumAssets();
                        GameImages.getInstance().loadItemAssets();
                        break;
                    }
                    case 5: {
                        startLevel();
                        resetTurn();
                        setupCannons();
                        break;
                    }
                    case 7: {
                        if (SaveManager.getInstance().soundOn) {
                            MusicPlayer.getInstance().playSound();
                        }
                        canvas.state = 33;
                        canvas.skipFrame = true;
                        break;
                    }
                }
                if (phase < 7) {
                    ++phase;
                }
            }
            canvas.ready2 = true;
            // The guest counts its heartbeat, polls the keys that travel with it, and replies; the
            // host acts on those keys in its next frame.
            ++localSequence;
            pendingInput = canvas.pollKeysNow();
            sendHeartbeat();
            frameCounter = 0;
        }
        else {
            if (remotePaused) {
                canvas.ready2 = true;
            }
            else {
                canvas.ready2 = false;
            }
            if (frameCounter == 0) {
                System.currentTimeMillis();
            }
            ++frameCounter;
        }
    }

    private void drawLoadingBar() {
        graphics.setClip(0, 0, 176, 160);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 160);
        graphics.setColor(16777215);
        TextRenderer.getInstance().shadowMode = 0;
        TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.scoreLabel, 88, 75, 33);
        // Example: phase 0 draws no fill, phase 3 gives 3 * 114 / 7 = 48 pixels, and phase 7 fills
        // all 114.
        final int barWidth = phase * 114 / 7;
        graphics.setColor(0);
        // The black frame, white inset and coloured fill are nested 1 pixel apart, so the
        // 114-pixel fill fits inside the 116-pixel inset.
        graphics.fillRect(29, 82, 118, 8);
        graphics.setColor(16777215);
        graphics.fillRect(30, 83, 116, 6);
        graphics.setColor(13929582);
        graphics.fillRect(31, 84, barWidth, 4);
    }

    /**
     * Opens the in-game options panel over the playfield. It clears help and the dialog and starts
     * the slide at 1, growing by 20 per frame (1, 21, 41, then 61 capped to 60). The panel's
     * arrival is then handled by updateMenu in state 35.
     */
    private void openMenu() {
        helpOpen = false;
        dialogOpen = false;
        menuCursor = 0;
        slideOffset = 1;
        slideSpeed = 20;
        canvas.state = 35;
        canvas.skipFrame = true;
        MusicPlayer.getInstance().pause();
    }

    /**
     * Runs one play frame. On the host, with a packet from the guest, it handles pause and menu
     * keys, then steps the banner sequence or the game, and replies with full state. The guest
     * runs the same banner and round logic on the hits and time it received, but no simulation.
     * Without a packet neither side advances, except for local pause and menu keys while the peer
     * is paused.
     */
    private void updateRound() {
        if (isHost) {
            pendingInput = 0;
            receiveHandshake();
            if (canvas.ready2) {
                canvas.ready2 = false;
            }
            if (packetReceived) {
                if (!canvas.hidden) {
                    if (!paused) {
                        // The host's local menu and pause keys are checked first, so a frame that
                        // opens the menu or pauses does not also move the cannons.
                        if (canvas.isGameBKey(currentInput)) {
                            openMenu();
                        }
                        else if (canvas.isGameAKey(currentInput)) {
                            paused = true;
                            MusicPlayer.getInstance().pause();
                        }
                        else if (!remotePaused) {
                            // Banners advance every 16 frames: phaseOne then phaseTwo before play;
                            // phaseThree/Four award a round; phaseFive settles an
                            // time-up turn by hits, with ties going to phaseSix and a tie
                            // round.
                            if (message != null) {
                                if (message.equals(Game.getInstance().phaseOne)) {
                                    if (messageTimer > 15) {
                                        messageTimer = 0;
                                        message = Game.getInstance().phaseTwo;
                                    }
                                    else {
                                        ++messageTimer;
                                    }
                                }
                                else if (message.equals(Game.getInstance().phaseTwo)) {
                                    if (messageTimer > 15) {
                                        messageTimer = 0;
                                        message = null;
                                    }
                                    else {
                                        ++messageTimer;
                                    }
                                }
                                else if (message.equals(Game.getInstance().phaseThree)) {
                                    // A round is awarded only after its banner has run its full
                                    // time; then either the match ends, or the stage advances and
                                    // the next round is set up.
                                    if (messageTimer > 15) {
                                        ++leftRoundsWon;
                                        tieRound = false;
                                        gameOver = isMatchOver();
                                        message = null;
                                        if (!gameOver) {
                                            advanceStage();
                                            resetTurn();
                                            setupCannons();
                                        }
                                    }
                                    else {
                                        ++messageTimer;
                                    }
                                }
                                else if (message.equals(Game.getInstance().phaseFour)) {
                                    if (messageTimer > 15) {
                                        ++rightRoundsWon;
                                        tieRound = false;
                                        gameOver = isMatchOver();
                                        message = null;
                                        if (!gameOver) {
                                            advanceStage();
                                            resetTurn();
                                            setupCannons();
                                        }
                                    }
                                    else {
                                        ++messageTimer;
                                    }
                                }
                                else if (message.equals(Game.getInstance().phaseFive)) {
                                    // Time-up is settled by hits. Example: 4 to 2 awards the left
                                    // side, and 3 to 3 shows phaseSix and starts a tie round.
                                    if (messageTimer > 15) {
                                        if (leftHits > rightHits) {
                                            message = Game.getInstance().phaseThree;
                                            messageTimer = 0;
                                        }
                                        else if (leftHits < rightHits) {
                                            message = Game.getInstance().phaseFour;
                                            messageTimer = 0;
                                        }
                                        else {
                                            message = Game.getInstance().phaseSix;
                                            messageTimer = 0;
                                            tieRound = true;
                                        }
                                    }
                                    else {
                                        ++messageTimer;
                                    }
                                }
                                else if (message.equals(Game.getInstance().phaseSix)) {
                                    if (messageTimer > 15) {
                                        message = null;
                                    }
                                    else {
                                        ++messageTimer;
                                    }
                                }
                            }
                            else {
                                // canPlay drops to false on any frame that ends the round or the
                                // match, so nothing moves while the banner is up.
                                boolean canPlay = true;
                                if (gameOver) {
                                    // The match is over: the serve is reset for the result
                                    // screen's drawing, and both ready flags are cleared so the
                                    // winner must press again there.
                                    if (leftRoundsWon >= roundsToWin) {
                                        setupCannons();
                                        introFrame = 0;
                                        canvas.state = 34;
                                        canvas.skipFrame = true;
                                        rightReady = (leftReady = false);
                                    }
                                    else if (rightRoundsWon >= roundsToWin) {
                                        setupCannons();
                                        introFrame = 0;
                                        canvas.state = 34;
                                        canvas.skipFrame = true;
                                        rightReady = (leftReady = false);
                                    }
                                    canPlay = false;
                                }
                                // In a tie round the next point decides it, so the clock stops
                                // and play continues until hits differ.
                                if (tieRound) {
                                    if (leftHits > rightHits) {
                                        message = Game.getInstance().phaseThree;
                                        messageTimer = 0;
                                        canPlay = false;
                                    }
                                    else if (leftHits < rightHits) {
                                        message = Game.getInstance().phaseFour;
                                        messageTimer = 0;
                                        canPlay = false;
                                    }
                                }
                                else {
                                    // The clock runs only outside tie rounds. Time-up is checked
                                    // before the 7-hit limit, so it wins when both happen in the
                                    // same frame.
                                    tickTime();
                                    if (isTimeUp()) {
                                        message = Game.getInstance().phaseFive;
                                        messageTimer = 0;
                                        canPlay = false;
                                    }
                                    else if (leftHits >= 7) {
                                        message = Game.getInstance().phaseThree;
                                        messageTimer = 0;
                                        canPlay = false;
                                    }
                                    else if (rightHits >= 7) {
                                        message = Game.getInstance().phaseFour;
                                        messageTimer = 0;
                                        canPlay = false;
                                    }
                                }
                                if (canPlay) {
                                    // The host's own keys drive the left cannon directly. Fire
                                    // releases the held ball; without fire, the cannon's state
                                    // ticks instead.
                                    if (canvas.isRightKey(currentInput)) {
                                        Game.getInstance().leftCannon.moveRight();
                                    }
                                    if (canvas.isLeftKey(currentInput)) {
                                        Game.getInstance().leftCannon.moveLeft();
                                    }
                                    if (canvas.isUpKey(currentInput)) {
                                        Game.getInstance().leftCannon.moveUp();
                                    }
                                    if (canvas.isDownKey(currentInput)) {
                                        Game.getInstance().leftCannon.moveDown();
                                    }
                                    if (canvas.isFireKey(currentInput)) {
                                        Game.getInstance().leftCannon.release();
                                    }
                                    else {
                                        Game.getInstance().leftCannon.tickState();
                                    }
                                    // The guest's keys arrive mirrored: its right and up are
                                    // applied as this cannon's left and down, matching the guest's
                                    // flipped view of the field.
                                    if (canvas.isRightKey(pendingInput)) {
                                        Game.getInstance().rightCannon.moveLeft();
                                    }
                                    if (canvas.isLeftKey(pendingInput)) {
                                        Game.getInstance().rightCannon.moveRight();
                                    }
                                    if (canvas.isUpKey(pendingInput)) {
                                        Game.getInstance().rightCannon.moveDown();
                                    }
                                    if (canvas.isDownKey(pendingInput)) {
                                        Game.getInstance().rightCannon.moveUp();
                                    }
                                    if (canvas.isFireKey(pendingInput)) {
                                        Game.getInstance().rightCannon.release();
                                    }
                                    else {
                                        Game.getInstance().rightCannon.tickState();
                                    }
                                    // Both cannons update after both sets of keys have been
                                    // applied. Next comes the active item, then the balls through
                                    // checkCannonHits, which may score and reset the serve, and
                                    // finally the bumpers.
                                    Game.getInstance().leftCannon.update();
                                    Game.getInstance().rightCannon.update();
                                    // Stages 3 and 4, reached only on level 9, use the puck;
                                    // earlier stages use the power item and its pickups.
                                    if (stage >= 3) {
                                        Game.getInstance().puck.update();
                                    }
                                    else {
                                        Game.getInstance().powerItem.update();
                                        applyPowerUp();
                                    }
                                    checkCannonHits();
                                    Game.getInstance().bumpers.update();
                                }
                            }
                        }
                    }
                    else if (canvas.isGameBKey(currentInput)) {
                        // The game-B key resumes a local pause; music restarts only when the peer
                        // is not paused as well.
                        paused = false;
                        if (SaveManager.getInstance().soundOn && !remotePaused) {
                            MusicPlayer.getInstance().playSound();
                        }
                    }
                }
                else {
                    // A hidden window pauses the game locally; the next full-state packet carries
                    // that pause to the guest.
                    paused = true;
                }
                canvas.ready2 = true;
                sendFullState();
                ++sequenceNumber;
                currentInput = canvas.pollKeysNow();
                frameCounter = 0;
                return;
            }
            // With the peer paused and nothing received, the host still reads its own keys, so it
            // can pause, resume or open the menu without a packet exchange.
            if (remotePaused) {
                currentInput = canvas.pollKeysNow();
                if (!paused) {
                    if (canvas.isGameBKey(currentInput)) {
                        openMenu();
                    }
                    else if (canvas.isGameAKey(currentInput)) {
                        paused = true;
                        MusicPlayer.getInstance().pause();
                    }
                }
                else if (canvas.isGameBKey(currentInput)) {
                    paused = false;
                    if (SaveManager.getInstance().soundOn && !remotePaused) {
                        MusicPlayer.getInstance().playSound();
                    }
                }
                canvas.ready2 = true;
            }
            else {
                canvas.ready2 = false;
            }
            if (frameCounter == 0) {
                System.currentTimeMillis();
            }
            ++frameCounter;
            return;
        }
        // Guest branch: pendingInput holds the keys polled at the end of the guest's last
        // exchanged frame. The menu and pause keys act on them locally, while movement reaches the
        // host through the heartbeat.
        receiveState();
        if (canvas.ready2) {
            canvas.ready2 = false;
        }
        if (packetReceived) {
            if (!canvas.hidden) {
                if (!paused) {
                    if (canvas.isGameBKey(pendingInput)) {
                        openMenu();
                    }
                    else if (canvas.isGameAKey(pendingInput)) {
                        paused = true;
                        MusicPlayer.getInstance().pause();
                    }
                    else if (!remotePaused) {
                        // The guest decides its banners from the hits and time copied from the
                        // last host packet; it counts rounds with the same rules as the host.
                        if (message != null) {
                            if (message.equals(Game.getInstance().phaseOne)) {
                                if (messageTimer > 15) {
                                    messageTimer = 0;
                                    message = Game.getInstance().phaseTwo;
                                }
                                else {
                                    ++messageTimer;
                                }
                            }
                            else if (message.equals(Game.getInstance().phaseTwo)) {
                                if (messageTimer > 15) {
                                    messageTimer = 0;
                                    message = null;
                                }
                                else {
                                    ++messageTimer;
                                }
                            }
                            else if (message.equals(Game.getInstance().phaseThree)) {
                                if (messageTimer > 15) {
                                    tieRound = false;
                                    ++leftRoundsWon;
                                    gameOver = isMatchOver();
                                    message = null;
                                    if (!gameOver) {
                                        advanceStage();
                                        resetTurn();
                                        setupCannons();
                                    }
                                }
                                else {
                                    ++messageTimer;
                                }
                            }
                            else if (message.equals(Game.getInstance().phaseFour)) {
                                if (messageTimer > 15) {
                                    tieRound = false;
                                    ++rightRoundsWon;
                                    gameOver = isMatchOver();
                                    message = null;
                                    if (!gameOver) {
                                        advanceStage();
                                        resetTurn();
                                        setupCannons();
                                    }
                                }
                                else {
                                    ++messageTimer;
                                }
                            }
                            else if (message.equals(Game.getInstance().phaseFive)) {
                                if (messageTimer > 15) {
                                    if (leftHits > rightHits) {
                                        message = Game.getInstance().phaseThree;
                                        messageTimer = 0;
                                    }
                                    else if (leftHits < rightHits) {
                                        message = Game.getInstance().phaseFour;
                                        messageTimer = 0;
                                    }
                                    else {
                                        message = Game.getInstance().phaseSix;
                                        messageTimer = 0;
                                        tieRound = true;
                                    }
                                }
                                else {
                                    ++messageTimer;
                                }
                            }
                            else if (message.equals(Game.getInstance().phaseSix)) {
                                if (messageTimer > 15) {
                                    message = null;
                                }
                                else {
                                    ++messageTimer;
                                }
                            }
                        }
                        else {
                            if (gameOver) {
                                if (leftRoundsWon >= roundsToWin) {
                                    setupCannons();
                                    introFrame = 0;
                                    canvas.state = 34;
                                    canvas.skipFrame = true;
                                    rightReady = (leftReady = false);
                                }
                                else if (rightRoundsWon >= roundsToWin) {
                                    setupCannons();
                                    introFrame = 0;
                                    canvas.state = 34;
                                    canvas.skipFrame = true;
                                    rightReady = (leftReady = false);
                                }
                            }
                            if (tieRound) {
                                if (leftHits > rightHits) {
                                    message = Game.getInstance().phaseThree;
                                    messageTimer = 0;
                                }
                                else if (leftHits < rightHits) {
                                    message = Game.getInstance().phaseFour;
                                    messageTimer = 0;
                                }
                            }
                            else if (isTimeUp()) {
                                message = Game.getInstance().phaseFive;
                                messageTimer = 0;
                            }
                            else if (leftHits >= 7) {
                                message = Game.getInstance().phaseThree;
                                messageTimer = 0;
                            }
                            else if (rightHits >= 7) {
                                message = Game.getInstance().phaseFour;
                                messageTimer = 0;
                            }
                        }
                    }
                }
                else if (canvas.isGameBKey(pendingInput)) {
                    paused = false;
                    if (SaveManager.getInstance().soundOn && !remotePaused) {
                        MusicPlayer.getInstance().playSound();
                    }
                }
            }
            else {
                paused = true;
            }
            canvas.ready2 = true;
            ++localSequence;
            pendingInput = canvas.pollKeysNow();
            sendHeartbeat();
            frameCounter = 0;
            return;
        }
        // With the peer paused and nothing received, the guest still reads its keys, so it can
        // pause, resume or open the menu locally.
        if (remotePaused) {
            System.out.println("------");
            pendingInput = canvas.pollKeysNow();
            if (!paused) {
                if (canvas.isGameBKey(pendingInput)) {
                    openMenu();
                }
                else if (canvas.isGameAKey(pendingInput)) {
                    paused = true;
                    MusicPlayer.getInstance().pause();
                }
            }
            else if (canvas.isGameBKey(pendingInput)) {
                paused = false;
                if (SaveManager.getInstance().soundOn && !remotePaused) {
                    MusicPlayer.getInstance().playSound();
                }
            }
            canvas.ready2 = true;
        }
        else {
            canvas.ready2 = false;
        }
        if (frameCounter == 0) {
            System.currentTimeMillis();
        }
        ++frameCounter;
    }

    /**
     * Draws the field with a horizontal camera pan that follows ball 0. The translation set here
     * is used by every later draw call this frame, including the menu, help and dialogs drawn on
     * top.
     */
    private void drawPlayfield() {
        graphics.setClip(0, 0, 176, 160);
        int posX = Game.getInstance().balls[0].posX;
        final int width = Game.getInstance().balls[0].width;
        if (!isHost) {
            // On the guest, the ball's x is mirrored across the field from 12 to 164 before
            // panning. Example: posX 12 with width 8 gives 164 - 0 - 8 = 156.
            posX = 164 - (posX - 12) - width;
        }
        // Near the left edge, the offset follows the ball at a third of its distance from x 12,
        // and any value above -10 is set to -10. Example: posX 30 gives -18 / 3 = -6, which
        // becomes -10.
        if (posX <= canvas.panLeftX) {
            canvas.offsetX = -(posX - 12) / 3;
            if (canvas.offsetX > -10) {
                canvas.offsetX = -10;
            }
        }
        else if (posX + width >= canvas.panRightX) {
            canvas.offsetX = (-72 - (posX + width - canvas.panRightX)) / 3;
            if (canvas.offsetX < -39) {
                canvas.offsetX = -39;
            }
        }
        else {
            canvas.offsetX = -24;
        }
        // translate is relative, so subtracting the current translation makes offsetX the absolute
        // horizontal translation.
        graphics.translate(canvas.offsetX - graphics.getTranslateX(), 0);
        drawBackground();
        drawScoreBoard();
        // The host draws with the plain paint methods and the guest with the mirrored ones, so
        // each player sees its own cannon on the same side.
        if (isHost) {
            Game.getInstance().bumpers.drawFront(graphics);
            for (int i = 0; i < Game.getInstance().balls.length; ++i) {
                Game.getInstance().balls[i].drawBack(graphics);
            }
            if (stage >= 3) {
                Game.getInstance().puck.draw(graphics);
            }
            else {
                Game.getInstance().powerItem.draw(graphics);
            }
            Game.getInstance().leftCannon.paint(graphics);
            Game.getInstance().rightCannon.paint(graphics);
        }
        else {
            Game.getInstance().bumpers.drawBack(graphics);
            for (int j = 0; j < Game.getInstance().balls.length; ++j) {
                Game.getInstance().balls[j].drawFront(graphics);
            }
            if (stage >= 3) {
                Game.getInstance().puck.drawFlipped(graphics);
            }
            else {
                Game.getInstance().powerItem.drawMirrored(graphics);
            }
            Game.getInstance().leftCannon.paintMirrored(graphics);
            Game.getInstance().rightCannon.paintMirrored(graphics);
        }
        if (message != null) {
            TextRenderer.getInstance().shadowMode = 1;
            // The opening banner gets the round number appended, for example stage 0 shows
            // phaseOne followed by 1.
            if (message.equals(Game.getInstance().phaseOne)) {
                TextRenderer.getInstance().drawOutlinedText(graphics, Game.getInstance().phaseOne + TextResources.space + (stage + 1), 64 - canvas.offsetX, 80, 17);
            }
            else {
                TextRenderer.getInstance().drawOutlinedText(graphics, message, 64 - canvas.offsetX, 80, 17);
            }
        }
        if (!running) {
            return;
        }
        if (canvas.state == 35) {
            return;
        }
        // A local pause draws its bar and the resume lane and returns. A peer pause draws its
        // banner and then falls through to the normal lanes below.
        if (paused) {
            final int barHeight = TextRenderer.getInstance().fontBoldLarge.getHeight() + 10;
            graphics.setColor(0);
            graphics.fillRect(0, 80 - (barHeight >> 1), 176, barHeight);
            graphics.setFont(TextRenderer.getInstance().fontBoldLarge);
            graphics.setColor(16777215);
            graphics.drawString("PAUSE", 64 - canvas.offsetX, 80 - (TextRenderer.getInstance().fontBoldLarge.getHeight() >> 1), 17);
            canvas.drawLanes(160, GameImages.IDX_NONE, GameImages.IDX_RESUME);
            return;
        }
        if (remotePaused) {
            final int barHeight = TextRenderer.getInstance().fontBoldLarge.getHeight() + 10;
            graphics.setColor(0);
            graphics.fillRect(0, 80 - (barHeight >> 1), 176, barHeight);
            TextRenderer.getInstance().shadowMode = 2;
            TextRenderer.getInstance().drawOutlinedText(graphics, Game.getInstance().pauseText, 64 - canvas.offsetX, 80 - (TextRenderer.getInstance().fontBoldLarge.getHeight() >> 1), 17);
        }
        canvas.drawLanes(160, GameImages.IDX_PAUSE, GameImages.IDX_OPTIONS);
    }

    /**
     * Handles the help topic list, or the open topic's scrolling. The input comes from the
     * device's own keys: currentInput on the host, pendingInput on the guest.
     */
    private void updateHelpTopics() {
        if (helpScrolling) {
            updateHelpScroll();
            return;
        }
        int input;
        if (isHost) {
            input = currentInput;
        }
        else {
            input = pendingInput;
        }
        if (canvas.isGameAKey(input)) {
            helpOpen = false;
        }
        // Fire or the game-B key opens the selected topic from its first line.
        if (canvas.isFireKey(input) || canvas.isGameBKey(input)) {
            helpScroll = 0;
            helpLineCount = TextResources.menuOptions[helpTopic].length;
            helpScrolling = true;
        }
        // Moving up from the first topic wraps to the last without the cursor slide; moves inside
        // the list start the slide. The down key works the same way in reverse.
        if (canvas.isUpKey(input)) {
            --helpTopic;
            if (helpTopic < 0) {
                helpTopic = TextResources.menuLabels.length - 1;
            }
            else {
                startCursorAnim();
            }
        }
        if (canvas.isDownKey(input)) {
            ++helpTopic;
            if (helpTopic > TextResources.menuLabels.length - 1) {
                helpTopic = 0;
            }
            else {
                startCursorAnim();
            }
        }
        keyHeld = canvas.countIdleFrame();
    }

    /**
     * Draws the help panel over the playfield with the same slide geometry as the options menu. It
     * shows either the topic list with its cursor or the open topic's text.
     */
    private void drawHelp() {
        drawPlayfield();
        // The panel stays centred on y 80 as it opens. Example: slideOffset 60 gives top 80 - 48 -
        // 15 = 17 and height 120 / 5 * 4 + 30 = 126, ending at 143; slideOffset 0 gives top 65 and
        // height 30.
        final int top = 80 - slideOffset / 5 * 4 - 15;
        final int height = (slideOffset << 1) / 5 * 4 + 30;
        final int offsetX = canvas.offsetX;
        graphics.setColor(13865984);
        graphics.drawLine(0 - offsetX, top - 2, 128 - offsetX, top - 2);
        graphics.drawLine(0 - offsetX, top - 1, 128 - offsetX, top - 1);
        graphics.drawLine(0 - offsetX, top + height + 1, 128 - offsetX, top + height + 1);
        graphics.drawLine(0 - offsetX, top + height + 2, 128 - offsetX, top + height + 2);
        graphics.drawRect(0 - offsetX, top, 126, height);
        graphics.setColor(6643319);
        graphics.fillRect(1 - offsetX, top + 1, 125, height - 1);
        // Clips drawing to inside the panel's border, so text and cursor cannot spill over the
        // frame lines.
        graphics.setClip(0, top + 2, 176, height - 4);
        TextRenderer.getInstance().shadowMode = 1;
        TextRenderer.getInstance().drawOutlinedText(graphics, "HELP", 64 - offsetX, top + 3, 17);
        int cursorY = top + TextRenderer.getInstance().fontBold.getHeight() + 6;
        if (helpScrolling) {
            drawHelpTopic(cursorY);
            return;
        }
        TextRenderer.getInstance().shadowMode = 0;
        // The cursor bar is drawn first and the labels after it, 3 pixels lower, so the text sits
        // on top of the bar; both use 15-pixel rows.
        for (int i = 0; i < TextResources.menuLabels.length; ++i) {
            if (i == helpTopic) {
                drawCursor(64 - offsetX, cursorY, TextRenderer.getInstance().measureWidth(TextResources.menuLabels[i] + TextResources.space));
            }
            cursorY += 15;
        }
        int labelY = top + TextRenderer.getInstance().fontBold.getHeight() + 6 + 3;
        for (int j = 0; j < TextResources.menuLabels.length; ++j) {
            TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.menuLabels[j], 64 - offsetX, labelY, 17);
            labelY += 15;
        }
        graphics.setClip(0, 0, 176, 160);
        canvas.drawLanes(160, GameImages.IDX_BACK, GameImages.IDX_OK);
    }

    /**
     * Scrolls the open help topic by one line per key press; the game-A key goes back to the topic
     * list.
     */
    private void updateHelpScroll() {
        int input;
        if (isHost) {
            input = currentInput;
        }
        else {
            input = pendingInput;
        }
        // Scrolling up past the first line is clamped to 0 and starts no animation.
        if (canvas.isUpKey(input)) {
            --helpScroll;
            if (helpScroll < 0) {
                helpScroll = 0;
            }
            else {
                scrollTimer = 0;
                scrollDown = false;
                scrollAnimating = true;
            }
        }
        if (canvas.isDownKey(input)) {
            ++helpScroll;
            // A topic that fits in visibleLines never scrolls. Otherwise the top line is capped at
            // length - 5; for example, an 8-line topic scrolls to at most 3.
            if (TextResources.menuOptions[helpTopic].length <= visibleLines) {
                helpScroll = 0;
            }
            else if (helpScroll > TextResources.menuOptions[helpTopic].length - visibleLines) {
                helpScroll = TextResources.menuOptions[helpTopic].length - visibleLines;
            }
            else {
                scrollTimer = 0;
                scrollDown = true;
                scrollAnimating = true;
            }
        }
        if (canvas.isGameAKey(input)) {
            helpScrolling = false;
        }
        ++scrollTimer;
        keyHeld = canvas.countIdleFrame();
    }

    /**
     * Draws the open topic's title and its lines from helpScroll down, 14 pixels apart, inside a
     * clip that hides lines past the bottom.
     */
    private void drawHelpTopic(int y) {
        TextRenderer.getInstance().shadowMode = 0;
        int anchor = 20;
        int textX = 10;
        final int offsetX = canvas.offsetX;
        // A count of 1 draws lines left-aligned at x 10 (TOP | LEFT); a count of 2 centres them on
        // x 64 (TOP | HCENTER).
        if (TextResources.menuOptionCounts[helpTopic] == 1) {
            anchor = 20;
            textX = 10;
        }
        else if (TextResources.menuOptionCounts[helpTopic] == 2) {
            anchor = 17;
            textX = 64;
        }
        TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.menuLabels[helpTopic], 64 - offsetX, y, 17);
        y += 21;
        // The up arrow shows when lines are hidden above, and the down arrow when more than five
        // lines remain from helpScroll.
        if (helpScroll > 0) {
            graphics.drawImage(GameImages.getInstance().arrowRotA, 64 - offsetX, y - 2, 33);
        }
        if (helpScroll + 5 < helpLineCount) {
            graphics.drawImage(GameImages.getInstance().arrowRotB, 64 - offsetX, 130, 17);
        }
        // The clip's bottom edge is fixed at y 128, whatever the starting y.
        graphics.setClip(0, y, 176, 133 - y - 5);
        // For one frame after a scroll step, the text is drawn half a line (7 pixels) back towards
        // where it came from. Clearing scrollAnimating keeps this to that single frame.
        if (scrollTimer < 2 && scrollAnimating) {
            if (scrollDown) {
                y += 7;
            }
            else {
                y -= 7;
            }
            scrollAnimating = false;
        }
        int line = helpScroll;
        for (int lines = 0; lines < TextResources.menuOptions[helpTopic].length; ++lines) {
            TextRenderer.getInstance().drawDropShadowText(graphics, TextResources.menuOptions[helpTopic][line], textX - offsetX, y, anchor);
            ++line;
            if (line > TextResources.menuOptions[helpTopic].length - 1) {
                break;
            }
            y += 14;
        }
        graphics.setClip(0, 0, 176, 160);
        canvas.drawLanes(160, GameImages.IDX_BACK, GameImages.IDX_NONE);
    }

    /**
     * The time left is shown as three 8-pixel digit cells; an unlimited or unknown time shows
     * the unlimited image instead.
     */
    private void drawScoreBoard() {
        // Subtracting shift cancels the pan: screen x = x - (offsetX + 24) + offsetX = x - 24, so
        // the board stays put while the field scrolls.
        final int shift = canvas.offsetX + 24;
        // The guest receives -1 for unlimited time, so it checks timeLeft as well as timeLimit.
        if (timeLimit >= 0 && (isHost || timeLeft >= 0)) {
            // Splits the time into decimal digits, each drawn from an 8-pixel column of the digit
            // strip. Example: 123 gives 1, 2 and 3 at source x 8, 16 and 24.
            final int hundreds = timeLeft / 100;
            final int tens = (timeLeft - hundreds * 100) / 10;
            final int ones = timeLeft - hundreds * 100 - tens * 10;
            graphics.drawRegion(GameImages.getInstance().timeImage, hundreds * 8, 0, 8, 10, 0, 76 - shift, 0, 0);
            graphics.drawRegion(GameImages.getInstance().timeImage, tens * 8, 0, 8, 10, 0, 84 - shift, 0, 0);
            graphics.drawRegion(GameImages.getInstance().timeImage, ones * 8, 0, 8, 10, 0, 92 - shift, 0, 0);
        }
        else {
            graphics.drawImage(GameImages.getInstance().unlimitImage, 88 - GameImages.getInstance().unlimitImage.getWidth() / 2 - shift, 1, 0);
        }
        int leftX = 32 - shift;
        // Each side shows seven pips, 6 pixels apart: empty ones first, then one filled pip per
        // hit. Example: leftHits 2 draws 5 empty and 2 filled pips. The right side grows leftwards
        // from x 144 (TOP | RIGHT).
        for (int i = 0; i < 7 - leftHits; ++i) {
            graphics.drawRegion(GameImages.getInstance().scoreImage, 0, 0, 8, 10, 0, leftX, 0, 0);
            leftX += 6;
        }
        for (int i = 0; i < leftHits; ++i) {
            graphics.drawRegion(GameImages.getInstance().scoreImage, 16, 0, 8, 10, 0, leftX, 0, 0);
            leftX += 6;
        }
        int rightX = 144 - shift;
        for (int i = 0; i < 7 - rightHits; ++i) {
            graphics.drawRegion(GameImages.getInstance().scoreImage, 8, 0, 8, 10, 0, rightX, 0, 24);
            rightX -= 6;
        }
        for (int i = 0; i < rightHits; ++i) {
            graphics.drawRegion(GameImages.getInstance().scoreImage, 40, 0, 8, 10, 0, rightX, 0, 24);
            rightX -= 6;
        }
        int leftMarkY = 4;
        final int leftMarkX = 25 - shift;
        for (int i = 0; i < leftRoundsWon; ++i) {
            graphics.drawRegion(GameImages.getInstance().roundWin, 0, 0, 5, 3, 0, leftMarkX, leftMarkY, 36);
            leftMarkY += 3;
        }
        // Round markers stack 3 pixels apart, filled ones first, up to roundsToWin.
        for (int i = leftRoundsWon; i < roundsToWin; ++i) {
            graphics.drawRegion(GameImages.getInstance().roundWin, 0, 3, 5, 3, 0, leftMarkX, leftMarkY, 36);
            leftMarkY += 3;
        }
        int rightMarkY = 4;
        final int rightMarkX = 151 - shift;
        for (int i = 0; i < rightRoundsWon; ++i) {
            graphics.drawRegion(GameImages.getInstance().roundWin, 0, 0, 5, 3, 0, rightMarkX, rightMarkY, 40);
            rightMarkY += 3;
        }
        for (int i = rightRoundsWon; i < roundsToWin; ++i) {
            graphics.drawRegion(GameImages.getInstance().roundWin, 0, 3, 5, 3, 0, rightMarkX, rightMarkY, 40);
            rightMarkY += 3;
        }
    }

    /**
     * Runs the planning screen, where the level and both cannons are chosen. On the host it
     * applies both players' keys and sends the choices in full-state packets. The guest only
     * handles its dialog and pause locally and follows the ready flags it receives; its choices
     * reach the host as keys.
     */
    private void updatePlanning() {
        if (isHost) {
            pendingInput = 0;
            receiveHandshake();
            if (canvas.ready2) {
                canvas.ready2 = false;
            }
            if (packetReceived) {
                if (!canvas.hidden) {
                    if (!paused) {
                        if (dialogOpen) {
                            // In the quit dialog, the game-A key confirms and leaves for the main
                            // menu, and the game-B key cancels.
                            if (canvas.isGameAKey(currentInput)) {
                                if (SaveManager.getInstance().soundOn) {
                                    MusicPlayer.getInstance().play();
                                }
                                returnToMenu();
                                dialogOpen = false;
                            }
                            if (canvas.isGameBKey(currentInput)) {
                                dialogOpen = false;
                            }
                        }
                        else if (canvas.isGameAKey(currentInput)) {
                            dialogOpen = true;
                        }
                        else if (!remotePaused) {
                            // Both-ready is checked before this frame's keys are applied, so the
                            // flags set last frame were already sent. The guest switches when it
                            // receives them, and the host does so here on its next exchanged
                            // frame.
                            if (leftReady & rightReady) {
                                rightReady = (leftReady = false);
                                phase = 0;
                                canvas.state = 32;
                                canvas.skipFrame = true;
                            }
                            // Only the level chooser can change the level; each side changes its
                            // own cannon with up and down.
                            if (!leftReady) {
                                if (leftIsLocal) {
                                    if (canvas.isRightKey(currentInput)) {
                                        ++levelIndex;
                                        // Levels 1, 5 and 6 are skipped. Examples: right from 4
                                        // gives 5, which jumps to 7; from 9 it gives 10, which
                                        // wraps to 0.
                                        if (levelIndex == 1 || levelIndex == 6) {
                                            ++levelIndex;
                                        }
                                        else if (levelIndex == 5) {
                                            levelIndex += 2;
                                        }
                                        if (levelIndex > slotIndexes.length - 1) {
                                            levelIndex = 0;
                                        }
                                    }
                                    if (canvas.isLeftKey(currentInput)) {
                                        --levelIndex;
                                        // Left skips the same levels: from 7 it gives 6, which
                                        // moves to 4; from 2 it gives 1, which moves to 0; from 0
                                        // it gives -1, which wraps to 9.
                                        if (levelIndex == 1 || levelIndex == 5) {
                                            --levelIndex;
                                        }
                                        else if (levelIndex == 6) {
                                            levelIndex -= 2;
                                        }
                                        if (levelIndex < 0) {
                                            levelIndex = slotIndexes.length - 1;
                                        }
                                    }
                                }
                                if (canvas.isUpKey(currentInput)) {
                                    ++leftSelection;
                                    if (leftSelection > 8) {
                                        leftSelection = 0;
                                    }
                                }
                                if (canvas.isDownKey(currentInput)) {
                                    --leftSelection;
                                    if (leftSelection < 0) {
                                        leftSelection = 8;
                                    }
                                }
                            }
                            // The chooser's confirm only sets its flag, and only once the other
                            // side is ready; the other side's confirm toggles. So the non-chooser
                            // readies first and can change its mind.
                            if (canvas.isFireKey(currentInput) || canvas.isGameBKey(currentInput)) {
                                if (leftIsLocal) {
                                    if (rightReady) {
                                        leftReady = true;
                                    }
                                }
                                else {
                                    leftReady = !leftReady;
                                }
                            }
                            if (!rightReady) {
                                if (!leftIsLocal) {
                                    if (canvas.isRightKey(pendingInput)) {
                                        ++levelIndex;
                                        if (levelIndex == 1 || levelIndex == 6) {
                                            ++levelIndex;
                                        }
                                        else if (levelIndex == 5) {
                                            levelIndex += 2;
                                        }
                                        if (levelIndex > slotIndexes.length - 1) {
                                            levelIndex = 0;
                                        }
                                    }
                                    if (canvas.isLeftKey(pendingInput)) {
                                        --levelIndex;
                                        if (levelIndex == 1 || levelIndex == 5) {
                                            --levelIndex;
                                        }
                                        else if (levelIndex == 6) {
                                            levelIndex -= 2;
                                        }
                                        if (levelIndex < 0) {
                                            levelIndex = slotIndexes.length - 1;
                                        }
                                    }
                                }
                                // The guest's up and down change its own cannon directly here;
                                // only in play are its directions mirrored.
                                if (canvas.isUpKey(pendingInput)) {
                                    ++rightSelection;
                                    if (rightSelection > 8) {
                                        rightSelection = 0;
                                    }
                                }
                                if (canvas.isDownKey(pendingInput)) {
                                    --rightSelection;
                                    if (rightSelection < 0) {
                                        rightSelection = 8;
                                    }
                                }
                            }
                            if (canvas.isFireKey(pendingInput) || canvas.isGameBKey(pendingInput)) {
                                if (leftIsLocal) {
                                    rightReady = !rightReady;
                                }
                                else if (leftReady) {
                                    rightReady = true;
                                }
                            }
                            keyHeld = canvas.countIdleFrame();
                        }
                    }
                    else if (canvas.isGameBKey(currentInput)) {
                        paused = false;
                        if (SaveManager.getInstance().soundOn && !remotePaused) {
                            MusicPlayer.getInstance().play();
                        }
                    }
                }
                canvas.ready2 = true;
                sendFullState();
                ++sequenceNumber;
                currentInput = canvas.pollKeys();
                frameCounter = 0;
                return;
            }
            // With no packet and the peer paused, ready2 stays raised; otherwise the frame stalls.
            if (!remotePaused) {
                canvas.ready2 = false;
            }
            else {
                canvas.ready2 = true;
            }
            // A local pause can be lifted with the game-B key even when no packet arrived this
            // frame.
            if (paused) {
                currentInput = canvas.pollKeys();
                canvas.ready2 = true;
                if (canvas.isGameBKey(currentInput)) {
                    paused = false;
                    remotePaused = true;
                    if (SaveManager.getInstance().soundOn && !remotePaused) {
                        MusicPlayer.getInstance().playSound();
                    }
                }
            }
            if (frameCounter == 0) {
                System.currentTimeMillis();
            }
            ++frameCounter;
            return;
        }
        // Guest branch: receiveState has already copied the level, selections and ready flags from
        // the host packet.
        receiveState();
        if (canvas.ready2) {
            canvas.ready2 = false;
        }
        if (packetReceived) {
            if (!canvas.hidden) {
                if (!paused) {
                    if (dialogOpen) {
                        if (canvas.isGameAKey(pendingInput)) {
                            if (SaveManager.getInstance().soundOn) {
                                MusicPlayer.getInstance().play();
                            }
                            // The guest disconnects before returnToMenu, which also calls
                            // disconnect.
                            disconnect();
                            returnToMenu();
                            dialogOpen = false;
                        }
                        if (canvas.isGameBKey(pendingInput)) {
                            dialogOpen = false;
                        }
                    }
                    else if (canvas.isGameAKey(pendingInput)) {
                        dialogOpen = true;
                    }
                    else if (!remotePaused) {
                        // The guest leaves planning on the same host packet that carries both
                        // ready flags.
                        if (leftReady & rightReady) {
                            rightReady = (leftReady = false);
                            phase = 0;
                            canvas.state = 32;
                            canvas.skipFrame = true;
                        }
                        keyHeld = canvas.countIdleFrame();
                    }
                }
                else if (canvas.isGameBKey(pendingInput)) {
                    paused = false;
                    if (SaveManager.getInstance().soundOn && !remotePaused) {
                        MusicPlayer.getInstance().play();
                    }
                }
            }
            canvas.ready2 = true;
            ++localSequence;
            pendingInput = canvas.pollKeys();
            sendHeartbeat();
            frameCounter = 0;
            return;
        }
        if (!remotePaused) {
            canvas.ready2 = false;
        }
        else {
            canvas.ready2 = true;
        }
        if (paused) {
            pendingInput = canvas.pollKeys();
            canvas.ready2 = true;
            if (canvas.isGameBKey(pendingInput)) {
                paused = false;
                remotePaused = true;
                if (SaveManager.getInstance().soundOn && !remotePaused) {
                    MusicPlayer.getInstance().playSound();
                }
            }
        }
        if (frameCounter == 0) {
            System.currentTimeMillis();
        }
        ++frameCounter;
    }

    /**
     * Draws the planning screen: the title, the two chosen cannon portraits, the level map with
     * the current level highlighted, and whichever pause or dialog overlay applies.
     */
    private void drawPlanning() {
        graphics.setClip(0, 0, 176, 160);
        graphics.drawImage(GameImages.getInstance().splashBg, 24, 0, 0);
        TextRenderer.getInstance().shadowMode = 2;
        TextRenderer.getInstance().drawOutlinedText(graphics, Game.getInstance().titleText, 88, 5, 17);
        // The portrait strip holds 10 equal frames side by side; a selection of 0 to 8 picks one
        // by its x offset.
        final int frameWidth = GameImages.getInstance().cannonBot.getWidth() / 10;
        final int height = GameImages.getInstance().cannonBot.getHeight();
        if (GameImages.getInstance().cannonBot == null) {
            System.out.println("cannonbot_ui");
        }
        // The chooser's portrait is drawn on every frame; the other side's portrait is drawn only
        // when it is ready or keyHeld is set.
        if (leftIsLocal) {
            graphics.drawRegion(GameImages.getInstance().cannonBot, leftSelection * frameWidth, 0, frameWidth, height, 0, 54 - canvas.offsetX, 26, 0);
        }
        else if (leftReady || keyHeld) {
            graphics.drawRegion(GameImages.getInstance().cannonBot, leftSelection * frameWidth, 0, frameWidth, height, 0, 54 - canvas.offsetX, 26, 0);
        }
        if (!leftIsLocal) {
            graphics.drawRegion(GameImages.getInstance().cannonBot, rightSelection * frameWidth, 0, frameWidth, height, 0, 90 - canvas.offsetX, 26, 0);
        }
        else if (rightReady || keyHeld) {
            graphics.drawRegion(GameImages.getInstance().cannonBot, rightSelection * frameWidth, 0, frameWidth, height, 0, 90 - canvas.offsetX, 26, 0);
        }
        final int lineX = 88 - GameImages.getInstance().planetLine.getWidth() / 2;
        final int lineY = 160 - GameImages.getInstance().planetLine.getHeight() - 10;
        if (GameImages.getInstance().planetLine == null) {
            System.out.println("planetline");
        }
        graphics.drawImage(GameImages.getInstance().planetLine, lineX, lineY, 20);
        // The positions are indexed by level. Entries 1, 5 and 6 stay zero because the level
        // picker skips those levels.
        final int[] planetX = new int[10];
        final int[] planetY = new int[10];
        planetX[0] = lineX + 87;
        planetY[0] = lineY + 42;
        planetX[2] = lineX + 68;
        planetY[2] = lineY + 7;
        planetX[3] = lineX + 41;
        planetY[3] = lineY + 19;
        planetX[4] = lineX + 14;
        planetY[4] = lineY + 31;
        planetX[7] = lineX + 3;
        planetY[7] = lineY + 1;
        planetX[8] = lineX + 32;
        planetY[8] = lineY + 67;
        planetX[9] = lineX + 47;
        planetY[9] = lineY - 3;
        graphics.drawImage(GameImages.getInstance().stageOutline[0], planetX[0], planetY[0], 0);
        graphics.drawImage(GameImages.getInstance().stageOutline[2], planetX[2], planetY[2], 0);
        graphics.drawImage(GameImages.getInstance().stageOutline[4], planetX[4], planetY[4], 0);
        graphics.drawImage(GameImages.getInstance().stageOutline[7], planetX[7], planetY[7], 0);
        graphics.drawImage(GameImages.getInstance().stageOutline[9], planetX[9], planetY[9], 0);
        graphics.drawImage(GameImages.getInstance().stageOutline[3], planetX[3], planetY[3], 0);
        graphics.drawImage(GameImages.getInstance().stageOutline[8], planetX[8], planetY[8], 0);
        // The current level's plain image is drawn over its outline, 2 pixels higher.
        graphics.drawImage(GameImages.getInstance().stagePlain[levelIndex], planetX[levelIndex], planetY[levelIndex] - 2, 0);
        if (remotePaused) {
            final int barHeight = TextRenderer.getInstance().fontBoldLarge.getHeight() + 10;
            graphics.setColor(0);
            graphics.fillRect(0 - canvas.offsetX, 80 - (barHeight >> 1), 176, barHeight);
            TextRenderer.getInstance().shadowMode = 2;
            TextRenderer.getInstance().drawOutlinedText(graphics, Game.getInstance().pauseText, 64 - canvas.offsetX, 80 - (TextRenderer.getInstance().fontBoldLarge.getHeight() >> 1), 17);
        }
        if (!running) {
            return;
        }
        if (paused) {
            final int barHeight = TextRenderer.getInstance().fontBoldLarge.getHeight() + 10;
            graphics.setColor(0);
            graphics.fillRect(-canvas.offsetX, 80 - (barHeight >> 1), 176, barHeight);
            graphics.setFont(TextRenderer.getInstance().fontBoldLarge);
            graphics.setColor(16777215);
            graphics.drawString("PAUSE", 64 - canvas.offsetX, 80 - (TextRenderer.getInstance().fontBoldLarge.getHeight() >> 1), 17);
            canvas.drawRow(GameImages.IDX_NONE, GameImages.IDX_RESUME);
            return;
        }
        if (dialogOpen) {
            final int offsetX = canvas.offsetX;
            // The quit dialog is five small-font lines tall and centred on y 80, with its two text
            // lines meeting at y 80 (bottom anchor at 78, top anchor at 82).
            final int boxHeight = TextRenderer.getInstance().fontSmall.getHeight() * 5;
            final int boxTop = 80 - boxHeight / 2;
            graphics.setColor(0);
            graphics.drawRect(0 - canvas.offsetX, boxTop, 127, boxHeight);
            graphics.setColor(16777215);
            graphics.drawRect(1 - canvas.offsetX, boxTop + 1, 125, boxHeight - 2);
            graphics.setColor(6643319);
            graphics.fillRect(2 - canvas.offsetX, boxTop + 2, 124, boxHeight - 3);
            TextRenderer.getInstance().shadowMode = 0;
            TextRenderer.getInstance().drawOutlinedText(graphics, Game.getInstance().exitLine, 64 - offsetX, 78, 33);
            TextRenderer.getInstance().drawOutlinedText(graphics, Game.getInstance().exitButton, 64 - offsetX, 82, 17);
            graphics.setClip(0, 0, 176, 160);
            canvas.drawRow(GameImages.IDX_YES, GameImages.IDX_NO);
            return;
        }
        graphics.setClip(0, 0, 176, 160);
        canvas.drawRow(GameImages.IDX_MENU, GameImages.IDX_OK);
    }

    /**
     * Starts a serve: only ball 0 stays in play, freshly set up for the level, and the other balls
     * and both cannons are reset. The ball goes to the cannon chosen by attachToY, heading away
     * from it.
     */
    private void setupCannons() {
        activeBalls = 1;
        Game.getInstance().balls[0].setup(0, levelIndex, 0, 0, 0, 0, 0, 0);
        for (int i = activeBalls; i < Game.getInstance().balls.length; ++i) {
            Game.getInstance().balls[i].reset();
        }
        Game.getInstance().leftCannon.resetState();
        Game.getInstance().rightCannon.resetState();
        if (attachToY) {
            Game.getInstance().rightCannon.grabBall(Game.getInstance().balls[0]);
            Game.getInstance().balls[0].headingDown = true;
            attachToY = false;
        }
        else {
            Game.getInstance().leftCannon.grabBall(Game.getInstance().balls[0]);
            Game.getInstance().balls[0].headingDown = false;
            attachToY = true;
        }
    }

    /**
     * Called once per match, in loading phase 5. It clears rounds, banner and stage and sets the
     * rounds needed to win.
     */
    private void startLevel() {
        Game.getInstance().powerItem.setDelay(levelIndex);
        // When the host's side chooses the level, both devices set attachToY so the host's player
        // serves first: the left cannon on the host, and on the guest the right cannon, which
        // holds the host's player.
        if (leftIsLocal) {
            if (isHost) {
                attachToY = false;
            }
            else {
                attachToY = true;
            }
        }
        gameOver = false;
        tieRound = false;
        message = null;
        stage = 0;
        rightRoundsWon = 0;
        leftRoundsWon = 0;
        // Level 9 is the only level with three rounds to win and the puck stages.
        if (levelIndex == 9) {
            roundsToWin = 3;
        }
        else {
            roundsToWin = 2;
        }
    }

    /**
     * Starts a round: it sets up both cannons with their selections, lays out the bumpers for the
     * level and stage, clears hits, refills the clock and shows the opening banner.
     */
    private void resetTurn() {
        if (isHost) {
            // On the guest the cannon objects swap roles: its rightCannon holds the host's player
            // and its leftCannon its own.
            Game.getInstance().leftCannon.setup(leftSelection, true);
            Game.getInstance().rightCannon.setup(rightSelection, false);
        }
        else {
            Game.getInstance().rightCannon.setup(leftSelection, true);
            Game.getInstance().leftCannon.setup(rightSelection, false);
        }
        Game.getInstance().bumpers.setup(levelIndex, stage);
        rightHits = 0;
        leftHits = 0;
        timeLeft = timeLimit;
        message = Game.getInstance().phaseOne;
        messageTimer = 0;
        // Stage 3 puts the puck in mode 0 and stage 4 in mode 1; earlier stages reset the power
        // item instead.
        if (stage == 3) {
            Game.getInstance().puck.setMode(0);
        }
        else if (stage == 4) {
            Game.getInstance().puck.setMode(1);
        }
        else {
            Game.getInstance().powerItem.reset();
        }
    }

    /**
     * Clears to black and frames the field. The background starts at (12, 13), the same origin the
     * packet encoders subtract from every position.
     */
    private void drawBackground() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 160);
        graphics.drawImage(GameImages.getInstance().background, 12, 13, 0);
        graphics.drawImage(GameImages.getInstance().stadiumLeft, 0, 13, 0);
        graphics.drawImage(GameImages.getInstance().stadiumRight, 164, 13, 20);
        graphics.drawImage(GameImages.getInstance().stadiumTop, 0, 0, 0);
        graphics.drawImage(GameImages.getInstance().stadiumBottom, 0, 153, 20);
    }

    /**
     * Reads one host packet. The packet starts with the host's sequence count, its state and its
     * pause flag, followed by per-state data in the order sendFullState writes it.
     */
    private void receiveState() {
        final byte[] packet = readPacket();
        try {
            if (packet != null) {
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(packet);
                final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                sequenceNumber = dataInputStream.readInt();
                final int remoteState = dataInputStream.readInt();
                final boolean remotePause = dataInputStream.readBoolean();
                if (remoteState == 31) {
                    // The peer's pause flag is applied, and music toggled, only when it changes,
                    // so repeated packets with the same flag do nothing.
                    if (remotePaused != remotePause) {
                        remotePaused = remotePause;
                        if (remotePaused) {
                            MusicPlayer.getInstance().pause();
                        }
                        else if (SaveManager.getInstance().soundOn && !paused && canvas.state != 35) {
                            MusicPlayer.getInstance().play();
                        }
                    }
                    // Planning data: the level, both selections and both ready flags overwrite the
                    // guest's copies.
                    levelIndex = dataInputStream.readInt();
                    leftSelection = dataInputStream.readInt();
                    rightSelection = dataInputStream.readInt();
                    leftReady = dataInputStream.readBoolean();
                    rightReady = dataInputStream.readBoolean();
                }
                else if (remoteState == 32) {
                    if (remotePaused != remotePause) {
                        remotePaused = remotePause;
                        if (remotePaused) {
                            MusicPlayer.getInstance().pause();
                        }
                        else if (SaveManager.getInstance().soundOn && !paused && canvas.state != 35) {
                            MusicPlayer.getInstance().play();
                        }
                    }
                }
                else if (remoteState == 33) {
                    if (remotePaused != remotePause) {
                        remotePaused = remotePause;
                        if (remotePaused) {
                            MusicPlayer.getInstance().pause();
                        }
                        else if (SaveManager.getInstance().soundOn && !paused && canvas.state != 35) {
                            MusicPlayer.getInstance().playSound();
                        }
                    }
                    // While the guest's own menu is open or the host is paused, the rest of the
                    // play data is left unread; the unread bytes are dropped with this packet's
                    // byte array.
                    if (canvas.state != 35 && !remotePaused) {
                        // positions are packed in decimal digit groups and rescaled by this factor
                        final int scale = dataInputStream.readInt();
                        final int scorePacked = dataInputStream.readInt();
                        // The low three digits hold timeLeft, the thousands digit left hits and the
                        // ten-thousands digit right hits; 999 is the sentinel for "no limit" and
                        // maps back to -1.
                        timeLeft = scorePacked % 1000;
                        if (timeLeft == 999) {
                            timeLeft = -1;
                        }
                        final int hits = scorePacked / 1000;
                        rightHits = hits % 10;
                        // Example: 35042 gives timeLeft 42, hits 35, rightHits 5, leftHits 3.
                        leftHits = hits / 10 % 10;
                        // Cannon layout, lowest digit first: visibility (1 shown), level, x - 12
                        // in three digits, y - 13 in three digits, then a shot flag. Example:
                        // 108703831 gives shown, level 3, x 38 + 12 = 50, y 87 + 13 = 100, shot
                        // pending. The host's left cannon comes first and lands in the guest's
                        // rightCannon.
                        int value = dataInputStream.readInt();
                        if (value % 10 == 1) {
                            Game.getInstance().rightCannon.visible = true;
                        }
                        else {
                            Game.getInstance().rightCannon.visible = false;
                        }
                        value /= 10;
                        Game.getInstance().rightCannon.setLevel(value % 10);
                        value /= 10;
                        int x = value % 1000 * 100 / scale * 4 / 100 + 12;
                        value /= 1000;
                        int y = value % 1000 * 100 / scale * 4 / 100 + 13;
                        value /= 1000;
                        Game.getInstance().rightCannon.setPosition(x, y);
                        if (value % 10 == 1) {
                            Game.getInstance().rightCannon.shotPending = true;
                        }
                        else {
                            Game.getInstance().rightCannon.shotPending = false;
                        }
                        value = dataInputStream.readInt();
                        if (value % 10 == 1) {
                            Game.getInstance().leftCannon.visible = true;
                        }
                        else {
                            Game.getInstance().leftCannon.visible = false;
                        }
                        value /= 10;
                        Game.getInstance().leftCannon.setLevel(value % 10);
                        value /= 10;
                        x = value % 1000 * 100 / scale * 4 / 100 + 12;
                        value /= 1000;
                        y = value % 1000 * 100 / scale * 4 / 100 + 13;
                        value /= 1000;
                        Game.getInstance().leftCannon.setPosition(x, y);
                        if (value % 10 == 1) {
                            Game.getInstance().leftCannon.shotPending = true;
                        }
                        else {
                            Game.getInstance().leftCannon.shotPending = false;
                        }
                        // Both devices need the same number of balls and bumper states, because
                        // the reader loops over its own arrays and the packet carries no counts.
                        for (int i = 0; i < Game.getInstance().balls.length; ++i) {
                            value = dataInputStream.readInt();
                            // Ball layout: visibility, x - 12 in three digits, y - 13 in three
                            // digits, level, then frame. Example: 220470281 gives x 40, y 60,
                            // level 2 and frame 2.
                            if (value % 10 == 1) {
                                Game.getInstance().balls[i].visible = true;
                                value /= 10;
                                x = value % 1000 * 100 / scale * 4 / 100 + 12;
                                value /= 1000;
                                y = value % 1000 * 100 / scale * 4 / 100 + 13;
                                value /= 1000;
                                final int level = value % 10;
                                final int frame = value / 10 % 10;
                                boolean flipped;
                                // Frames 1 to 3 mark a ball that hit a wall or item, a bumper, or
                                // a target this step, and are drawn flipped; the 4 sent for a
                                // plain ball arrives unflipped.
                                if (frame == 1) {
                                    flipped = true;
                                }
                                else if (frame == 2) {
                                    flipped = true;
                                }
                                else if (frame == 3) {
                                    flipped = true;
                                }
                                else {
                                    flipped = false;
                                }
                                Game.getInstance().balls[i].setPosition(x, y);
                                Game.getInstance().balls[i].level = level;
                                Game.getInstance().balls[i].setFrame(flipped, frame);
                            }
                            else {
                                Game.getInstance().balls[i].visible = false;
                            }
                        }
                        value = dataInputStream.readInt();
                        // Power item layout: visibility, type, x - 12 in three digits, y - 13 in
                        // three digits, then the animation frame.
                        if (value % 10 == 1) {
                            Game.getInstance().powerItem.visible = true;
                            value /= 10;
                            final int type = value % 10;
                            value /= 10;
                            x = value % 1000 * 100 / scale * 4 / 100 + 12;
                            value /= 1000;
                            y = value % 1000 * 100 / scale * 4 / 100 + 13;
                            value /= 1000;
                            final int frame = value % 10;
                            Game.getInstance().powerItem.setType(type);
                            Game.getInstance().powerItem.setPosition(x, y);
                            Game.getInstance().powerItem.frame = frame;
                        }
                        else {
                            Game.getInstance().powerItem.visible = false;
                        }
                        for (int j = 0; j < Game.getInstance().bumpers.states.length; ++j) {
                            value = dataInputStream.readInt();
                            // Bumper layout has no visibility digit: x - 12 and y - 13 in three
                            // digits each, then two single-digit state values.
                            x = value % 1000 * 100 / scale * 4 / 100 + 12;
                            value /= 1000;
                            y = value % 1000 * 100 / scale * 4 / 100 + 13;
                            value /= 1000;
                            final int first = value % 10;
                            final int second = value / 10 % 10;
                            Game.getInstance().bumpers.setState(j, x, y, first, second);
                        }
                        value = dataInputStream.readInt();
                        x = value % 1000 * 100 / scale * 4 / 100 + 12;
                        value /= 1000;
                        y = value % 1000 * 100 / scale * 4 / 100 + 13;
                        value /= 1000;
                        Game.getInstance().puck.setPosition(x, y);
                        Game.getInstance().puck.frame = value % 10;
                        impactFlag = dataInputStream.readInt();
                        // scored is the host's shotFired flag; the guest vibrates on it when
                        // vibration is enabled.
                        final boolean scored = dataInputStream.readBoolean();
                        if (scored && SaveManager.getInstance().vibrationOn) {
                            Cannonball.instance.vibrate();
                        }
                    }
                }
                else if (remoteState == 34) {
                    leftReady = dataInputStream.readBoolean();
                    rightReady = dataInputStream.readBoolean();
                    if (remotePaused != remotePause) {
                        remotePaused = remotePause;
                        if (remotePaused) {
                            MusicPlayer.getInstance().pause();
                        }
                        else if (SaveManager.getInstance().soundOn && !paused && canvas.state != 35) {
                            MusicPlayer.getInstance().playSound();
                        }
                    }
                }
                else if (remoteState == 35 && remotePaused != remotePause) {
                    remotePaused = remotePause;
                    if (remotePaused && canvas.state != 35) {
                        MusicPlayer.getInstance().pause();
                    }
                }
                byteArrayInputStream.close();
                dataInputStream.close();
            }
        }
        catch (Exception ex) {
            // Any read failure, such as a packet shorter than its state requires, ends the link.
            disconnect();
        }
    }

    /**
     * Builds and sends the host's packet for its current state: the sequence count, the state and
     * a pause flag, then the per-state data receiveState expects. The host calls it once per
     * exchanged frame; any failure disconnects.
     */
    public final void sendFullState() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeInt(sequenceNumber);
            dataOutputStream.writeInt(canvas.state);
            if (canvas.state == 31) {
                // In planning, an open dialog or a hidden window also counts as a pause, so the
                // guest shows the host as paused.
                dataOutputStream.writeBoolean(canvas.hidden | paused | dialogOpen);
                dataOutputStream.writeInt(levelIndex);
                dataOutputStream.writeInt(leftSelection);
                dataOutputStream.writeInt(rightSelection);
                dataOutputStream.writeBoolean(leftReady);
                dataOutputStream.writeBoolean(rightReady);
            }
            else if (canvas.state == 32) {
                dataOutputStream.writeBoolean(canvas.hidden | paused);
            }
            else if (canvas.state == 33) {
                dataOutputStream.writeBoolean(paused);
                // The scale is written as 4. With 4, the reader's formula v * 100 / 4 * 4 / 100
                // gives back v; for example, 38 gives 950, then 3800, then 38.
                dataOutputStream.writeInt(4);
                int timeValue;
                if (timeLeft >= 0) {
                    timeValue = timeLeft;
                }
                else {
                    // Example: timeLeft 42, leftHits 3 and rightHits 5 give 42 + 3000 + 50000 =
                    // 53042. A negative timeLeft is sent as 999.
                    timeValue = 999;
                }
                // Example: timeLeft 42, leftHits 3, rightHits 5 packs to 42 + 3000 + 50000 = 53042;
                // timeLeft must stay below 999 to avoid colliding with the sentinel.
                dataOutputStream.writeInt(timeValue + leftHits * 1000 + rightHits * 10000);
                int packed;
                if (Game.getInstance().leftCannon.visible) {
                    packed = 1;
                }
                else {
                    packed = 2;
                }
                // Each position offset must stay within 0 to 999, or it spills into the
                // neighbouring digit group and decodes wrongly. Example: visible, level 3, at (50,
                // 100), shot pending gives 1 + 30 + 3800 + 8700000 + 100000000 = 108703831.
                dataOutputStream.writeInt(packed + Game.getInstance().leftCannon.level * 10 + (Game.getInstance().leftCannon.cannonX - 12) * 100 + (Game.getInstance().leftCannon.cannonY - 13) * 100000 + (Game.getInstance().leftCannon.shotPending ? 100000000 : 200000000));
                if (Game.getInstance().rightCannon.visible) {
                    packed = 1;
                }
                else {
                    packed = 2;
                }
                dataOutputStream.writeInt(packed + Game.getInstance().rightCannon.level * 10 + (Game.getInstance().rightCannon.cannonX - 12) * 100 + (Game.getInstance().rightCannon.cannonY - 13) * 100000 + (Game.getInstance().rightCannon.shotPending ? 100000000 : 200000000));
                for (int i = 0; i < Game.getInstance().balls.length; ++i) {
                    if (Game.getInstance().balls[i].visible) {
                        // Example: a ball at (40, 60), level 2, flipped with frame 2 packs to 1 +
                        // 280 + 470000 + 20000000 + 200000000 = 220470281; a ball that is not
                        // flipped gets 400000000 instead.
                        packed = 1 + (Game.getInstance().balls[i].posX - 12) * 10 + (Game.getInstance().balls[i].posY - 13) * 10000 + Game.getInstance().balls[i].level * 10000000;
                        if (Game.getInstance().balls[i].flipped) {
                            packed += 100000000 * Game.getInstance().balls[i].frame;
                        }
                        else {
                            packed += 400000000;
                        }
                    }
                    else {
                        packed = 2;
                    }
                    dataOutputStream.writeInt(packed);
                }
                if (Game.getInstance().powerItem.visible) {
                    packed = 1 + Game.getInstance().powerItem.type * 10 + (Game.getInstance().powerItem.posX - 12) * 100 + (Game.getInstance().powerItem.posY - 13) * 100000 + Game.getInstance().powerItem.frame * 100000000;
                }
                else {
                    packed = 2;
                }
                dataOutputStream.writeInt(packed);
                for (int j = 0; j < Game.getInstance().bumpers.states.length; ++j) {
                    // Bumper columns 1 and 2 are x and y, and columns 4 and 5 are single-digit
                    // states packed above them.
                    dataOutputStream.writeInt(Game.getInstance().bumpers.states[j][1] - 12 + (Game.getInstance().bumpers.states[j][2] - 13) * 1000 + Game.getInstance().bumpers.states[j][4] * 1000000 + Game.getInstance().bumpers.states[j][5] * 10000000);
                }
                dataOutputStream.writeInt(Game.getInstance().puck.x - 12 + (Game.getInstance().puck.y - 13) * 1000 + Game.getInstance().puck.frame * 1000000);
                dataOutputStream.writeInt(impactFlag);
                // Clearing after the write means each left-side point is reported in exactly one
                // packet.
                dataOutputStream.writeBoolean(shotFired);
                shotFired = false;
            }
            else if (canvas.state == 34) {
                dataOutputStream.writeBoolean(canvas.hidden | paused);
                dataOutputStream.writeBoolean(leftReady);
                dataOutputStream.writeBoolean(rightReady);
            }
            else if (canvas.state == 35) {
                // In its menu the host reports itself as paused.
                dataOutputStream.writeBoolean(true);
            }
            dataOutputStream.flush();
            byteArrayOutputStream.flush();
            // Appends 200 minus the current size in zero bytes, bringing a short packet up to 200
            // bytes; the reader ignores trailing bytes.
            if (byteArrayOutputStream.size() < 256) {
                dataOutputStream.write(new byte[200 - byteArrayOutputStream.size()]);
                dataOutputStream.flush();
                byteArrayOutputStream.flush();
            }
            sendBytes(byteArrayOutputStream.toByteArray());
            byteArrayOutputStream.close();
            dataOutputStream.close();
        }
        catch (Exception ex) {
            disconnect();
        }
    }

    /**
     * Reads a heartbeat: the peer's sequence count, its key bits and its pause flag. On the host
     * these go into localSequence and pendingInput. Music pauses when the peer pauses and resumes
     * when it unpauses, unless this side is paused or in its menu: play() in planning, playSound()
     * elsewhere.
     */
    private void receiveHandshake() {
        final byte[] packet = readPacket();
        try {
            if (packet != null) {
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(packet);
                final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                if (isHost) {
                    localSequence = dataInputStream.readInt();
                    pendingInput = dataInputStream.readInt();
                }
                else {
                    sequenceNumber = dataInputStream.readInt();
                    currentInput = dataInputStream.readInt();
                }
                final boolean remotePause = dataInputStream.readBoolean();
                if (canvas.state == 31) {
                    if (remotePaused != remotePause) {
                        remotePaused = remotePause;
                        if (remotePaused) {
                            MusicPlayer.getInstance().pause();
                        }
                        else if (SaveManager.getInstance().soundOn && canvas.state != 35 && !paused) {
                            MusicPlayer.getInstance().play();
                        }
                    }
                }
                else if (remotePaused != remotePause) {
                    remotePaused = remotePause;
                    if (remotePaused) {
                        MusicPlayer.getInstance().pause();
                    }
                    else if (SaveManager.getInstance().soundOn && canvas.state != 35 && !paused) {
                        MusicPlayer.getInstance().playSound();
                    }
                }
                byteArrayInputStream.close();
                dataInputStream.close();
            }
        }
        catch (Exception ex) {
            disconnect();
        }
    }

    /**
     * Sends the short key packet: the side's own sequence count, its keys, and a pause flag. The
     * flag is true in the menu state and otherwise combines hidden, paused and the dialog.
     * Exceptions while building it are caught with no action; sendBytes disconnects on its own
     * failures.
     */
    public final void sendHeartbeat() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            if (isHost) {
                dataOutputStream.writeInt(sequenceNumber);
                dataOutputStream.writeInt(currentInput);
                if (canvas.state == 35) {
                    dataOutputStream.writeBoolean(true);
                }
                else {
                    dataOutputStream.writeBoolean(canvas.hidden | paused | dialogOpen);
                }
            }
            else {
                dataOutputStream.writeInt(localSequence);
                dataOutputStream.writeInt(pendingInput);
                if (canvas.state == 35) {
                    dataOutputStream.writeBoolean(true);
                }
                else {
                    dataOutputStream.writeBoolean(canvas.hidden | paused | dialogOpen);
                }
            }
            dataOutputStream.flush();
            byteArrayOutputStream.flush();
            sendBytes(byteArrayOutputStream.toByteArray());
            byteArrayOutputStream.close();
            dataOutputStream.close();
        }
        catch (Exception ex) {}
    }

    /**
     * Sends only when a connection exists, its transmit MTU is positive and the packet fits within
     * it; otherwise it returns false and the packet is not sent. The callers shown do not check
     * the result.
     */
    private boolean sendBytes(final byte[] b) {
        try {
            if (connection != null && connection.getTransmitMTU() > 0 && b.length <= connection.getTransmitMTU()) {
                connection.send(b);
                return true;
            }
            return false;
        }
        catch (Exception ex) {
            disconnect();
            return false;
        }
    }

    /**
     * Checks ready() first, so when nothing is waiting it returns null with packetReceived cleared
     * and the update methods stall a frame instead of blocking. A packet is received into an
     * MTU-sized buffer and trimmed to the byte count receive() returns.
     */
    private byte[] readPacket() {
        try {
            if (connection == null || connection.getReceiveMTU() <= 0 || !connection.ready()) {
                packetReceived = false;
                return null;
            }
            final byte[] array = new byte[connection.getReceiveMTU()];
            final byte[] array2 = new byte[connection.receive(array)];
            System.arraycopy(array, 0, array2, 0, array2.length);
            packetReceived = true;
            return array2;
        }
        catch (Exception ex) {
            disconnect();
            packetReceived = false;
            return null;
        }
    }

    /**
     * Moves each active ball in small steps up to its speed, stopping early at the first wall,
     * bumper, target or item hit and marking the ball's frame with what it hit. A ball that leaves
     * the field scores and restarts the serve. Otherwise the right cannon targets the highest
     * ball.
     */
    private void checkCannonHits() {
        // Starts below any on-field y, so the first visible ball always becomes the right cannon's
        // target.
        int topY = 208;
        for (int i = 0; i < activeBalls; ++i) {
            if (Game.getInstance().balls[i].visible) {
                Game.getInstance().balls[i].setFrame(false, 0);
                if (!Game.getInstance().balls[i].dead) {
                    int moved = 0;
                    // Each step() returns the distance covered. A puck collision does not end the
                    // move, unlike the other hits.
                    while (moved < Game.getInstance().balls[i].speed) {
                        moved += Game.getInstance().balls[i].step();
                        if (Game.getInstance().balls[i].clampToBounds()) {
                            Game.getInstance().balls[i].setFrame(true, 1);
                            break;
                        }
                        if (Game.getInstance().bumpers.hitBy(Game.getInstance().balls[i], -1)) {
                            Game.getInstance().balls[i].setFrame(true, 2);
                            break;
                        }
                        if (Game.getInstance().balls[i].checkHit()) {
                            Game.getInstance().balls[i].setFrame(true, 3);
                            break;
                        }
                        if (stage >= 3) {
                            Game.getInstance().balls[i].collide(Game.getInstance().puck);
                        }
                        else if (Game.getInstance().powerItem.bounceOff(Game.getInstance().balls[i])) {
                            Game.getInstance().balls[i].setFrame(true, 1);
                            break;
                        }
                    }
                    // Above y 13, the field's top edge, the left side scores. setupCannons resets
                    // every ball, so the loop returns rather than checking the rest.
                    if (Game.getInstance().balls[i].posY < 13) {
                        ++leftHits;
                        shotFired = true;
                        setupCannons();
                        return;
                    }
                    // Past y 153, the field's bottom edge, the right side scores and the host
                    // vibrates; left-side points vibrate the guest through shotFired instead.
                    if (Game.getInstance().balls[i].posY + Game.getInstance().balls[i].height > 153) {
                        ++rightHits;
                        setupCannons();
                        if (SaveManager.getInstance().vibrationOn) {
                            Cannonball.instance.vibrate();
                        }
                        return;
                    }
                }
                if (Game.getInstance().balls[i].posY < topY) {
                    topY = Game.getInstance().balls[i].posY;
                    Game.getInstance().rightCannon.target = Game.getInstance().balls[i];
                }
            }
        }
    }

    /**
     * Applies the power item when it touches a cannon and then removes it. impactFlag reports
     * whether that happened this frame. Multi-ball items never leave fewer than two free slots in
     * Game.balls.
     */
    private void applyPowerUp() {
        impactFlag = 0;
        if (!Game.getInstance().powerItem.visible) {
            return;
        }
        if (Game.getInstance().powerItem.hitsRect(Game.getInstance().leftCannon)) {
            impactFlag = 1;
            switch (Game.getInstance().powerItem.type) {
                case 1: {
                    // Type 1 adds one ball copied from ball 0, with its direction nudged by its
                    // slot index. Example: with activeBalls 1, slot 1 gets dirX + 1 and dirY + 1.
                    if (activeBalls < Game.getInstance().balls.length - 2) {
                        for (int i = activeBalls; i < activeBalls + 1; ++i) {
                            Game.getInstance().balls[i].setup(0, levelIndex, Game.getInstance().balls[0].speed, Game.getInstance().balls[0].posX, Game.getInstance().balls[0].posY, Game.getInstance().balls[0].dirX + i, Game.getInstance().balls[0].dirY + i, Game.getInstance().balls[0].level);
                            Game.getInstance().balls[i].headingRight = Game.getInstance().balls[0].headingRight;
                            Game.getInstance().balls[i].headingDown = Game.getInstance().balls[0].headingDown;
                        }
                        ++activeBalls;
                    }
                    // After a multi-ball pickup, whichever cannon holds a ball releases it,
                    // checking the touching cannon first.
                    if (Game.getInstance().leftCannon.isHolding()) {
                        Game.getInstance().leftCannon.release();
                        break;
                    }
                    if (Game.getInstance().rightCannon.isHolding()) {
                        Game.getInstance().rightCannon.release();
                        break;
                    }
                    break;
                }
                case 2: {
                    // Type 2 adds two balls when there is room and otherwise one. Example: with
                    // activeBalls 1, slots 1 and 2 get direction offsets +1 and +2, giving
                    // activeBalls 3.
                    if (activeBalls < Game.getInstance().balls.length - 3) {
                        for (int j = activeBalls; j < activeBalls + 2; ++j) {
                            Game.getInstance().balls[j].setup(0, levelIndex, Game.getInstance().balls[0].speed, Game.getInstance().balls[0].posX, Game.getInstance().balls[0].posY, Game.getInstance().balls[0].dirX + j, Game.getInstance().balls[0].dirY + j, Game.getInstance().balls[0].level);
                            Game.getInstance().balls[j].headingRight = Game.getInstance().balls[0].headingRight;
                            Game.getInstance().balls[j].headingDown = Game.getInstance().balls[0].headingDown;
                        }
                        activeBalls += 2;
                    }
                    else if (activeBalls < Game.getInstance().balls.length - 2) {
                        for (int k = activeBalls; k < activeBalls + 1; ++k) {
                            Game.getInstance().balls[k].setup(0, levelIndex, Game.getInstance().balls[0].speed, Game.getInstance().balls[0].posX, Game.getInstance().balls[0].posY, Game.getInstance().balls[0].dirX + k, Game.getInstance().balls[0].dirY + k, Game.getInstance().balls[0].level);
                            Game.getInstance().balls[k].headingRight = Game.getInstance().balls[0].headingRight;
                            Game.getInstance().balls[k].headingDown = Game.getInstance().balls[0].headingDown;
                        }
                        ++activeBalls;
                    }
                    if (Game.getInstance().leftCannon.isHolding()) {
                        Game.getInstance().leftCannon.release();
                        break;
                    }
                    if (Game.getInstance().rightCannon.isHolding()) {
                        Game.getInstance().rightCannon.release();
                        break;
                    }
                    break;
                }
                // Types 5 to 9 change only the touching cannon; any other type just consumes the
                // item.
                case 5: {
                    Game.getInstance().leftCannon.increaseLevel();
                    break;
                }
                case 6: {
                    Game.getInstance().leftCannon.boostSpeed();
                    break;
                }
                case 7: {
                    Game.getInstance().leftCannon.startAnimation();
                    break;
                }
                case 8: {
                    Game.getInstance().leftCannon.decreaseLevel();
                    break;
                }
                case 9: {
                    Game.getInstance().leftCannon.stopAnimation();
                    break;
                }
            }
            Game.getInstance().powerItem.reset();
        }
        // The same rules for the right cannon. Here the right cannon is checked first when
        // releasing a held ball.
        if (Game.getInstance().powerItem.hitsRect(Game.getInstance().rightCannon)) {
            impactFlag = 1;
            switch (Game.getInstance().powerItem.type) {
                case 1: {
                    if (activeBalls < Game.getInstance().balls.length - 2) {
                        for (int l = activeBalls; l < activeBalls + 1; ++l) {
                            Game.getInstance().balls[l].setup(0, levelIndex, Game.getInstance().balls[0].speed, Game.getInstance().balls[0].posX, Game.getInstance().balls[0].posY, Game.getInstance().balls[0].dirX + l, Game.getInstance().balls[0].dirY + l, Game.getInstance().balls[0].level);
                            Game.getInstance().balls[l].headingRight = Game.getInstance().balls[0].headingRight;
                            Game.getInstance().balls[l].headingDown = Game.getInstance().balls[0].headingDown;
                        }
                        ++activeBalls;
                    }
                    if (Game.getInstance().rightCannon.isHolding()) {
                        Game.getInstance().rightCannon.release();
                        break;
                    }
                    if (Game.getInstance().leftCannon.isHolding()) {
                        Game.getInstance().leftCannon.release();
                        break;
                    }
                    break;
                }
                case 2: {
                    if (activeBalls < Game.getInstance().balls.length - 3) {
                        for (int m = activeBalls; m < activeBalls + 2; ++m) {
                            Game.getInstance().balls[m].setup(0, levelIndex, Game.getInstance().balls[0].speed, Game.getInstance().balls[0].posX, Game.getInstance().balls[0].posY, Game.getInstance().balls[0].dirX + m, Game.getInstance().balls[0].dirY + m, Game.getInstance().balls[0].level);
                            Game.getInstance().balls[m].headingRight = Game.getInstance().balls[0].headingRight;
                            Game.getInstance().balls[m].headingDown = Game.getInstance().balls[0].headingDown;
                        }
                        activeBalls += 2;
                    }
                    else if (activeBalls < Game.getInstance().balls.length - 2) {
                        for (int m = activeBalls; m < activeBalls + 1; ++m) {
                            Game.getInstance().balls[m].setup(0, levelIndex, Game.getInstance().balls[0].speed, Game.getInstance().balls[0].posX, Game.getInstance().balls[0].posY, Game.getInstance().balls[0].dirX + m, Game.getInstance().balls[0].dirY + m, Game.getInstance().balls[0].level);
                            Game.getInstance().balls[m].headingRight = Game.getInstance().balls[0].headingRight;
                            Game.getInstance().balls[m].headingDown = Game.getInstance().balls[0].headingDown;
                        }
                        ++activeBalls;
                    }
                    if (Game.getInstance().rightCannon.isHolding()) {
                        Game.getInstance().rightCannon.release();
                        break;
                    }
                    if (Game.getInstance().leftCannon.isHolding()) {
                        Game.getInstance().leftCannon.release();
                        break;
                    }
                    break;
                }
                case 5: {
                    Game.getInstance().rightCannon.increaseLevel();
                    break;
                }
                case 6: {
                    Game.getInstance().rightCannon.boostSpeed();
                    break;
                }
                case 7: {
                    Game.getInstance().rightCannon.startAnimation();
                    break;
                }
                case 8: {
                    Game.getInstance().rightCannon.decreaseLevel();
                    break;
                }
                case 9: {
                    Game.getInstance().rightCannon.stopAnimation();
                    break;
                }
            }
            Game.getInstance().powerItem.reset();
        }
    }

    /**
     * Stage caps at 4 on level 9 (three rounds to win, puck stages 3 and 4) and at 2 elsewhere,
     * where only the power item is used.
     */
    private void advanceStage() {
        // A two-round match lasts at most three rounds, so its stages run 0 to 2; a level-9 match
        // lasts at most five, so 0 to 4.
        ++stage;
        if (levelIndex == 9) {
            if (stage > 4) {
                stage = 4;
            }
            return;
        }
        if (stage > 2) {
            stage = 2;
        }
    }

    /**
     * Runs the in-game options menu. It waits for a packet like the other states, but while the
     * peer is paused it runs without one. It still sends a reply each frame.
     */
    private void updateMenu() {
        if (isHost) {
            pendingInput = 0;
            receiveHandshake();
            if (canvas.ready2) {
                canvas.ready2 = false;
            }
            if (!packetReceived && !remotePaused) {
                if (remotePaused) {
                    canvas.ready2 = true;
                }
                else {
                    canvas.ready2 = false;
                }
                if (frameCounter == 0) {
                    System.currentTimeMillis();
                }
                ++frameCounter;
                return;
            }
            if (!canvas.hidden) {
                if (helpOpen) {
                    updateHelpTopics();
                }
                else {
                    // Keys are read only when the panel is fully open. Otherwise the panel slides,
                    // and a fully closed panel returns to play. Example close: 59, 39, 19, then -1
                    // clamped to 0, and the next frame switches to state 33.
                    if (slideOffset > 59) {
                        if (dialogOpen) {
                            if (canvas.isFireKey(currentInput) || canvas.isGameAKey(currentInput)) {
                                // Row 4's dialog returns to the main menu. The other dialog,
                                // opened from row 5, disconnects and stops the canvas.
                                if (menuCursor == 4) {
                                    if (SaveManager.getInstance().soundOn) {
                                        MusicPlayer.getInstance().play();
                                    }
                                    System.out.println("mainmenu");
                                    returnToMenu();
                                }
                                else {
                                    disconnect();
                                    canvas.stop();
                                }
                                dialogOpen = false;
                            }
                            if (canvas.isGameBKey(currentInput)) {
                                dialogOpen = false;
                            }
                        }
                        else {
                            if (canvas.isUpKey(currentInput)) {
                                --menuCursor;
                                if (menuCursor < 0) {
                                    menuCursor = Game.getInstance().optionNames.length - 1;
                                }
                                else {
                                    startCursorAnim();
                                }
                            }
                            if (canvas.isDownKey(currentInput)) {
                                ++menuCursor;
                                if (menuCursor > Game.getInstance().optionNames.length - 1) {
                                    menuCursor = 0;
                                }
                                else {
                                    startCursorAnim();
                                }
                            }
                            if (canvas.isFireKey(currentInput) || canvas.isGameBKey(currentInput)) {
                                // Rows: 0 resumes by closing the panel, 1 opens help, 2 and 3
                                // toggle and save sound and vibration, and 4 and 5 open the
                                // confirm dialog.
                                switch (menuCursor) {
                                    case 0: {
                                        slideOffset = 59;
                                        slideSpeed = -20;
                                        break;
                                    }
                                    case 1: {
                                        helpTopic = 0;
                                        helpOpen = true;
                                        break;
                                    }
                                    case 2: {
                                        // Toggling sound also turns music off, and both settings
                                        // are saved together.
                                        SaveManager.getInstance().soundOn = !SaveManager.getInstance().soundOn;
                                        SaveManager.getInstance().musicOn = false;
                                        SaveManager.getInstance().saveSettings();
                                        break;
                                    }
                                    case 3: {
                                        SaveManager.getInstance().vibrationOn = !SaveManager.getInstance().vibrationOn;
                                        SaveManager.getInstance().saveSettings();
                                        break;
                                    }
                                    case 4: {
                                        dialogOpen = true;
                                        break;
                                    }
                                    case 5: {
                                        dialogOpen = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    else if (slideOffset == 0) {
                        canvas.state = 33;
                        canvas.skipFrame = true;
                        if (SaveManager.getInstance().soundOn && !remotePaused) {
                            MusicPlayer.getInstance().playSound();
                        }
                    }
                    else {
                        slideOffset += slideSpeed;
                        if (slideOffset > 60) {
                            slideOffset = 60;
                        }
                        else if (slideOffset < 0) {
                            slideOffset = 0;
                        }
                    }
                    keyHeld = canvas.countIdleFrame();
                }
            }
            canvas.ready2 = true;
            sendFullState();
            ++sequenceNumber;
            currentInput = canvas.pollKeys();
            frameCounter = 0;
        }
        else {
            receiveState();
            if (canvas.ready2) {
                canvas.ready2 = false;
            }
            if (!packetReceived && !remotePaused) {
                if (remotePaused) {
                    canvas.ready2 = true;
                }
                else {
                    canvas.ready2 = false;
                }
                if (frameCounter == 0) {
                    System.currentTimeMillis();
                }
                ++frameCounter;
                return;
            }
            if (!canvas.hidden) {
                if (helpOpen) {
                    updateHelpTopics();
                }
                else {
                    if (slideOffset > 59) {
                        if (dialogOpen) {
                            if (canvas.isFireKey(pendingInput) || canvas.isGameAKey(pendingInput)) {
                                if (menuCursor == 4) {
                                    if (SaveManager.getInstance().soundOn) {
                                        MusicPlayer.getInstance().play();
                                    }
                                    returnToMenu();
                                }
                                else {
                                    disconnect();
                                    canvas.stop();
                                }
                                dialogOpen = false;
                            }
                            if (canvas.isGameBKey(pendingInput)) {
                                dialogOpen = false;
                            }
                        }
                        else {
                            if (canvas.isUpKey(pendingInput)) {
                                --menuCursor;
                                if (menuCursor < 0) {
                                    menuCursor = Game.getInstance().optionNames.length - 1;
                                }
                                else {
                                    startCursorAnim();
                                }
                            }
                            if (canvas.isDownKey(pendingInput)) {
                                ++menuCursor;
                                if (menuCursor > Game.getInstance().optionNames.length - 1) {
                                    menuCursor = 0;
                                }
                                else {
                                    startCursorAnim();
                                }
                            }
                            if (canvas.isFireKey(pendingInput) || canvas.isGameBKey(pendingInput)) {
                                switch (menuCursor) {
                                    case 0: {
                                        slideOffset = 59;
                                        slideSpeed = -20;
                                        break;
                                    }
                                    case 1: {
                                        helpOpen = true;
                                        break;
                                    }
                                    case 2: {
                                        SaveManager.getInstance().soundOn = !SaveManager.getInstance().soundOn;
                                        SaveManager.getInstance().musicOn = false;
                                        SaveManager.getInstance().saveSettings();
                                        break;
                                    }
                                    case 3: {
                                        SaveManager.getInstance().vibrationOn = !SaveManager.getInstance().vibrationOn;
                                        SaveManager.getInstance().saveSettings();
                                        break;
                                    }
                                    case 4: {
                                        dialogOpen = true;
                                        break;
                                    }
                                    case 5: {
                                        dialogOpen = true;
                                        break;
                                    }
                                }
                            }
                            // On the guest the game-A key also closes the panel and resumes.
                            if (canvas.isGameAKey(pendingInput)) {
                                slideOffset = 59;
                                slideSpeed = -20;
                            }
                        }
                    }
                    else if (slideOffset == 0) {
                        canvas.state = 33;
                        canvas.skipFrame = true;
                        if (SaveManager.getInstance().soundOn && !remotePaused) {
                            MusicPlayer.getInstance().playSound();
                        }
                    }
                    else {
                        slideOffset += slideSpeed;
                        if (slideOffset > 60) {
                            slideOffset = 60;
                        }
                        else if (slideOffset < 0) {
                            slideOffset = 0;
                        }
                    }
                    keyHeld = canvas.countIdleFrame();
                }
            }
            canvas.ready2 = true;
            ++localSequence;
            pendingInput = canvas.pollKeys();
            sendHeartbeat();
            frameCounter = 0;
        }
    }

    /**
     * Draws the options panel over the playfield with the slide geometry shared with drawHelp,
     * then the cursor, the labels and, when open, the confirm dialog.
     */
    private void drawMenu() {
        if (helpOpen) {
            drawHelp();
            return;
        }
        if (slideSpeed < 0) {
            graphics.setClip(0, 0, 176, 160);
        }
        else {
            graphics.setClip(0, 201, 176, 7);
        }
        final int offsetX = canvas.offsetX;
        drawPlayfield();
        final int top = 80 - slideOffset / 5 * 4 - 15;
        final int height = (slideOffset << 1) / 5 * 4 + 30;
        TextRenderer.getInstance().shadowMode = 0;
        graphics.setColor(13865984);
        graphics.drawLine(0 - offsetX, top - 2, 128 - offsetX, top - 2);
        graphics.drawLine(0 - offsetX, top - 1, 128 - offsetX, top - 1);
        graphics.drawLine(0 - offsetX, top + height + 1, 128 - offsetX, top + height + 1);
        graphics.drawLine(0 - offsetX, top + height + 2, 128 - offsetX, top + height + 2);
        graphics.drawRect(0 - offsetX, top, 126, height);
        graphics.setColor(6643319);
        graphics.fillRect(1 - offsetX, top + 1, 125, height - 1);
        graphics.setClip(0, top + 2, 176, height - 4);
        TextRenderer.getInstance().shadowMode = 1;
        TextRenderer.getInstance().drawOutlinedText(graphics, "OPTIONS", 64 - offsetX, top + 3, 17);
        TextRenderer.getInstance().shadowMode = 0;
        int cursorY = top + TextRenderer.getInstance().fontBold.getHeight() + 6;
        for (int i = 0; i < Game.getInstance().optionNames.length; ++i) {
            String s = null;
            switch (i) {
                // Rows 2 and 3 append On or Off from the settings; the cursor width is measured on
                // that full text so the bar fits the label.
                case 2: {
                    if (SaveManager.getInstance().soundOn) {
                        s = SaveManager.onText;
                        break;
                    }
                    s = SaveManager.offText;
                    break;
                }
                case 3: {
                    if (SaveManager.getInstance().vibrationOn) {
                        s = SaveManager.onText;
                        break;
                    }
                    s = SaveManager.offText;
                    break;
                }
            }
            if (i == menuCursor) {
                if (i >= 2 && i <= 3) {
                    drawCursor(64 - offsetX, cursorY, TextRenderer.getInstance().measureWidth(Game.getInstance().optionNames[i] + TextResources.space + s));
                }
                else if (i == Game.getInstance().optionNames.length - 1) {
                    drawCursor(64 - offsetX, cursorY, TextRenderer.getInstance().measureWidth(Game.getInstance().optionNames[i]));
                }
                else {
                    drawCursor(64 - offsetX, cursorY, TextRenderer.getInstance().measureWidth(Game.getInstance().optionNames[i]));
                }
            }
            cursorY += 14;
        }
        int labelY = top + TextRenderer.getInstance().fontBold.getHeight() + 6 + 3;
        for (int j = 0; j < Game.getInstance().optionNames.length; ++j) {
            String s2 = null;
            switch (j) {
                case 2: {
                    if (SaveManager.getInstance().soundOn) {
                        s2 = SaveManager.onText;
                        break;
                    }
                    s2 = SaveManager.offText;
                    break;
                }
                case 3: {
                    if (SaveManager.getInstance().vibrationOn) {
                        s2 = SaveManager.onText;
                        break;
                    }
                    s2 = SaveManager.offText;
                    break;
                }
            }
            if (j >= 2 && j <= 3) {
                TextRenderer.getInstance().drawOutlinedText(graphics, Game.getInstance().optionNames[j] + TextResources.space + s2, 64 - offsetX, labelY, 17);
            }
            else if (j == Game.getInstance().optionNames.length - 1) {
                TextRenderer.getInstance().drawOutlinedText(graphics, Game.getInstance().optionNames[j], 64 - offsetX, labelY, 17);
            }
            else {
                TextRenderer.getInstance().drawOutlinedText(graphics, Game.getInstance().optionNames[j], 64 - offsetX, labelY, 17);
            }
            labelY += 14;
        }
        if (dialogOpen) {
            // The confirm box is three small-font lines tall and centred on y 80. Row 4 shows the
            // exit text, and any other row the option text.
            final int boxHeight = TextRenderer.getInstance().fontSmall.getHeight() * 3;
            final int boxTop = 80 - boxHeight / 2;
            graphics.setColor(0);
            graphics.drawRect(0 - canvas.offsetX, boxTop, 127, boxHeight);
            graphics.setColor(16777215);
            graphics.drawRect(1 - canvas.offsetX, boxTop + 1, 125, boxHeight - 2);
            graphics.setColor(6643319);
            graphics.fillRect(2 - canvas.offsetX, boxTop + 2, 124, boxHeight - 3);
            TextRenderer.getInstance().shadowMode = 0;
            if (menuCursor == 4) {
                TextRenderer.getInstance().drawOutlinedText(graphics, Game.getInstance().exitLine, 64 - offsetX, 78, 33);
                TextRenderer.getInstance().drawOutlinedText(graphics, Game.getInstance().exitButton, 64 - offsetX, 82, 17);
            }
            else {
                TextRenderer.getInstance().drawOutlinedText(graphics, Game.getInstance().optionLine, 64 - offsetX, 78, 33);
                TextRenderer.getInstance().drawOutlinedText(graphics, Game.getInstance().optionButton, 64 - offsetX, 82, 17);
            }
            graphics.setClip(0, 0, 176, 160);
            canvas.drawLanes(160, GameImages.IDX_YES, GameImages.IDX_NO);
            return;
        }
        graphics.setClip(0, 0, 176, 160);
        canvas.drawLanes(160, GameImages.IDX_NONE, GameImages.IDX_OK);
    }

    /**
     * Starts the three-frame slide; drawCursor runs it and clears moveAnimating at the end.
     */
    private void startCursorAnim() {
        moveAnimating = true;
        moveStep = 0;
    }

    /**
     * cursorY and cursorWidth hold the previous y and width; each frame moves half the
     * difference, ending at step 2.
     */
    private void drawCursor(final int centerX, int y, final int width) {
        y += 2;
        int drawY;
        int drawWidth;
        if (moveAnimating) {
            // slide from the previous cursor position and width over three frames
            final int fromY = this.cursorY;
            final int fromWidth = this.cursorWidth;
            // Shift binds looser than subtraction, so this is (y - cursorY) / 2.
            final int stepY = y - this.cursorY >> 1;
            final int stepWidth = width - fromWidth >> 1;
            // Example: from y 52 to y 66, the step is 7, so frames 0, 1 and 2 draw at 52, 59 and
            // 66, and frame 2 stores 66. With an odd gap the stored end falls one pixel short
            // until the next still frame snaps to y.
            drawY = fromY + stepY * moveStep;
            drawWidth = fromWidth + stepWidth * moveStep;
            if (moveStep == 2) {
                moveAnimating = false;
                this.cursorY = drawY;
                this.cursorWidth = drawWidth;
            }
            ++moveStep;
        }
        else {
            this.cursorWidth = width;
            drawWidth = width;
            drawY = y;
            this.cursorY = y;
        }
        // The bar spans from 8 pixels left of the text to 7 pixels right of it. The end caps sit
        // outside it, anchored TOP | RIGHT on the left and TOP | LEFT on the right.
        final int left = centerX - (drawWidth >> 1);
        final int right = left + drawWidth;
        drawY += 4;
        graphics.setColor(16768256);
        graphics.drawLine(left - 8, drawY - 3, right + 7, drawY - 3);
        for (int i = 5; i < 9; ++i) {
            graphics.drawLine(left - 8, drawY + i, right + 7, drawY + i);
        }
        graphics.setColor(16772673);
        graphics.drawLine(left - 8, drawY - 2, right + 7, drawY - 2);
        for (int j = 0; j < 3; ++j) {
            graphics.drawLine(left - 8, drawY + j + 2, right + 7, drawY + j + 2);
        }
        graphics.setColor(16777089);
        graphics.drawLine(left - 8, drawY, right + 7, drawY);
        for (int k = 2; k > 0; --k) {
            graphics.drawLine(left - 8, drawY - k, right + 7, drawY - k);
            graphics.drawLine(left - 8, drawY + k, right + 7, drawY + k);
        }
        graphics.setColor(15317248);
        graphics.drawLine(left - 8, drawY + 2 + 7, right + 7, drawY + 2 + 7);
        graphics.drawLine(left - 8, drawY + 2 + 8, right + 7, drawY + 2 + 8);
        // The caps blink in a 6-frame cycle: frames 0 to 2 show the outer pair, and frames 3 to 5
        // show the inner pair, after which the counter resets.
        if (blinkFrame <= 2) {
            graphics.drawRegion(GameImages.getInstance().selectBar, 0, 0, 10, 20, 0, left - 8, drawY - 6, 24);
            graphics.drawRegion(GameImages.getInstance().selectBar, 30, 0, 10, 20, 0, right + 8, drawY - 6, 20);
            ++blinkFrame;
        }
        else if (blinkFrame < 5) {
            graphics.drawRegion(GameImages.getInstance().selectBar, 10, 0, 10, 20, 0, left - 8, drawY - 6, 24);
            graphics.drawRegion(GameImages.getInstance().selectBar, 20, 0, 10, 20, 0, right + 8, drawY - 6, 20);
            ++blinkFrame;
        }
        else if (blinkFrame >= 5) {
            graphics.drawRegion(GameImages.getInstance().selectBar, 10, 0, 10, 20, 0, left - 8, drawY - 6, 24);
            graphics.drawRegion(GameImages.getInstance().selectBar, 20, 0, 10, 20, 0, right + 8, drawY - 6, 20);
            blinkFrame = 0;
        }
    }

    /**
     * The match ends as soon as either side has won roundsToWin rounds.
     */
    private boolean isMatchOver() {
        if (leftRoundsWon >= roundsToWin) {
            return true;
        }
        return rightRoundsWon >= roundsToWin;
    }

    /**
     * After a result the winner (the side that won enough rounds) picks the next level, which
     * sets leftIsLocal for planning.
     */
    private void updateResult() {
        if (isHost) {
            pendingInput = 0;
            receiveHandshake();
            if (canvas.ready2) {
                canvas.ready2 = false;
            }
            if (packetReceived) {
                if (!canvas.hidden) {
                    if (!remotePaused) {
                        if (!paused) {
                            // The host ignores keys for the first 40 frames while the result plays
                            // out.
                            if (introFrame < 40) {
                                ++introFrame;
                            }
                            else if (leftReady | rightReady) {
                                rightReady = (leftReady = false);
                                canvas.state = 31;
                                canvas.skipFrame = true;
                                canvas.offsetX = -24;
                                graphics.translate(-24 - graphics.getTranslateX(), 0);
                            }
                            else if (leftRoundsWon >= roundsToWin) {
                                if (canvas.isFireKey(currentInput) || canvas.isGameBKey(currentInput)) {
                                    leftReady = true;
                                    leftIsLocal = true;
                                }
                            }
                            else if (canvas.isFireKey(pendingInput) || canvas.isGameBKey(pendingInput)) {
                                rightReady = true;
                                leftIsLocal = false;
                            }
                        }
                        else if (canvas.isGameBKey(currentInput)) {
                            paused = false;
                            if (SaveManager.getInstance().soundOn) {
                                MusicPlayer.getInstance().playSound();
                            }
                        }
                    }
                    else if (paused && canvas.isGameBKey(currentInput)) {
                        paused = false;
                        if (SaveManager.getInstance().soundOn) {
                            MusicPlayer.getInstance().playSound();
                        }
                    }
                }
                canvas.ready2 = true;
                sendFullState();
                ++sequenceNumber;
                currentInput = canvas.pollKeys();
                frameCounter = 0;
                return;
            }
            if (remotePaused) {
                canvas.ready2 = true;
            }
            else {
                canvas.ready2 = false;
            }
            if (frameCounter == 0) {
                System.currentTimeMillis();
            }
            ++frameCounter;
            return;
        }
        receiveState();
        if (canvas.ready2) {
            canvas.ready2 = false;
        }
        if (packetReceived) {
            if (!canvas.hidden) {
                if (!remotePaused) {
                    if (!paused) {
                        // The guest counts frames too, so its fireworks run, but it takes no
                        // result keys of its own here.
                        ++introFrame;
                        if (leftReady | rightReady) {
                            rightReady = (leftReady = false);
                            // For the same winner, the guest stores leftIsLocal as the opposite of
                            // the host's value.
                            if (leftRoundsWon >= roundsToWin) {
                                leftIsLocal = false;
                            }
                            else {
                                leftIsLocal = true;
                            }
                            canvas.state = 31;
                            canvas.skipFrame = true;
                            canvas.offsetX = -24;
                            graphics.translate(-24 - graphics.getTranslateX(), 0);
                        }
                    }
                    else if (canvas.isGameBKey(pendingInput)) {
                        paused = false;
                        if (SaveManager.getInstance().soundOn) {
                            MusicPlayer.getInstance().playSound();
                        }
                    }
                }
                else if (paused && canvas.isGameBKey(pendingInput)) {
                    paused = false;
                    if (SaveManager.getInstance().soundOn) {
                        MusicPlayer.getInstance().playSound();
                    }
                }
            }
            canvas.ready2 = true;
            ++localSequence;
            pendingInput = canvas.pollKeys();
            sendHeartbeat();
            frameCounter = 0;
            return;
        }
        if (remotePaused) {
            canvas.ready2 = true;
        }
        else {
            canvas.ready2 = false;
        }
        if (frameCounter == 0) {
            System.currentTimeMillis();
        }
        ++frameCounter;
    }

    /**
     * Redraws the field and both cannons without balls, then the score board and the outcome text.
     * During the first 40 frames, a left-side win shows winText over the fireworks and any other
     * outcome shows readyText; after that, winText or loseText follows, with the lanes.
     */
    private void drawResult() {
        graphics.setClip(0, 0, 176, 160);
        drawBackground();
        if (isHost) {
            Game.getInstance().leftCannon.paint(graphics);
            Game.getInstance().rightCannon.paint(graphics);
        }
        else {
            Game.getInstance().leftCannon.paintMirrored(graphics);
            Game.getInstance().rightCannon.paintMirrored(graphics);
        }
        drawScoreBoard();
        final int offsetX = canvas.offsetX;
        if (introFrame < 40) {
            if (leftRoundsWon >= roundsToWin) {
                // The fireworks step through four 51 x 47 cells (source x 0, 51, 102 and 153),
                // centred (anchor 3) at several fixed points. The last one ends at frame 25.
                if (introFrame <= 1) {
                    graphics.drawRegion(GameImages.getInstance().firecracker, 0, 0, 51, 47, 0, 67 - offsetX, 80, 3);
                }
                else if (introFrame <= 3) {
                    graphics.drawRegion(GameImages.getInstance().firecracker, 51, 0, 51, 47, 0, 67 - offsetX, 80, 3);
                }
                else if (introFrame <= 5) {
                    graphics.drawRegion(GameImages.getInstance().firecracker, 102, 0, 51, 47, 0, 67 - offsetX, 80, 3);
                    graphics.drawRegion(GameImages.getInstance().firecracker, 0, 0, 51, 47, 0, 114 - offsetX, 35, 3);
                }
                else if (introFrame <= 6) {
                    graphics.drawRegion(GameImages.getInstance().firecracker, 153, 0, 51, 47, 0, 67 - offsetX, 80, 3);
                    graphics.drawRegion(GameImages.getInstance().firecracker, 0, 0, 51, 47, 0, 114 - offsetX, 35, 3);
                }
                else if (introFrame <= 8) {
                    graphics.drawRegion(GameImages.getInstance().firecracker, 51, 0, 51, 47, 0, 114 - offsetX, 35, 3);
                    graphics.drawRegion(GameImages.getInstance().firecracker, 0, 0, 51, 47, 0, 50 - offsetX, 100, 3);
                }
                else if (introFrame <= 9) {
                    graphics.drawRegion(GameImages.getInstance().firecracker, 102, 0, 51, 47, 0, 114 - offsetX, 35, 3);
                    graphics.drawRegion(GameImages.getInstance().firecracker, 0, 0, 51, 47, 0, 50 - offsetX, 100, 3);
                    graphics.drawRegion(GameImages.getInstance().firecracker, 0, 0, 51, 47, 0, 60 - offsetX, 140, 3);
                }
                else if (introFrame <= 10) {
                    graphics.drawRegion(GameImages.getInstance().firecracker, 102, 0, 51, 47, 0, 114 - offsetX, 35, 3);
                    graphics.drawRegion(GameImages.getInstance().firecracker, 51, 0, 51, 47, 0, 50 - offsetX, 100, 3);
                    graphics.drawRegion(GameImages.getInstance().firecracker, 0, 0, 51, 47, 0, 60 - offsetX, 140, 3);
                }
                else if (introFrame <= 11) {
                    graphics.drawRegion(GameImages.getInstance().firecracker, 153, 0, 51, 47, 0, 114 - offsetX, 35, 3);
                    graphics.drawRegion(GameImages.getInstance().firecracker, 51, 0, 51, 47, 0, 50 - offsetX, 100, 3);
                    graphics.drawRegion(GameImages.getInstance().firecracker, 51, 0, 51, 47, 0, 60 - offsetX, 140, 3);
                }
                else if (introFrame <= 12) {
                    graphics.drawRegion(GameImages.getInstance().firecracker, 153, 0, 51, 47, 0, 114 - offsetX, 35, 3);
                    graphics.drawRegion(GameImages.getInstance().firecracker, 102, 0, 51, 47, 0, 50 - offsetX, 100, 3);
                    graphics.drawRegion(GameImages.getInstance().firecracker, 51, 0, 51, 47, 0, 60 - offsetX, 140, 3);
                }
                else if (introFrame <= 13) {
                    graphics.drawRegion(GameImages.getInstance().firecracker, 102, 0, 51, 47, 0, 50 - offsetX, 100, 3);
                    graphics.drawRegion(GameImages.getInstance().firecracker, 102, 0, 51, 47, 0, 60 - offsetX, 140, 3);
                }
                else if (introFrame <= 14) {
                    graphics.drawRegion(GameImages.getInstance().firecracker, 153, 0, 51, 47, 0, 50 - offsetX, 100, 3);
                    graphics.drawRegion(GameImages.getInstance().firecracker, 102, 0, 51, 47, 0, 60 - offsetX, 140, 3);
                }
                else if (introFrame <= 16) {
                    graphics.drawRegion(GameImages.getInstance().firecracker, 153, 0, 51, 47, 0, 50 - offsetX, 100, 3);
                    graphics.drawRegion(GameImages.getInstance().firecracker, 0, 0, 51, 47, 0, 110 - offsetX, 120, 3);
                    graphics.drawRegion(GameImages.getInstance().firecracker, 153, 0, 51, 47, 0, 60 - offsetX, 140, 3);
                }
                else if (introFrame <= 18) {
                    graphics.drawRegion(GameImages.getInstance().firecracker, 51, 0, 51, 47, 0, 110 - offsetX, 120, 3);
                    graphics.drawRegion(GameImages.getInstance().firecracker, 0, 0, 51, 47, 0, 30 - offsetX, 25, 3);
                    graphics.drawRegion(GameImages.getInstance().firecracker, 153, 0, 51, 47, 0, 60 - offsetX, 140, 3);
                }
                else if (introFrame <= 20) {
                    graphics.drawRegion(GameImages.getInstance().firecracker, 102, 0, 51, 47, 0, 110 - offsetX, 120, 3);
                    graphics.drawRegion(GameImages.getInstance().firecracker, 51, 0, 51, 47, 0, 30 - offsetX, 25, 3);
                    graphics.drawRegion(GameImages.getInstance().firecracker, 0, 0, 51, 47, 0, 88 - offsetX, 70, 3);
                }
                else if (introFrame <= 22) {
                    graphics.drawRegion(GameImages.getInstance().firecracker, 102, 0, 51, 47, 0, 30 - offsetX, 25, 3);
                    graphics.drawRegion(GameImages.getInstance().firecracker, 51, 0, 51, 47, 0, 88 - offsetX, 70, 3);
                }
                else if (introFrame <= 24) {
                    graphics.drawRegion(GameImages.getInstance().firecracker, 102, 0, 51, 47, 0, 88 - offsetX, 70, 3);
                    graphics.drawRegion(GameImages.getInstance().firecracker, 153, 0, 51, 47, 0, 30 - offsetX, 25, 3);
                }
                else if (introFrame <= 25) {
                    graphics.drawRegion(GameImages.getInstance().firecracker, 153, 0, 51, 47, 0, 88 - offsetX, 70, 3);
                }
                TextRenderer.getInstance().shadowMode = 1;
                TextRenderer.getInstance().drawOutlinedText(graphics, Game.getInstance().winText, 64 - offsetX, 80, 17);
                return;
            }
            TextRenderer.getInstance().shadowMode = 1;
            TextRenderer.getInstance().drawOutlinedText(graphics, Game.getInstance().readyText, 64 - offsetX, 80, 17);
            if (!running) {
                return;
            }
            if (paused) {
                final int barHeight = TextRenderer.getInstance().fontBoldLarge.getHeight() + 10;
                TextRenderer.getInstance().shadowMode = 2;
                graphics.setColor(0);
                graphics.fillRect(0, 80 - (barHeight >> 1), 176, barHeight);
                graphics.setFont(TextRenderer.getInstance().fontBoldLarge);
                graphics.setColor(16777215);
                graphics.drawString("PAUSE", 64 - offsetX, 80 - (TextRenderer.getInstance().fontBoldLarge.getHeight() >> 1), 17);
                canvas.drawLanes(160, GameImages.IDX_NONE, GameImages.IDX_RESUME);
                return;
            }
            if (remotePaused) {
                final int barHeight = TextRenderer.getInstance().fontBoldLarge.getHeight() + 10;
                TextRenderer.getInstance().shadowMode = 2;
                graphics.setColor(0);
                graphics.fillRect(0, 80 - (barHeight >> 1), 176, barHeight);
                graphics.setFont(TextRenderer.getInstance().fontBoldLarge);
                graphics.setColor(16777215);
                TextRenderer.getInstance().drawOutlinedText(graphics, Game.getInstance().pauseText, 64 - offsetX, 80 - (TextRenderer.getInstance().fontBoldLarge.getHeight() >> 1), 17);
            }
        }
        else if (leftRoundsWon >= roundsToWin) {
            TextRenderer.getInstance().shadowMode = 1;
            TextRenderer.getInstance().drawOutlinedText(graphics, Game.getInstance().winText, 64 - offsetX, 80, 17);
            if (!running) {
                return;
            }
            if (paused) {
                final int barHeight = TextRenderer.getInstance().fontBoldLarge.getHeight() + 10;
                TextRenderer.getInstance().shadowMode = 2;
                graphics.setColor(0);
                graphics.fillRect(0, 80 - (barHeight >> 1), 176, barHeight);
                graphics.setFont(TextRenderer.getInstance().fontBoldLarge);
                graphics.setColor(16777215);
                graphics.drawString("PAUSE", 64 - offsetX, 80 - (TextRenderer.getInstance().fontBoldLarge.getHeight() >> 1), 17);
                canvas.drawLanes(160, GameImages.IDX_NONE, GameImages.IDX_RESUME);
                return;
            }
            if (remotePaused) {
                final int barHeight = TextRenderer.getInstance().fontBoldLarge.getHeight() + 10;
                TextRenderer.getInstance().shadowMode = 2;
                graphics.setColor(0);
                graphics.fillRect(0, 80 - (barHeight >> 1), 176, barHeight);
                graphics.setFont(TextRenderer.getInstance().fontBoldLarge);
                graphics.setColor(16777215);
                TextRenderer.getInstance().drawOutlinedText(graphics, Game.getInstance().pauseText, 64 - offsetX, 80 - (TextRenderer.getInstance().fontBoldLarge.getHeight() >> 1), 17);
                return;
            }
            canvas.drawLanes(160, GameImages.IDX_NONE, GameImages.IDX_OK);
        }
        else {
            TextRenderer.getInstance().shadowMode = 1;
            TextRenderer.getInstance().drawOutlinedText(graphics, Game.getInstance().loseText, 64 - offsetX, 80, 17);
            if (!running) {
                return;
            }
            if (paused) {
                final int barHeight = TextRenderer.getInstance().fontBoldLarge.getHeight() + 10;
                TextRenderer.getInstance().shadowMode = 2;
                graphics.setColor(0);
                graphics.fillRect(0, 80 - (barHeight >> 1), 176, barHeight);
                graphics.setFont(TextRenderer.getInstance().fontBoldLarge);
                graphics.setColor(16777215);
                graphics.drawString("PAUSE", 64 - offsetX, 80 - (TextRenderer.getInstance().fontBoldLarge.getHeight() >> 1), 17);
                canvas.drawLanes(160, GameImages.IDX_NONE, GameImages.IDX_RESUME);
                return;
            }
            if (remotePaused) {
                final int barHeight = TextRenderer.getInstance().fontBoldLarge.getHeight() + 10;
                TextRenderer.getInstance().shadowMode = 2;
                graphics.setColor(0);
                graphics.fillRect(0, 80 - (barHeight >> 1), 176, barHeight);
                graphics.setFont(TextRenderer.getInstance().fontBoldLarge);
                graphics.setColor(16777215);
                TextRenderer.getInstance().drawOutlinedText(graphics, Game.getInstance().pauseText, 64 - offsetX, 80 - (TextRenderer.getInstance().fontBoldLarge.getHeight() >> 1), 17);
            }
        }
    }

    /**
     * With no peer, keys are read every frame and ready2 is raised unconditionally. The game-A key
     * returns to the main menu, and with sound on it pauses and restarts the music.
     */
    private void updateLinkLost() {
        final int pollKeys = canvas.pollKeys();
        if (canvas.hidden) {
            canvas.pollInput();
        }
        else if (canvas.isGameAKey(pollKeys)) {
            returnToMenu();
            if (SaveManager.getInstance().soundOn) {
                MusicPlayer.getInstance().pause();
                MusicPlayer.getInstance().play();
            }
        }
        canvas.ready2 = true;
    }

    /**
     * Draws the screen that was showing when the link dropped, then a black bar with statusText
     * across the middle. Planning and loading use drawRow, and the other states drawLanes, each
     * offering only the menu lane.
     */
    private void drawLinkLost() {
        switch (canvas.state) {
            case 31: {
                drawPlanning();
                break;
            }
            case 32: {
                drawLoadingBar();
                break;
            }
            case 33:
            case 35: {
                drawPlayfield();
                break;
            }
            case 34: {
                drawResult();
                break;
            }
        }
        final int barHeight = TextRenderer.getInstance().fontBoldLarge.getHeight() + 10;
        graphics.setColor(0);
        graphics.fillRect(0, 80 - (barHeight >> 1), 176, barHeight);
        TextRenderer.getInstance().shadowMode = 2;
        TextRenderer.getInstance().drawOutlinedText(graphics, Game.getInstance().statusText, 64 - canvas.offsetX, 80 - (TextRenderer.getInstance().fontBoldLarge.getHeight() >> 1), 17);
        switch (canvas.state) {
            case 31:
            case 32: {
                canvas.drawRow(GameImages.IDX_MENU, GameImages.IDX_NONE);
                return;
            }
            case 33:
            case 34:
            case 35: {
                canvas.drawLanes(160, GameImages.IDX_MENU, GameImages.IDX_NONE);
                break;
            }
        }
    }

    /**
     * The time left ticks down by one every 15 frames; a timeLimit of 0 or less means no limit
     * and it never changes.
     */
    private void tickTime() {
        if (timeLimit <= 0) {
            return;
        }
        // Example: with timeLeft 30, frames with timeTick 0 to 13 only count, and the 15th frame
        // lowers it to 29. At 0 it stops, so isTimeUp stays true.
        if (timeTick == 14) {
            if (timeLeft > 0) {
                --timeLeft;
            }
            timeTick = 0;
        }
        else {
            ++timeTick;
        }
    }

    private boolean isTimeUp() {
        // A negative timeLeft, set from a negative timeLimit, never ticks and so never counts as
        // time up.
        return timeLeft == 0;
    }

    /**
     * Closes and drops the connection and clears running, which switches update and render to the
     * link-lost handlers. If close throws, running is still cleared.
     */
    public final void disconnect() {
        try {
            if (connection != null) {
                System.out.println("close");
                connection.close();
            }
            connection = null;
            running = false;
            GameConfig.KEY_A.stop();
            GameConfig.KEY_B.stop();
        }
        catch (Exception except) {
            except.printStackTrace();
            running = false;
        }
    }

    /**
     * Leaves the session. It resets the translation to the default -24, disconnects, releases the
     * game's images, and sets state 1 with the scene's fromSaved, startupStep and progress fields
     * prepared for it.
     */
    public final void returnToMenu() {
        canvas.offsetX = -24;
        graphics.translate(-24 - graphics.getTranslateX(), 0);
        disconnect();
        GameImages.getInstance().releaseGameAssets();
        canvas.scene.fromSaved = true;
        canvas.scene.startupStep = 0;
        canvas.scene.progress = 0;
        canvas.skipFrame = true;
        canvas.state = 1;
    }
}
