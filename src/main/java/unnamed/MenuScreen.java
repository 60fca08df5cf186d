/*
 * Runs every screen the game shows outside play: the startup loader, the intro, the typewriter
 * story and ending text, the main menu and its sub-screens, save-slot setup with figure and name
 * entry, and the Bluetooth listen, scan and connect screens. The canvas calls updateScreen once
 * per tick and paintScreen to draw, and both switch on host.state, so each state pairs an update
 * method with a paint method. The update method reads keys and changes fields or host.state, and
 * the paint method draws from those same fields. Most transitions also set host.skipFrame. Fields
 * such as listScroll, optionIndex, scrollDirty and the selector animation state are shared by
 * several screens, so a screen resets the ones the next screen reads before it changes the state.
 */
package unnamed;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Keeps no text, images or saved data of its own. Strings come from TextResources, images from
 * GameImages, stored values from SaveManager and Game, and Bluetooth work goes through
 * GameConfig.KEY_A, used by the listening flow, and GameConfig.KEY_B, used by scanning and
 * connecting.
 */
public final class MenuScreen {

    // ===== Fields =====

    private final GameCanvas host;
    /**
     * The host canvas Graphics, captured once in the constructor. Paint methods narrow the clip
     * for scrolling areas and set it back to the full 176 by 160 area afterwards, so the next
     * drawing is not cut off.
     */
    private final Graphics graphics;
    /**
     * Holds the latest result of host.countIdleFrame(), stored by most update methods. Paint
     * methods read it as an on/off phase: the story and intro labels and empty save slots appear
     * only while it is true, and the main-menu arrows move out by one pixel.
     */
    private boolean repaintNeeded;

    // Text scroll
    private int textRow;
    /**
     * Number of characters of the current row that the typewriter has revealed. It is -1 when a
     * row starts, and the paint loop's j < charIndex prints nothing for -1 or 0, so a row of n
     * characters takes n + 1 ticks before the next row begins.
     */
    private int charIndex = -1;
    /**
     * First row of the three-row text window. It rises by one for every row finished from row 2
     * onward, so the window scrolls only after three rows are on screen.
     */
    private int lineOffset;

    // Startup
    public boolean fromSaved;
    /**
     * Index of the next loading step. runStartupStep increments it only after a step finishes, so
     * a step that throws is run again on the next tick.
     */
    public int startupStep;
    /**
     * Pixel width of the load bar's fill, which starts at x 31 inside the 116-wide interior.
     */
    public int progress;
    /**
     * Set to the text of a failed startup step's exception. Once it is non-null, paintLoadBar
     * draws only this text, and nothing here clears it.
     */
    public String errorText = null;

    // Main menu
    private int menuSelection;
    /**
     * Index of the helpLines entry drawn in the top visible row. Together with menuCursor it keeps
     * menuSelection equal to (menuScroll + menuCursor) modulo the number of entries.
     */
    private int menuScroll;
    /**
     * Row of the highlight inside the visible window, from 0 to visibleItems - 1.
     */
    private int menuCursor;
    /**
     * Set when a move scrolls the list rather than the highlight. The paint methods use it to draw
     * one frame offset in the direction of travel, then clear it.
     */
    private boolean scrollDirty;
    /**
     * Direction of the one-frame offset: true moves the text down, false moves it up.
     */
    private boolean scrollDown;
    /**
     * Number of main-menu rows shown at once. It sets both the cursor limit in updateMainMenu and
     * the clip height in paintMainMenu.
     */
    private int visibleItems = 4;

    // Sub-menu / scrolling lists
    private int optionIndex;
    /**
     * First row shown by the scrolling text screens. The update methods keep it between 0 and the
     * list length minus the number of visible rows.
     */
    private int listScroll = 0;
    /**
     * Used only by the paint methods to decide whether to draw the down arrow, so it has to be set
     * whenever a list screen is entered.
     */
    private int listLength = 0;
    /**
     * Ticks since the last scrolling move. Each move sets it to 0 and the update then adds 1, so
     * the paint right after a move sees 1 and draws the offset frame.
     */
    private int scrollTimer = 0;
    /**
     * Rows of text that fit in the 85-pixel clip window of the list screens, with rows 18 pixels
     * apart.
     */
    private int visibleRows = 5;

    // Settings
    private int settingIndex;
    /**
     * Frame timer for the about screen. The main menu sets it to 0 before entering, so the first
     * page is always shown first.
     */
    private int frameCounter;

    // Confirmation popup
    private boolean showPopup;

    // Save / load
    private int selectedSlot;
    /**
     * The ScoreEntry built up across the difficulty, figure and name screens. The name screen
     * stores it into Game scores at the selected slot and then sets it to null.
     */
    private ScoreEntry editedEntry;
    /**
     * Row chosen on the difficulty screen, an index into menuTitles. It is passed as the first
     * argument to fill when the entry is committed.
     */
    private int slotIndex;
    /**
     * Wobble counter shared by the save-slot and figure screens. It runs 0 to 8, and value 8 has
     * no case in the paint switches, so it draws at the resting offset of 3.
     */
    private int blinkFrame;
    /**
     * Chosen cell of the 3 by 3 figure grid, 0 to 8. The row is charCursor / 3 and the column is
     * charCursor % 3, and the value also selects the cannonBot frame.
     */
    private int charCursor;

    // Name entry
    private int letterCol;
    /**
     * Column inside the current letter row. Left and right wrap it within that row's length.
     */
    private int letterRow;
    /**
     * Letter row index. The value messageLines.length stands for the extra bottom row of
     * promptLines actions rather than a letter row.
     */
    private int specialIndex;
    /**
     * Selected action on the bottom row: 0 toggles case, 1 deletes, 2 confirms.
     */
    private boolean lowercase;
    /**
     * Count of characters typed so far, from 0 to 8. It is also the index the next character is
     * written to.
     */
    private int nameLength;
    /**
     * Always 8 characters long while editing, padded with separatorChar. It is cut to nameLength
     * only when the name is committed.
     */
    private StringBuffer nameBuffer;

    // Selector animation
    private boolean animating;
    /**
     * True while the highlight bar is sliding to a new row. resetScroll starts the slide and
     * drawSelector ends it after three frames.
     */
    private int animStep;
    /**
     * Frame of the current slide, 0 to 2. drawSelector increments it, so paintMainMenu's check for
     * step 1 has to come after drawSelector runs.
     */
    private int selectorY;
    /**
     * Y of the highlight as last stored, including drawSelector's +2 shift. It is the start point
     * of the next slide.
     */
    private int selectorWidth;
    /**
     * Width of the highlight as last stored. It is the start width of the next slide.
     */
    private int flashFrame;

    // Multiplayer
    private int modeIndex;
    /**
     * True only when listening ended without a connection. It selects which failure condition
     * updateFailure and paintFailure test.
     */
    private boolean hostFailed;
    /**
     * Row on the device menu. Row 1 can be reached only when SaveManager has a remembered host.
     */
    private int connectIndex;
    /**
     * False while KEY_B is still scanning. Once true, updateSearch stops polling and shows either
     * the device list or a result message.
     */
    private boolean searchDone;
    /**
     * True when the scan produced a non-null list of service names in deviceNames.
     */
    private boolean hasDeviceList;
    /**
     * Selected row in deviceNames, passed to KEY_B.openConnection.
     */
    private int deviceIndex;
    /**
     * Scan progress in percent. paintSearch writes it and updateSearch reads it to limit barWidth.
     */
    private int percentDone;
    /**
     * Width of the scan progress fill. It grows by 2 per tick until it passes percentDone, and
     * reaching exactly 100 ends the scan.
     */
    private int barWidth;
    /**
     * X of the sliding block shown while KEY_B is searching. It cycles from 28 to 138 in steps of
     * 5.
     */
    private int barPulse;

    // Device list
    private String[] deviceNames;

    /**
     * True when a join attempt through KEY_B failed to connect. It is cleared on a successful
     * connection.
     */
    private boolean remoteFailed;

    // ===== Constructor =====

    public MenuScreen(GameCanvas host) {
        // Keeps the canvas for its state, keys and drawing helpers, and caches its Graphics. The
        // canvas must have canvasGraphics set before this object is built, because the field is
        // final.
        this.host = host;
        this.graphics = host.canvasGraphics;
    }

    // ===== Update dispatcher =====

    public final void updateScreen() {
        // Runs on every tick before the hidden check, whatever the current state is.
        GameImages.getInstance().releaseGameAssets();

        // While the canvas is hidden, keys are only polled, presumably so that presses made while
        // hidden are not handled as menu input afterwards. States with no case here do nothing.
        if (host.hidden) {
            host.pollInput();
        } else {
            switch (host.state) {
                case 1:  runStartupStep();    break;
                case 2:  updateIntro();       break;
                case 3:  updateStory();       break;
                case 4:  updateMainMenu();    break;
                case 6:  updateHelpMenu();    break;
                case 7:  updateRecords();     break;
                case 8:  updateSettings();    break;
                case 9:  updateAbout();       break;
                case 10: updateSaveSlots();   break;
                case 11: updateDifficulty();  break;
                case 12: updateFigurePick();  break;
                case 13: updateNameInput();   break;
                case 14: updateEnding();      break;
                case 15: updateModeMenu();    break;
                case 16: updateConnect();     break;
                case 17: updateDeviceMenu();  break;
                case 18: updateSearch();      break;
                case 19: updateFailure();     break;
                case 36: updateInfoTopics();  break;
                case 37: updateDetail();      break;
                case 38: updateScrollList();  break;
                case 40: updateNotice();      break;
            }
        }
        // Set after every tick, hidden or not, as a signal to the host that one update has
        // finished.
        host.ready2 = true;
    }

    // ===== Paint dispatcher =====

    public final void paintScreen() {
        // Draws only and changes no screen state, except for the selector and scroll animation
        // counters that the paint methods advance. States with no case draw nothing here.
        switch (host.state) {
            case 1:  paintLoadBar();     break;
            case 2:  paintIntro();       break;
            case 3:  paintStory();       break;
            case 4:  paintMainMenu();    break;
            case 6:  paintHelpMenu();    break;
            case 7:  paintRecords();     break;
            case 8:  paintSettings();    break;
            case 9:  paintAbout();       break;
            case 10: paintSaveSlots();   break;
            case 11: paintDifficulty();  break;
            case 12: paintFigurePick();  break;
            case 13: paintNameInput();   break;
            case 14: paintEnding();      break;
            case 15: paintModeMenu();    break;
            case 16: paintConnectStatus(); break;
            case 17: paintDeviceMenu();  break;
            case 18: paintSearch();      break;
            case 19: paintFailure();     break;
            case 36: paintInfoTopics();  break;
            case 37: paintDetail();      break;
            case 38: paintScrollList();  break;
            case 40: paintNotice();      break;
        }
    }

    // ===== Update methods =====

    private void updateStory() {
        // Typewriter for the story text in tileNames. The key mask 0x100 skips straight to the
        // level. Otherwise one character is revealed per tick, and after the last row it pauses,
        // then starts the level for selectedSlot in state 21.
        if ((host.pollKeys() & 0x100) != 0) {
            textRow = 0;
            charIndex = -1;
            lineOffset = 0;
            host.levelScene.startLevel(selectedSlot);
            host.state = 21;
            host.skipFrame = true;
        } else {
            charIndex++;
            // Example: with a first row of 4 characters, charIndex goes 0, 1, 2, 3, 4 over five
            // ticks, and at 4 the row moves on and charIndex returns to -1. lineOffset only starts
            // moving when row 2 finishes, which keeps the window at three rows.
            if (charIndex == TextResources.tileNames[textRow].length()) {
                if (textRow >= 2) lineOffset++;
                textRow++;
                charIndex = -1;
            }
            // Past the last row, the typewriter fields are reset before leaving, so the next visit
            // starts from the top.
            if (textRow == TextResources.tileNames.length) {
                textRow = 0;
                charIndex = -1;
                lineOffset = 0;
                // Java requires holding the monitor to call wait, hence the synchronized block.
                // The 500 ms wait blocks the thread that calls updateScreen, leaving the finished
                // text on screen before the level starts.
                synchronized (this) {
                    try {
                        wait(500L);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                host.levelScene.startLevel(selectedSlot);
                host.state = 21;
                host.skipFrame = true;
            }
        }
        // Stored even on the tick that changes the state, so the next screen's first paint has a
        // fresh phase.
        repaintNeeded = host.countIdleFrame();
    }

    /**
     * Draws the three-row window starting at lineOffset. Rows before textRow are drawn in full,
     * textRow is drawn up to charIndex characters, and the loop stops there, so rows not yet
     * reached are never drawn.
     */
    private void paintStory() {
        graphics.setClip(0, 0, 176, 160);
        graphics.drawImage(GameImages.getInstance().splashBg, 24, 0, 0);
        TextRenderer.getInstance().shadowMode = 0;
        // Starts two small-font line heights above the centre so that three rows spaced 15 pixels
        // apart sit around y 80.
        int y = 80 - TextRenderer.getInstance().fontSmall.getHeight() * 2;
        for (int i = lineOffset; i < lineOffset + 3; i++) {
            if (i == textRow) {
                StringBuffer buf = new StringBuffer();
                for (int j = 0; j < charIndex; j++) {
                    buf.append(TextResources.tileNames[i].charAt(j));
                }
                TextRenderer.getInstance().drawOutlinedText(graphics, buf.toString(), 88, y, 17);
                break;
            }
            TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.tileNames[i], 88, y, 17);
            y += 15;
        }
        // The resume prompt blinks with the countIdleFrame phase.
        if (repaintNeeded)
            TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.resumeLabel, 88, 140, 17);
    }

    /**
     * Same typewriter logic as updateStory, over scoreLabels, but it ends back at the main menu
     * instead of starting a level, and it never pauses.
     */
    private void updateEnding() {
        if ((host.pollKeys() & 0x100) != 0) {
            textRow = 0;
            charIndex = -1;
            lineOffset = 0;
            host.skipFrame = true;
            host.state = 4;
        } else {
            charIndex++;
            if (charIndex == TextResources.scoreLabels[textRow].length()) {
                if (textRow >= 2) lineOffset++;
                textRow++;
                charIndex = -1;
            }
            if (textRow == TextResources.scoreLabels.length) {
                textRow = 0;
                charIndex = -1;
                lineOffset = 0;
                host.skipFrame = true;
                host.state = 4;
            }
        }
        repaintNeeded = host.countIdleFrame();
    }

    /**
     * Same row logic as paintStory over scoreLabels, but the window starts at y 80, so the rows
     * sit lower on the screen.
     */
    private void paintEnding() {
        graphics.setClip(0, 0, 176, 160);
        graphics.drawImage(GameImages.getInstance().splashBg, 24, 0, 0);
        TextRenderer.getInstance().shadowMode = 0;
        int y = 80;
        for (int i = lineOffset; i < lineOffset + 3; i++) {
            if (i == textRow) {
                StringBuffer buf = new StringBuffer();
                for (int j = 0; j < charIndex; j++) {
                    buf.append(TextResources.scoreLabels[i].charAt(j));
                }
                TextRenderer.getInstance().drawOutlinedText(graphics, buf.toString(), 88, y, 17);
                break;
            }
            TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.scoreLabels[i], 88, y, 17);
            y += 15;
        }
        if (repaintNeeded)
            TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.resumeLabel, 88, 140, 17);
    }

    /**
     * Shows the startup bar, or the error text if a step failed. Graphics anchors 33 and 0 are
     * HCENTER|BOTTOM and the default top-left.
     */
    private void paintLoadBar() {
        if (errorText == null) {
            graphics.setClip(0, 0, 176, 160);
            // The splash may still be unloaded on the first ticks, because loadSplashBgQuietly
            // runs in step 0, so it is drawn only when present.
            if (GameImages.getInstance().splashBg != null)
                graphics.drawImage(GameImages.getInstance().splashBg, 24, 0, 0);
            TextRenderer.getInstance().shadowMode = 0;
            TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.scoreLabel, 88, 80, 33);
            // The bar is a black frame 118 wide, a white interior 116 wide, and a fill of width
            // progress.
            graphics.setColor(0);
            graphics.fillRect(29, 82, 118, 8);
            graphics.setColor(16777215);
            graphics.fillRect(30, 83, 116, 6);
            graphics.setColor(13929582);
            graphics.fillRect(31, 84, progress, 4);
        } else {
            graphics.setColor(14540253);
            graphics.drawString(errorText, 10, 10, 0);
        }
    }

    /**
     * Runs one loading step per tick so the bar can repaint between steps. Steps 6 to 18 have no
     * work and only advance the bar. Trace: steps 0 to 20 add 5 each, giving 105. Step 21 sets 109
     * and adds 5, giving 114. Step 22 does the same, so the fill ends at 114 pixels inside the
     * 116-wide interior.
     */
    private void runStartupStep() {
        try {
            switch (startupStep) {
                case 0: GameImages.getInstance().loadSplashBgQuietly(); SaveManager.getInstance().initRecords(); break;
                case 1: SaveManager.getInstance().loadProfile(); break;
                case 2: SaveManager.getInstance().loadSettings(); break;
                case 3: SaveManager.getInstance().loadScores(); break;
                case 4: GameImages.getInstance().loadTitleScreen(); break;
                case 5: GameImages.getInstance().loadGameAssets(); break;
                case 19:
                    // When starting from a saved session, the existing level and bonus scenes are
                    // kept and not rebuilt.
                    if (!fromSaved) host.levelScene = new GameScreen(host);
                    break;
                case 20:
                    if (!fromSaved) host.bonusScene = new BluetoothGame(host);
                    break;
                case 21: progress = 109; break;
                case 22:
                    progress = 109;
                    // Music starts if either audio flag is on, and the intro may stop it again if
                    // soundOn is off.
                    if (SaveManager.getInstance().soundOn || SaveManager.getInstance().musicOn)
                        MusicPlayer.getInstance().play();
                    // A fresh start goes to the intro (state 2), and a saved session goes straight
                    // to the main menu (state 4).
                    if (!fromSaved) host.state = 2;
                    else host.state = 4;
                    host.skipFrame = true;
                    break;
            }
            if (startupStep < 23) progress += 5;
            startupStep++;
        } catch (Exception ex) {
            // An exception skips the step increment, so runStartupStep retries the same step on
            // each later tick while paintLoadBar shows the message.
            errorText = ex.toString();
        }
    }

    /**
     * Any key at all leaves the intro. The logo is released and the button images are loaded
     * before the main menu's first paint needs them.
     */
    private void updateIntro() {
        if (host.pollKeys() != 0) {
            GameImages.getInstance().releaseLogo();
            GameImages.getInstance().loadButtons();
            // Music started during loading because musicOn was set is stopped here unless soundOn
            // is set.
            if (!SaveManager.getInstance().soundOn)
                MusicPlayer.getInstance().stop();
            // The idle counter is reset so the main menu's blink phase starts fresh.
            host.resetIdleCounter();
            host.state = 4;
            host.skipFrame = true;
        }
        repaintNeeded = host.countIdleFrame();
    }

    private void paintIntro() {
        graphics.setClip(0, 0, 176, 160);
        graphics.drawImage(GameImages.getInstance().splashBg, 24, 0, 0);
        graphics.drawImage(GameImages.getInstance().splashImage, 88, 145, 33);
        graphics.drawImage(GameImages.getInstance().titleImage, 88, 4, 17);
        if (repaintNeeded) {
            TextRenderer.getInstance().shadowMode = 0;
            TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.levelLabel, 88, 120, 17);
        }
        graphics.drawImage(GameImages.getInstance().copyrightImage, 88, 160, 33);
    }

    /**
     * While the quit popup is shown, Game A calls host.stop() and Game B closes the popup.
     * Otherwise up and down move through helpLines with wrap-around, moving the highlight within
     * the window until it reaches an edge and then scrolling the list.
     */
    private void updateMainMenu() {
        int key;
        if (showPopup) {
            key = host.pollKeys();
            if (host.isGameAKey(key)) {
                host.stop();
                showPopup = false;
            }
            if (host.isGameBKey(key)) {
                showPopup = false;
            }
        } else {
            key = host.pollKeys();
            if (host.isUpKey(key)) {
                menuSelection--;
                // Wraps from the first entry to the last, so menuSelection stays valid for the
                // selection switch below.
                if (menuSelection < 0) menuSelection = TextResources.helpLines.length - 1;
                // The highlight moves while it has room. Once it is on row 0, the list scrolls
                // instead, and scrollDirty asks the next paint for the one-frame offset.
                if (menuCursor > 0) {
                    menuCursor--;
                    scrollDirty = false;
                } else {
                    menuScroll--;
                    if (menuScroll < 0) menuScroll = TextResources.helpLines.length - 1;
                    scrollDirty = true;
                    scrollDown = false;
                }
                resetScroll();
            }
            // Example with 8 entries and 4 rows: from menuScroll 0 and cursor 3, down gives
            // selection 4 and menuScroll 1, so rows 1 to 4 are shown with entry 4 on the last row.
            if (host.isDownKey(key)) {
                menuSelection++;
                if (menuSelection > TextResources.helpLines.length - 1) menuSelection = 0;
                if (menuCursor < visibleItems - 1) {
                    menuCursor++;
                    scrollDirty = false;
                } else {
                    menuScroll++;
                    if (menuScroll > TextResources.helpLines.length - 1) menuScroll = 0;
                    scrollDirty = true;
                    scrollDown = true;
                }
                resetScroll();
            }
            // Both Fire and Game B confirm. Entries 0 and 1 both open the save slots, and
            // paintSaveSlots and updateSaveSlots tell them apart through menuSelection. Entry 7
            // only opens the popup.
            if (host.isFireKey(key) || host.isGameBKey(key)) {
                switch (menuSelection) {
                    case 0:
                        showPopup = false;
                        selectedSlot = 0;
                        host.state = 10;
                        break;
                    case 1:
                        showPopup = false;
                        selectedSlot = 0;
                        host.state = 10;
                        break;
                    case 2:
                        modeIndex = 0;
                        listScroll = 0;
                        // The notice screen reads listLength to decide whether to draw the down
                        // arrow.
                        listLength = TextResources.creditLines.length;
                        host.state = 40;
                        break;
                    case 3:
                        optionIndex = 0;
                        host.state = 6;
                        break;
                    case 4: host.state = 7; break;
                    case 5:
                        settingIndex = 0;
                        host.state = 8;
                        break;
                    case 6:
                        frameCounter = 0;
                        host.state = 9;
                        break;
                    case 7: showPopup = true; break;
                }
                host.skipFrame = true;
            }
            repaintNeeded = host.countIdleFrame();
        }
    }

    /**
     * Draws the highlight and then the wrapped list, both starting from menuScroll. Both passes
     * loop over every entry, but the clip confines the text to visibleItems rows.
     */
    private void paintMainMenu() {
        graphics.setClip(0, 0, 176, 160);
        graphics.drawImage(GameImages.getInstance().splashBg, 24, 0, 0);
        graphics.drawImage(GameImages.getInstance().titleImage, 88, 4, 17);
        TextRenderer.getInstance().shadowMode = 0;
        int baseY = 160 - GameImages.getInstance().arrowRotB.getHeight() - 2;
        // The list starts half an arrow height below the centre line, with one row per bold-font
        // height plus 2 pixels.
        int startY = 80 + GameImages.getInstance().arrowRotB.getHeight() / 2;
        int listH = visibleItems * (TextRenderer.getInstance().fontBold.getHeight() + 2);
        int curIdx = menuScroll;
        // Finds the highlighted entry by walking from menuScroll to row menuCursor, so the width
        // of the highlight matches the text it sits under.
        for (int i = 0; i < TextResources.helpLines.length; i++) {
            if (i == menuCursor)
                drawSelector(88, startY, TextRenderer.getInstance().measureWidth(TextResources.helpLines[curIdx]));
            curIdx++;
            if (curIdx > TextResources.helpLines.length - 1) curIdx = 0;
            startY += TextRenderer.getInstance().fontBold.getHeight() + 2;
        }
        int drawY = 80 + GameImages.getInstance().arrowRotB.getHeight() / 2 + 3;
        // The clip covers exactly visibleItems rows, so wrapped entries past the window are not
        // drawn.
        graphics.setClip(0, drawY - 3, 176, listH);
        // Runs right after drawSelector has moved animStep from 0 to 1, so the 9-pixel offset
        // appears on the first paint after a scrolling move and is then cleared.
        if (animStep == 1 && scrollDirty) {
            if (scrollDown) drawY += 9; else drawY -= 9;
            scrollDirty = false;
        }
        curIdx = menuScroll;
        for (int i = 0; i < TextResources.helpLines.length; i++) {
            TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.helpLines[curIdx], 88, drawY, 17);
            curIdx++;
            if (curIdx > TextResources.helpLines.length - 1) curIdx = 0;
            drawY += TextRenderer.getInstance().fontBold.getHeight() + 2;
        }
        graphics.setClip(0, 0, 176, 160);
        // The two arrows move out by one pixel during the true phase of repaintNeeded.
        int arrowOff = repaintNeeded ? 1 : 0;
        graphics.drawImage(GameImages.getInstance().arrowRotA, 88, 80 - GameImages.getInstance().arrowRotA.getHeight() - arrowOff, 17);
        graphics.drawImage(GameImages.getInstance().arrowRotB, 88, baseY + arrowOff, 17);
        if (showPopup) {
            int boxH = TextRenderer.getInstance().fontSmall.getHeight() * 5;
            int boxY = 80 - boxH / 2;
            graphics.setColor(0);
            // The popup frame sits at x 0 shifted by host.offsetX, with a 127-wide outer
            // rectangle, a 125-wide inner rectangle and a 124-wide fill, and it is five small-font
            // lines tall.
            graphics.drawRect(0 - host.offsetX, boxY, 127, boxH);
            graphics.setColor(16777215);
            graphics.drawRect(1 - host.offsetX, boxY + 1, 125, boxH - 2);
            graphics.setColor(6643319);
            graphics.fillRect(2 - host.offsetX, boxY + 2, 124, boxH - 3);
            TextRenderer.getInstance().shadowMode = 0;
            TextRenderer.getInstance().drawOutlinedText(graphics, Game.getInstance().optionLine, 88, 78, 33);
            TextRenderer.getInstance().drawOutlinedText(graphics, Game.getInstance().optionButton, 88, 82, 17);
            graphics.setClip(0, 0, 176, 160);
            host.drawRow(GameImages.IDX_YES, GameImages.IDX_NO);
        } else {
            host.drawRow(GameImages.IDX_NONE, GameImages.IDX_OK);
        }
    }

    /**
     * Records screen. Only Game A returns to the main menu.
     */
    private void updateRecords() {
        int key = host.pollKeys();
        if (host.isGameAKey(key)) {
            host.state = 4;
            host.skipFrame = true;
        }
    }

    /**
     * Lists only the active score entries, each with the cannonBot frame for its level, its name
     * and its score. The empty label appears only when no entry is active.
     */
    private void paintRecords() {
        graphics.setClip(0, 0, 176, 160);
        graphics.drawImage(GameImages.getInstance().splashBg, 24, 0, 0);
        TextRenderer.getInstance().shadowMode = 1;
        TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.helpLines[4], 88, 5, 17);
        TextRenderer.getInstance().shadowMode = 0;
        // cannonBot holds 10 frames side by side, so one frame is a tenth of its width, and the
        // level picks the frame column.
        int frameW = GameImages.getInstance().cannonBot.getWidth() / 10;
        int frameH = GameImages.getInstance().cannonBot.getHeight();
        // Spacing that fits three frames into 130 pixels. For example, frames 30 pixels tall give
        // (130 - 90) / 3 = 13.
        int gap = (130 - frameH * 3) / 3;
        int y = 30;
        int count = 0;
        for (int i = 0; i < Game.getInstance().scores.length; i++) {
            if (Game.getInstance().scores[i].active) {
                // Anchor 6 is VCENTER|LEFT, so each figure is centred vertically on y + 20 at x
                // 33.
                graphics.drawRegion(GameImages.getInstance().cannonBot, Game.getInstance().scores[i].level * frameW, 0, frameW, frameH, 0, 33, y + 20, 6);
                TextRenderer.getInstance().drawOutlinedText(graphics, Game.getInstance().scores[i].name, 112, y + 7, 17);
                TextRenderer.getInstance().drawOutlinedText(graphics, String.valueOf(Game.getInstance().scores[i].score), 112, y + 22, 17);
                y += gap;
                count++;
            }
        }
        if (count == 0) TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.emptyLabel, 88, 80, 33);
        host.drawRow(GameImages.IDX_BACK, GameImages.IDX_NONE);
    }

    /**
     * Up and down wrap through menuLabels. Confirming opens the text list for that topic in state
     * 38, with its scroll at the top and listLength set for the arrows.
     */
    private void updateHelpMenu() {
        int key = host.pollKeys();
        if (host.isUpKey(key)) {
            optionIndex--;
            // The slide animation starts only for a normal step. At a wrap the highlight jumps
            // instead of sliding across the whole list.
            if (optionIndex < 0) optionIndex = TextResources.menuLabels.length - 1; else resetScroll();
        }
        if (host.isDownKey(key)) {
            optionIndex++;
            if (optionIndex > TextResources.menuLabels.length - 1) optionIndex = 0; else resetScroll();
        }
        if (host.isFireKey(key) || host.isGameBKey(key)) {
            listScroll = 0;
            listLength = TextResources.menuOptions[optionIndex].length;
            host.state = 38;
            host.skipFrame = true;
        }
        if (host.isGameAKey(key)) {
            host.state = 4;
            host.skipFrame = true;
        }
        repaintNeeded = host.countIdleFrame();
    }

    /**
     * Uses two passes: highlights at y 30 first, then text at y 33, both 16 pixels apart, so the
     * text is drawn over the bar. The same layout repeats on the other simple menus.
     */
    private void paintHelpMenu() {
        graphics.setClip(0, 0, 176, 160);
        graphics.drawImage(GameImages.getInstance().splashBg, 24, 0, 0);
        TextRenderer.getInstance().shadowMode = 1;
        TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.helpLines[3], 88, 5, 17);
        TextRenderer.getInstance().shadowMode = 0;
        int y = 30;
        for (int i = 0; i < TextResources.menuLabels.length; i++) {
            if (i == optionIndex) drawSelector(88, y, TextRenderer.getInstance().measureWidth(TextResources.menuLabels[i] + TextResources.space));
            y += 16;
        }
        y = 33;
        for (int i = 0; i < TextResources.menuLabels.length; i++) {
            TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.menuLabels[i], 88, y, 17);
            y += 16;
        }
        host.drawRow(GameImages.IDX_BACK, GameImages.IDX_OK);
    }

    /**
     * Scrolls the chosen topic's menuOptions lines. Only moves that actually change the position
     * restart scrollTimer and set the offset flags, so pressing at either end leaves no offset.
     */
    private void updateScrollList() {
        int key = host.pollKeys();
        if (host.isUpKey(key)) {
            listScroll--;
            if (listScroll < 0) listScroll = 0;
            else { scrollTimer = 0; scrollDown = false; scrollDirty = true; }
        }
        if (host.isDownKey(key)) {
            listScroll++;
            // Example: 8 lines with 5 visible clamps listScroll to 0 through 3. With 5 lines or
            // fewer, it stays at 0.
            if (TextResources.menuOptions[optionIndex].length <= visibleRows) listScroll = 0;
            else if (listScroll > TextResources.menuOptions[optionIndex].length - visibleRows) listScroll = TextResources.menuOptions[optionIndex].length - visibleRows;
            else { scrollTimer = 0; scrollDown = true; scrollDirty = true; }
        }
        if (host.isGameAKey(key)) {
            host.state = 6;
            host.skipFrame = true;
        }
        scrollTimer++;
        repaintNeeded = host.countIdleFrame();
    }

    /**
     * Layout depends on menuOptionCounts for the topic: a count of 1 gives align 20 at x 10, and a
     * count of 2 gives align 17 at x 88. Any other count keeps the first pair.
     */
    private void paintScrollList() {
        int align = 20;
        int x = 10;
        if (TextResources.menuOptionCounts[optionIndex] == 1) {
            align = 20;
            x = 10;
        } else if (TextResources.menuOptionCounts[optionIndex] == 2) {
            align = 17;
            x = 88;
        }
        graphics.setClip(0, 0, 176, 160);
        graphics.drawImage(GameImages.getInstance().splashBg, 24, 0, 0);
        int boxY = 0;
        int ox = host.offsetX;
        graphics.setColor(13865984);
        graphics.drawLine(0 - ox, 23, 128 - ox, 23);
        graphics.drawLine(0 - ox, 24, 128 - ox, 24);
        graphics.drawLine(0 - ox, 149, 128 - ox, 149);
        graphics.drawLine(0 - ox, 150, 128 - ox, 150);
        graphics.drawRect(0 - ox, 25, 127, 123);
        graphics.setColor(6643319);
        graphics.fillRect(1 - ox, 26, 126, 122);
        TextRenderer.getInstance().shadowMode = 1;
        TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.helpLines[3], 88, 5, 17);
        TextRenderer.getInstance().shadowMode = 0;
        boxY = 25;
        TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.menuLabels[optionIndex], 88, boxY, 17);
        int curRow = 0;
        boxY += 25;
        if (listScroll > 0) graphics.drawImage(GameImages.getInstance().arrowRotA, 88, 48, 33);
        if (listScroll + visibleRows < listLength) graphics.drawImage(GameImages.getInstance().arrowRotB, 88, 140, 17);
        // The text window spans y 50 to 134. Lines drawn from listScroll to the end of the list
        // fall outside it and are clipped.
        graphics.setClip(0, 50, 176, 85);
        // Moves the first row 9 pixels, to 59 or 41 instead of 50, for one paint after a scrolling
        // move.
        if (scrollTimer < 2 && scrollDirty) {
            if (scrollDown) boxY = 59; else boxY = 41;
            scrollDirty = false;
        }
        curRow = listScroll;
        for (int i = 0; i < TextResources.menuOptions[optionIndex].length; i++) {
            TextRenderer.getInstance().drawDropShadowText(graphics, TextResources.menuOptions[optionIndex][curRow], x, boxY, align);
            curRow++;
            if (curRow > TextResources.menuOptions[optionIndex].length - 1) break;
            boxY += 18;
        }
        graphics.setClip(0, 0, 176, 160);
        host.drawRow(GameImages.IDX_BACK, GameImages.IDX_NONE);
    }

    /**
     * Up and down move through buttonLabels without wrap-around. Fire or Game B changes the
     * selected setting and writes the settings back at once.
     */
    private void updateSettings() {
        int key = host.pollKeys();
        if (host.isUpKey(key))
            if (settingIndex > 0) { settingIndex--; resetScroll(); }
        if (host.isDownKey(key))
            if (settingIndex < TextResources.buttonLabels.length - 1) { settingIndex++; resetScroll(); }
        if (host.isFireKey(key) || host.isGameBKey(key)) {
            switch (settingIndex) {
                case 0:
                    SaveManager.getInstance().soundOn = !SaveManager.getInstance().soundOn;
                    if (SaveManager.getInstance().soundOn) {
                        // Turning sound on starts the music and also clears musicOn.
                        MusicPlayer.getInstance().play();
                        SaveManager.getInstance().musicOn = false;
                    } else {
                        MusicPlayer.getInstance().stop();
                    }
                    break;
                case 1:
                    SaveManager.getInstance().vibrationOn = !SaveManager.getInstance().vibrationOn;
                    break;
                case 2:
                    ++SaveManager.getInstance().timeLimitIndex;
                    // The index cycles through timeLimits and returns to 0 after the last one.
                    if (SaveManager.getInstance().timeLimitIndex == SaveManager.timeLimits.length)
                        SaveManager.getInstance().timeLimitIndex = 0;
                    break;
            }
            // Runs after every confirm, even when settingIndex matches no case.
            SaveManager.getInstance().saveSettings();
        }
        if (host.isGameAKey(key)) {
            host.skipFrame = true;
            host.state = 4;
        }
        repaintNeeded = host.countIdleFrame();
    }

    /**
     * Builds each row as label, space and value, in two passes: highlight widths first, then text.
     */
    private void paintSettings() {
        graphics.setClip(0, 0, 176, 160);
        graphics.drawImage(GameImages.getInstance().splashBg, 24, 0, 0);
        TextRenderer.getInstance().shadowMode = 1;
        TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.helpLines[5], 88, 5, 17);
        TextRenderer.getInstance().shadowMode = 0;
        int y = 30;
        for (int i = 0; i < TextResources.buttonLabels.length; i++) {
            String val = null;
            switch (i) {
                case 0:
                    if (SaveManager.getInstance().soundOn) val = SaveManager.onText;
                    else val = SaveManager.offText;
                    break;
                case 1:
                    if (SaveManager.getInstance().vibrationOn) val = SaveManager.onText;
                    else val = SaveManager.offText;
                    break;
                case 2:
                    // Index 5 shows the no-limit text instead of a value from timeLimits.
                    if (SaveManager.getInstance().timeLimitIndex == 5) val = SaveManager.noLimitText;
                    else val = SaveManager.timeLimits[SaveManager.getInstance().timeLimitIndex] + SaveManager.secondsText;
                    break;
            }
            if (i == settingIndex) drawSelector(88, y, TextRenderer.getInstance().measureWidth(TextResources.buttonLabels[i] + TextResources.space + val));
            y += 16;
        }
        y = 33;
        for (int i = 0; i < TextResources.buttonLabels.length; i++) {
            String val = null;
            switch (i) {
                case 0:
                    if (SaveManager.getInstance().soundOn) val = SaveManager.onText;
                    else val = SaveManager.offText;
                    break;
                case 1:
                    if (SaveManager.getInstance().vibrationOn) val = SaveManager.onText;
                    else val = SaveManager.offText;
                    break;
                case 2:
                    if (SaveManager.getInstance().timeLimitIndex == 5) val = SaveManager.noLimitText;
                    else val = SaveManager.timeLimits[SaveManager.getInstance().timeLimitIndex] + SaveManager.secondsText;
                    break;
            }
            TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.buttonLabels[i] + TextResources.space + val, 88, y, 17);
            y += 16;
        }
        host.drawRow(GameImages.IDX_CHANGE, GameImages.IDX_BACK_ALT);
    }

    private void updateAbout() {
        int key = host.pollKeys();
        if (host.isGameAKey(key)) {
            host.skipFrame = true;
            host.state = 4;
        }
        // frameCounter cycles through 0 to 140, a 141-frame loop. paintAbout shows the first page
        // for frames 0 to 69 and the second for 70 to 140.
        if (frameCounter == 140) frameCounter = 0; else frameCounter++;
    }

    /**
     * Shows the levelNames page for frames 0 to 69 and a four-line page for frames 70 to 140.
     */
    private void paintAbout() {
        graphics.setClip(0, 0, 176, 160);
        graphics.drawImage(GameImages.getInstance().splashBg, 24, 0, 0);
        TextRenderer.getInstance().shadowMode = 1;
        TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.helpLines[6], 88, 5, 17);
        TextRenderer.getInstance().shadowMode = 0;
        if (frameCounter < 70) {
            int y = 30;
            for (int i = 0; i < TextResources.levelNames.length; i++) {
                TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.levelNames[i], 88, y, 17);
                y += 13;
            }
        } else {
            TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.livesLabel, 88, 50, 17);
            TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.timeLabel, 88, 66, 17);
            TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.winText, 88, 94, 17);
            TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.loseText, 88, 110, 17);
        }
        host.drawRow(GameImages.IDX_BACK, GameImages.IDX_NONE);
    }

    /**
     * Handles the slot list. Once the popup is open, Game A starts a new entry for the selected
     * slot in the difficulty screen (state 11), and Game B only closes the popup.
     */
    private void updateSaveSlots() {
        int key = host.pollKeys();
        if (showPopup) {
            if (host.isGameAKey(key)) {
                showPopup = false;
                editedEntry = new ScoreEntry();
                editedEntry.reset();
                slotIndex = 0;
                host.state = 11;
                host.skipFrame = true;
            }
            if (host.isGameBKey(key)) showPopup = false;
        } else {
            // Three slots, 0 to 2, with no wrap.
            if (host.isDownKey(key))
                if (selectedSlot < 2) selectedSlot++;
            if (host.isUpKey(key))
                if (selectedSlot > 0) selectedSlot--;
            if (host.isFireKey(key) || host.isGameBKey(key)) {
                // An empty slot goes straight to a new entry when menuSelection is 0, and
                // otherwise opens the popup. An occupied slot opens the popup when menuSelection
                // is 0, and otherwise starts its level in state 21.
                if (!Game.getInstance().scores[selectedSlot].active) {
                    if (menuSelection == 0) {
                        editedEntry = null;
                        editedEntry = new ScoreEntry();
                        editedEntry.reset();
                        slotIndex = 0;
                        host.state = 11;
                        host.skipFrame = true;
                    } else showPopup = true;
                } else {
                    if (menuSelection == 0) {
                        showPopup = true;
                    } else {
                        host.levelScene.startLevel(selectedSlot);
                        host.state = 21;
                        host.skipFrame = true;
                    }
                }
            }
            if (host.isGameAKey(key)) {
                host.state = 4;
                host.skipFrame = true;
            }
        }
        // Advances the wobble, 0 to 8, that paintSaveSlots applies to the selected slot's figure.
        if (blinkFrame >= 8) blinkFrame = 0; else blinkFrame++;
        repaintNeeded = host.countIdleFrame();
    }

    /**
     * Draws the three slots 40 pixels apart. The title and popup text depend on whether the screen
     * came from main-menu entry 0 or another entry.
     */
    private void paintSaveSlots() {
        graphics.setClip(0, 0, 176, 160);
        graphics.drawImage(GameImages.getInstance().splashBg, 24, 0, 0);
        TextRenderer.getInstance().shadowMode = 1;
        if (menuSelection == 0) TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.startLabel, 88, 5, 17);
        else TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.optionsLabel, 88, 5, 17);
        TextRenderer.getInstance().shadowMode = 0;
        int y = 30;
        for (int i = 0; i < Game.getInstance().scores.length; i++) {
            graphics.drawImage(GameImages.getInstance().slotImage, 35, y, 0);
            if (!Game.getInstance().scores[i].active) {
                if (selectedSlot == i) {
                    // The empty label of the selected slot blinks with the countIdleFrame phase.
                    // Unselected empty slots show it steadily.
                    if (repaintNeeded)
                        TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.emptyLabel, 88, y + 12, 17);
                } else {
                    TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.emptyLabel, 88, y + 12, 17);
                }
            } else {
                // The selected figure moves 2, 0, -2, 0 pixels over blinkFrame 0 to 7. Other
                // figures, and blinkFrame 8, sit at 3.
                int offsetY = 3;
                if (selectedSlot == i) {
                    switch (blinkFrame) {
                        case 0: offsetY = 2; break;
                        case 1: offsetY = 0; break;
                        case 2: offsetY = -2; break;
                        case 3: offsetY = 0; break;
                        case 4: offsetY = 2; break;
                        case 5: offsetY = 0; break;
                        case 6: offsetY = -2; break;
                        case 7: offsetY = 0; break;
                    }
                }
                int frameW = GameImages.getInstance().cannonBot.getWidth() / 10;
                int frameH = GameImages.getInstance().cannonBot.getHeight();
                graphics.drawRegion(GameImages.getInstance().cannonBot, Game.getInstance().scores[i].level * frameW, 0, frameW, frameH, 0, 38 + offsetY, y + 12, 0);
                TextRenderer.getInstance().drawOutlinedText(graphics, Game.getInstance().scores[i].name, 74, y + 5, 0);
                // The second line shows the menuTitles entry for the slot's rank.
                TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.menuTitles[Game.getInstance().scores[i].rank], 74, y + 18, 0);
            }
            y += 40;
        }
        // Both popups use the same box. Only the two text lines differ with menuSelection, and
        // Game A/B are labelled yes/no.
        if (showPopup) {
            if (menuSelection == 0) {
                int boxH = TextRenderer.getInstance().fontSmall.getHeight() * 5;
                int boxY = 80 - boxH / 2;
                graphics.setColor(0);
                graphics.drawRect(0 - host.offsetX, boxY, 127, boxH);
                graphics.setColor(16777215);
                graphics.drawRect(1 - host.offsetX, boxY + 1, 125, boxH - 2);
                graphics.setColor(6643319);
                graphics.fillRect(2 - host.offsetX, boxY + 2, 124, boxH - 3);
                TextRenderer.getInstance().shadowMode = 0;
                TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.popupTitle, 88, 78, 33);
                TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.okLabel, 88, 82, 17);
            } else {
                int boxH = TextRenderer.getInstance().fontSmall.getHeight() * 5;
                int boxY = 80 - boxH / 2;
                graphics.setColor(0);
                graphics.drawRect(0 - host.offsetX, boxY, 127, boxH);
                graphics.setColor(16777215);
                graphics.drawRect(1 - host.offsetX, boxY + 1, 125, boxH - 2);
                graphics.setColor(6643319);
                graphics.fillRect(2 - host.offsetX, boxY + 2, 124, boxH - 3);
                TextRenderer.getInstance().shadowMode = 0;
                TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.emptyLabel, 88, 78, 33);
                TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.backLabel, 88, 82, 17);
            }
            host.drawRow(GameImages.IDX_YES, GameImages.IDX_NO);
        } else {
            host.drawRow(GameImages.IDX_BACK, GameImages.IDX_OK);
        }
    }

    /**
     * Picks a menuTitles row without wrap-around. Confirming resets the figure cursor to 0 and
     * goes to figure selection (state 12), and Game A returns to the slots.
     */
    private void updateDifficulty() {
        int key = host.pollKeys();
        if (host.isUpKey(key))
            if (slotIndex > 0) { slotIndex--; resetScroll(); }
        if (host.isDownKey(key))
            if (slotIndex < TextResources.menuTitles.length - 1) { slotIndex++; resetScroll(); }
        if (host.isFireKey(key) || host.isGameBKey(key)) {
            charCursor = 0;
            host.state = 12;
            host.skipFrame = true;
        }
        if (host.isGameAKey(key)) {
            host.state = 10;
            host.skipFrame = true;
        }
    }

    /**
     * Same two-pass layout as the help menu, over menuTitles.
     */
    private void paintDifficulty() {
        graphics.setClip(0, 0, 176, 160);
        graphics.drawImage(GameImages.getInstance().splashBg, 24, 0, 0);
        TextRenderer.getInstance().shadowMode = 1;
        TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.titleText, 88, 5, 17);
        TextRenderer.getInstance().shadowMode = 0;
        int y = 30;
        for (int i = 0; i < TextResources.menuTitles.length; i++) {
            if (i == slotIndex) drawSelector(88, y, TextRenderer.getInstance().measureWidth(TextResources.menuTitles[i]));
            y += 16;
        }
        y = 33;
        for (int i = 0; i < TextResources.menuTitles.length; i++) {
            TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.menuTitles[i], 88, y, 17);
            y += 16;
        }
        host.drawRow(GameImages.IDX_BACK, GameImages.IDX_OK);
    }

    /**
     * Moves a cursor over a 3 by 3 grid. Left and right step linearly, so left from cell 3 goes to
     * cell 2 on the row above. Up and down step by 3 and ignore a move that would leave the grid.
     */
    private void updateFigurePick() {
        int key = host.pollKeys();
        if (host.isLeftKey(key))
            if (charCursor > 0) charCursor--;
        if (host.isRightKey(key))
            if (charCursor < 8) charCursor++;
        if (host.isUpKey(key))
            if (charCursor > 2) charCursor -= 3;
        if (host.isDownKey(key))
            if (charCursor < 6) charCursor += 3;
        if (host.isFireKey(key) || host.isGameBKey(key)) {
            // Prepares name entry: uppercase, an empty name, the cursor on the first letter, and a
            // buffer of 8 separatorChar characters.
            showPopup = false;
            lowercase = false;
            nameLength = 0;
            specialIndex = 0;
            letterRow = 0;
            letterCol = 0;
            nameBuffer = new StringBuffer();
            for (int i = 0; i < 8; i++) nameBuffer.append(TextResources.separatorChar);
            host.state = 13;
            host.skipFrame = true;
        }
        if (host.isGameAKey(key)) {
            host.state = 11;
            host.skipFrame = true;
        }
        // Shares the same 0 to 8 wobble counter as the save slots.
        if (blinkFrame >= 8) blinkFrame = 0; else blinkFrame++;
    }

    /**
     * Draws cannonBot frames 0 to 8 in three rows of three at x 50, 90 and 130, less 23, with
     * anchor 6 (VCENTER|LEFT). Only the selected cell wobbles horizontally, by 5, 2, 0, 2, 5, 9,
     * 12, 9 over blinkFrame 0 to 7.
     */
    private void paintFigurePick() {
        graphics.setClip(0, 0, 176, 160);
        graphics.drawImage(GameImages.getInstance().splashBg, 24, 0, 0);
        TextRenderer.getInstance().shadowMode = 1;
        TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.startLabel, 88, 5, 17);
        int frameW = GameImages.getInstance().cannonBot.getWidth() / 10;
        int frameH = GameImages.getInstance().cannonBot.getHeight();
        int gap = (130 - frameH * 3) / 3;
        int x = 50;
        int y = 30 + gap;
        int row = 0;
        for (int i = 0; i < 9; i++) {
            int offsetX = 3;
            if (charCursor == i) {
                switch (blinkFrame) {
                    case 0: offsetX = 5; break;
                    case 1: offsetX = 2; break;
                    case 2: offsetX = 0; break;
                    case 3: offsetX = 2; break;
                    case 4: offsetX = 5; break;
                    case 5: offsetX = 9; break;
                    case 6: offsetX = 12; break;
                    case 7: offsetX = 9; break;
                }
            }
            graphics.drawRegion(GameImages.getInstance().cannonBot, i * frameW, 0, frameW, frameH, 0, x - 23 + offsetX, y, 6);
            x += 40;
            row++;
            if (row == 3) {
                x = 50;
                row = 0;
                y += gap;
            }
        }
        host.drawRow(GameImages.IDX_BACK, GameImages.IDX_OK);
    }

    /**
     * Handles the letter grid. Once showPopup is set, the next tick commits the name before any
     * key handling, and the key polled on that tick is ignored.
     */
    private void updateNameInput() {
        int key = host.pollKeys();
        if (showPopup) {
            // Cuts off the padding, fills the entry with the chosen row, the name and the figure,
            // stores it in the selected slot and saves the scores. It then resets the typewriter
            // and opens the story (state 3).
            nameBuffer.setLength(nameLength);
            editedEntry.name = nameBuffer.toString();
            editedEntry.fill((byte) slotIndex, nameBuffer.toString(), (byte) charCursor);
            Game.getInstance().scores[selectedSlot] = editedEntry;
            SaveManager.getInstance().saveScores();
            nameBuffer = null;
            editedEntry = null;
            textRow = 0;
            charIndex = -1;
            lineOffset = 0;
            host.state = 3;
            host.skipFrame = true;
            showPopup = false;
            return;
        }
        if (host.isLeftKey(key)) {
            // On the bottom row, left and right cycle the actions. On a letter row, they wrap
            // within that row's length.
            if (letterRow == TextResources.messageLines.length) {
                specialIndex--;
                if (specialIndex < 0) specialIndex = TextResources.promptLines.length - 1;
            } else {
                letterCol--;
                if (letterCol < 0) letterCol = TextResources.messageLines[letterRow].length() - 1;
            }
        }
        if (host.isRightKey(key)) {
            if (letterRow == TextResources.messageLines.length) {
                specialIndex++;
                if (specialIndex > TextResources.promptLines.length - 1) specialIndex = 0;
            } else {
                letterCol++;
                if (letterCol > TextResources.messageLines[letterRow].length() - 1) letterCol = 0;
            }
        }
        if (host.isUpKey(key)) {
            letterRow--;
            // When the column is past 3, the last letter row is skipped while moving
            // vertically, as that row is treated as having no entry in those columns.
            if (letterCol > 3 && letterRow == TextResources.messageLines.length - 1) letterRow--;
            // Up from row 0 wraps to the bottom row, and down from the bottom row wraps to row 0.
            if (letterRow < 0) letterRow = TextResources.messageLines.length;
        }
        if (host.isDownKey(key)) {
            letterRow++;
            if (letterCol > 3 && letterRow == TextResources.messageLines.length - 1) letterRow++;
            if (letterRow > TextResources.messageLines.length) letterRow = 0;
        }
        if (host.isFireKey(key)) {
            if (letterRow == TextResources.messageLines.length) {
                switch (specialIndex) {
                    case 0:
                        lowercase = !lowercase;
                        break;
                    case 1:
                        // Deleting at length 0 rewrites index 0 with the separator and leaves the
                        // length at 0.
                        nameLength--;
                        if (nameLength < 0) nameLength = 0;
                        nameBuffer.setCharAt(nameLength, TextResources.separatorChar);
                        break;
                    case 2:
                        showPopup = true;
                        break;
                }
            } else {
                // At 8 characters, a new letter replaces the last one instead of writing past the
                // buffer.
                if (nameLength == 8) nameLength = 7;
                if (lowercase) nameBuffer.setCharAt(nameLength, Character.toLowerCase(TextResources.messageLines[letterRow].charAt(letterCol)));
                else nameBuffer.setCharAt(nameLength, TextResources.messageLines[letterRow].charAt(letterCol));
                nameLength++;
                // Filling the eighth character moves the cursor onto the confirm action.
                if (nameLength == 8) {
                    specialIndex = 2;
                    letterRow = TextResources.messageLines.length;
                }
            }
        }
        // Game B confirms the name from anywhere in the grid.
        if (host.isGameBKey(key)) showPopup = true;
        // delete the last character
        if ((key & 0x100000) != 0) {
            nameLength--;
            if (nameLength < 0) nameLength = 0;
            nameBuffer.setCharAt(nameLength, TextResources.separatorChar);
        }
        if (host.isGameAKey(key)) {
            host.state = 12;
            host.skipFrame = true;
        }
    }

    /**
     * Draws the chosen figure and the padded name, then a box holding the letter rows (15 pixels
     * apart horizontally, 14 vertically) and the action row. The selected cell is drawn in colour
     * 16777215 and the rest in 0.
     */
    private void paintNameInput() {
        graphics.setClip(0, 0, 176, 160);
        graphics.drawImage(GameImages.getInstance().splashBg, 24, 0, 0);
        TextRenderer.getInstance().shadowMode = 1;
        TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.startLabel, 88, 5, 17);
        TextRenderer.getInstance().shadowMode = 0;
        int frameW = GameImages.getInstance().cannonBot.getWidth() / 10;
        int frameH = GameImages.getInstance().cannonBot.getHeight();
        graphics.drawRegion(GameImages.getInstance().cannonBot, charCursor * frameW, 0, frameW, frameH, 0, 40, 40, 0);
        TextRenderer.getInstance().drawOutlinedText(graphics, nameBuffer.toString(), 75, 40, 0);
        int y = 40 + frameH + 10;
        // The box fills the space from below the figure down to 2 pixels above the button images.
        int boxH = 160 - y - GameImages.getInstance().buttonImages[0].getHeight() - 2;
        graphics.setColor(0);
        graphics.drawRect(24, y, 127, boxH);
        graphics.setColor(16777215);
        graphics.drawRect(25, y + 1, 125, boxH - 2);
        graphics.setColor(6643319);
        graphics.fillRect(26, y + 2, 124, boxH - 3);
        y += 2;
        y += 2;
        for (int row = 0; row < TextResources.messageLines.length; row++) {
            int x = 32;
            for (int j = 0; j < TextResources.messageLines[row].length(); j++) {
                char ch = TextResources.messageLines[row].charAt(j);
                if (lowercase) ch = Character.toLowerCase(ch);
                if (j == letterCol && row == letterRow) graphics.setColor(16777215);
                else graphics.setColor(0);
                graphics.drawString(String.valueOf(ch), x, y, 0);
                x += 15;
            }
            y += 14;
        }
        int x = 50;
        y += 3;
        for (int i = 0; i < TextResources.promptLines.length; i++) {
            // An action is highlighted only while the cursor is on the bottom row, so specialIndex
            // can stay set without showing.
            if (i == specialIndex && letterRow == TextResources.messageLines.length) graphics.setColor(16777215);
            else graphics.setColor(0);
            graphics.drawString(TextResources.promptLines[i], x, y, 17);
            x += 40;
        }
        host.drawRow(GameImages.IDX_BACK, GameImages.IDX_OK);
    }

    /**
     * The mode menu has three rows. Row 0 starts listening through KEY_A, set to general inquiry
     * access (DiscoveryAgent.GIAC), and opens the connect screen. Row 1 opens the device menu and
     * row 2 the info topics.
     */
    private void updateModeMenu() {
        int key = host.pollKeys();
        if (host.isUpKey(key))
            if (modeIndex > 0) { modeIndex--; resetScroll(); }
        if (host.isDownKey(key))
            if (modeIndex < TextResources.statusLabels.length - 1) { modeIndex++; resetScroll(); }
        if (host.isFireKey(key) || host.isGameBKey(key)) {
            switch (modeIndex) {
                case 0:
                    GameConfig.KEY_A.setDiscoverMode(DiscoveryAgent.GIAC);
                    GameConfig.KEY_A.requirePositive(256);
                    GameConfig.KEY_A.start();
                    host.state = 16;
                    break;
                case 1:
                    connectIndex = 0;
                    host.state = 17;
                    break;
                case 2:
                    optionIndex = 0;
                    host.state = 36;
                    break;
            }
            host.skipFrame = true;
        }
        if (host.isGameAKey(key)) {
            host.state = 4;
            host.skipFrame = true;
        }
        repaintNeeded = host.countIdleFrame();
    }

    /**
     * Same two-pass layout as the help menu, over statusLabels.
     */
    private void paintModeMenu() {
        graphics.setClip(0, 0, 176, 160);
        graphics.drawImage(GameImages.getInstance().splashBg, 24, 0, 0);
        TextRenderer.getInstance().shadowMode = 1;
        TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.helpLines[2], 88, 5, 17);
        TextRenderer.getInstance().shadowMode = 0;
        int y = 30;
        for (int i = 0; i < TextResources.statusLabels.length; i++) {
            if (i == modeIndex) drawSelector(88, y, TextRenderer.getInstance().measureWidth(TextResources.statusLabels[i]));
            y += 16;
        }
        y = 33;
        for (int i = 0; i < TextResources.statusLabels.length; i++) {
            TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.statusLabels[i], 88, y, 17);
            y += 16;
        }
        host.drawRow(GameImages.IDX_BACK, GameImages.IDX_OK);
    }

    /**
     * Game A always returns to the mode menu. The hint list scrolls only for a failed listen with
     * KEY_A.failed, or a failed join with KEY_B.securityDenied, clamped like the other lists.
     */
    private void updateFailure() {
        int key = host.pollKeys();
        if (host.isGameAKey(key)) {
            host.state = 15;
            host.skipFrame = true;
        }
        if ((hostFailed && GameConfig.KEY_A.failed) || (remoteFailed && GameConfig.KEY_B.securityDenied)) {
            if (host.isUpKey(key)) {
                listScroll--;
                if (listScroll < 0) listScroll = 0;
                else { scrollTimer = 0; scrollDown = false; scrollDirty = true; }
            }
            if (host.isDownKey(key)) {
                listScroll++;
                if (TextResources.hintLines.length <= visibleRows) listScroll = 0;
                else if (listScroll > TextResources.hintLines.length - visibleRows) listScroll = TextResources.hintLines.length - visibleRows;
                else { scrollTimer = 0; scrollDown = true; scrollDirty = true; }
            }
            scrollTimer++;
        }
        repaintNeeded = host.countIdleFrame();
    }

    /**
     * Shows the wait text unless one of those failure pairs holds, in which case it draws the
     * scrolling hintLines box. The box layout repeats paintScrollList.
     */
    private void paintFailure() {
        graphics.setClip(0, 0, 176, 160);
        graphics.drawImage(GameImages.getInstance().splashBg, 24, 0, 0);
        TextRenderer.getInstance().shadowMode = 1;
        TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.helpLines[2], 88, 5, 17);
        if (!hostFailed && !remoteFailed) {
            TextRenderer.getInstance().shadowMode = 0;
            TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.waitText, 88, 70, 17);
        } else if (GameConfig.KEY_A.failed || GameConfig.KEY_B.securityDenied) {
            int align = 20;
            int x = 10;
            if (TextResources.subMenuCount == 1) {
                align = 20;
                x = 10;
            } else if (TextResources.subMenuCount == 2) {
                align = 17;
                x = 88;
            }
            graphics.setClip(0, 0, 176, 160);
            graphics.drawImage(GameImages.getInstance().splashBg, 24, 0, 0);
            int boxY = 0;
            int ox = host.offsetX;
            graphics.setColor(13865984);
            graphics.drawLine(0 - ox, 23, 128 - ox, 23);
            graphics.drawLine(0 - ox, 24, 128 - ox, 24);
            graphics.drawLine(0 - ox, 149, 128 - ox, 149);
            graphics.drawLine(0 - ox, 150, 128 - ox, 150);
            graphics.drawRect(0 - ox, 25, 127, 123);
            graphics.setColor(6643319);
            graphics.fillRect(1 - ox, 26, 126, 122);
            TextRenderer.getInstance().shadowMode = 1;
            TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.helpLines[2], 88, 5, 17);
            TextRenderer.getInstance().shadowMode = 0;
            boxY = 25;
            TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.waitText, 88, boxY, 17);
            int curRow = 0;
            boxY += 25;
            if (listScroll > 0) graphics.drawImage(GameImages.getInstance().arrowRotA, 88, 48, 33);
            if (listScroll + visibleRows < TextResources.hintLines.length) graphics.drawImage(GameImages.getInstance().arrowRotB, 88, 140, 17);
            graphics.setClip(0, 50, 176, 85);
            if (scrollTimer < 2 && scrollDirty) {
                if (scrollDown) boxY = 59; else boxY = 41;
                scrollDirty = false;
            }
            curRow = listScroll;
            // Draws at most visibleRows lines, stopping early at the end of hintLines.
            for (int i = 0; i < visibleRows; i++) {
                TextRenderer.getInstance().drawDropShadowText(graphics, TextResources.hintLines[curRow], x, boxY, align);
                curRow++;
                if (curRow > TextResources.hintLines.length - 1) break;
                boxY += 18;
            }
            graphics.setClip(0, 0, 176, 160);
        } else {
            TextRenderer.getInstance().shadowMode = 0;
            TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.waitText, 88, 70, 17);
        }
        host.drawRow(GameImages.IDX_BACK, GameImages.IDX_NONE);
    }

    /**
     * While KEY_A is listening, Fire or Game B cancels back to the mode menu, and a connection
     * hands KEY_A.connection to the bonus scene and moves to state 31.
     */
    private void updateConnect() {
        int key = host.pollKeys();
        if (GameConfig.KEY_A.listening) {
            if (host.isGameBKey(key) || host.isFireKey(key)) {
                GameConfig.KEY_A.stop();
                host.skipFrame = true;
                host.state = 15;
            } else if (GameConfig.KEY_A.connected) {
                GameConfig.KEY_A.stop();
                host.bonusScene.startSession(true, GameConfig.KEY_A.connection);
                host.state = 31;
                host.skipFrame = true;
            }
            // Reset on every tick while scanning, so hostFailed is true only after scanning has
            // stopped by itself.
            hostFailed = false;
        } else {
            // Scanning ended without a connection. State 19 reports it, and hostFailed = true tells
            // it the failure came from the host side.
            GameConfig.KEY_A.stop();
            host.skipFrame = true;
            host.state = 19;
            hostFailed = true;
        }
        repaintNeeded = host.countIdleFrame();
    }

    /**
     * Lays out the listening details in thirds of the space under the title. For a bold large font
     * 16 pixels tall, lineH is (155 - 16 - 3) / 3 = 45 and subH is 15.
     */
    private void paintConnectStatus() {
        graphics.setClip(0, 0, 176, 160);
        graphics.drawImage(GameImages.getInstance().splashBg, 24, 0, 0);
        TextRenderer.getInstance().shadowMode = 1;
        TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.connectText, 88, 5, 17);
        TextRenderer.getInstance().shadowMode = 0;
        int y = 5 + TextRenderer.getInstance().fontBoldLarge.getHeight() + 3;
        int lineH = (155 - TextRenderer.getInstance().fontBoldLarge.getHeight() - 3) / 3;
        int subH = lineH / 3;
        TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.connectInfoText, 88, y + lineH / 2, 17);
        TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.hostText, 88, y + lineH, 17);
        // The friendly name is cut to 112 pixels with an ellipsis.
        TextRenderer.getInstance().drawOutlinedText(graphics, truncateText(GameConfig.KEY_A.friendlyName, TextRenderer.getInstance().fontSmall), 88, y + lineH + subH, 17);
        // The address is shown between the bracket strings.
        TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.openBracket + GameConfig.KEY_A.address + TextResources.closeBracket, 88, y + lineH + subH + subH, 17);
        drawSelector(88, y + lineH + lineH + subH, TextRenderer.getInstance().measureWidth(TextResources.noLabel));
        TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.noLabel, 88, y + lineH + lineH + subH + 3, 17);
        host.drawRow(GameImages.IDX_NONE, GameImages.IDX_OK);
    }

    /**
     * Row 0 scans for devices and row 1 reconnects to the remembered host. Each confirm waits
     * briefly, blocking the update thread, before or after KEY_B work, and a failure goes to state
     * 19.
     */
    private void updateDeviceMenu() {
        int key = host.pollKeys();
        if (host.isUpKey(key) && connectIndex > 0) {
            connectIndex--;
            resetScroll();
        }
        if (host.isDownKey(key) && connectIndex < TextResources.connectOptions.length - 1) {
            connectIndex++;
            resetScroll();
            // Without a remembered host, moving down onto row 1 is undone. The slide animation has
            // already been restarted, so it replays on row 0.
            if (connectIndex == 1 && !SaveManager.getInstance().hasLastHost) connectIndex--;
        }
        if (host.isFireKey(key) || host.isGameBKey(key)) {
            switch (connectIndex) {
                case 0:
                    // Twenty 5 ms waits, about 100 ms, before the scan starts. The synchronized
                    // block is needed because Java requires holding the monitor to call wait.
                    for (int i = 0; i < 20; i++) {
                        try {
                            synchronized (this) { wait(5L); }
                        } catch (InterruptedException ex) {
                            System.out.println("here");
                            ex.printStackTrace();
                        }
                    }
                    GameConfig.KEY_B.setDiscoveryMode(DiscoveryAgent.GIAC);
                    // A started scan resets the progress fields that updateSearch and paintSearch
                    // share, and opens the search screen (state 18).
                    if (GameConfig.KEY_B.startScan()) {
                        searchDone = false;
                        barWidth = 0;
                        percentDone = 0;
                        barPulse = 28;
                        host.state = 18;
                        break;
                    }
                    GameConfig.KEY_B.stop();
                    for (int i = 0; i < 50; i++) {
                        try {
                            synchronized (this) { wait(10L); }
                            Thread.yield();
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    host.state = 19;
                    break;
                case 1: {
                    L2CAPConnection connection;
                    // On success, the URL KEY_B actually connected to is saved as the new
                    // remembered host before the session starts.
                    if ((connection = GameConfig.KEY_B.openUrl(SaveManager.getInstance().lastHostUrl)) != null) {
                        SaveManager.getInstance().setLastHostUrl(GameConfig.KEY_B.connectionUrl);
                        SaveManager.getInstance().saveProfile();
                        host.bonusScene.startSession(false, connection);
                        remoteFailed = false;
                        host.state = 31;
                        host.skipFrame = true;
                        break;
                    }
                    remoteFailed = true;
                    GameConfig.KEY_B.stop();
                    for (int i = 0; i < 50; i++) {
                        try {
                            synchronized (this) { wait(10L); }
                            Thread.yield();
                        } catch (InterruptedException ex) {
                            System.out.println("here");
                            ex.printStackTrace();
                        }
                    }
                    host.skipFrame = true;
                    host.state = 19;
                    break;
                }
            }
            host.skipFrame = true;
        }
        if (host.isGameAKey(key)) {
            host.state = 15;
            host.skipFrame = true;
        }
        repaintNeeded = host.countIdleFrame();
    }

    /**
     * Same two-pass layout as the help menu. Row 1 is drawn as plain text in colour 12763842 when
     * no host is remembered, instead of outlined.
     */
    private void paintDeviceMenu() {
        graphics.setClip(0, 0, 176, 160);
        graphics.drawImage(GameImages.getInstance().splashBg, 24, 0, 0);
        TextRenderer.getInstance().shadowMode = 1;
        TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.statusLabels[1], 88, 5, 17);
        TextRenderer.getInstance().shadowMode = 0;
        int y = 30;
        for (int i = 0; i < TextResources.connectOptions.length; i++) {
            if (i == connectIndex) drawSelector(88, y, TextRenderer.getInstance().measureWidth(TextResources.connectOptions[i]));
            y += 16;
        }
        y = 33;
        for (int i = 0; i < TextResources.connectOptions.length; i++) {
            if (i == 1) {
                // the second option is greyed out without a remembered device
                if (!SaveManager.getInstance().hasLastHost) {
                    graphics.setColor(12763842);
                    graphics.drawString(TextResources.connectOptions[i], 88, y, 17);
                } else {
                    TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.connectOptions[i], 88, y, 17);
                }
            } else {
                TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.connectOptions[i], 88, y, 17);
            }
            y += 16;
        }
        host.drawRow(GameImages.IDX_BACK, GameImages.IDX_OK);
    }

    /**
     * Works in phases. While searching, Fire or Game B cancels. The bar pulses while
     * KEY_B.searching, and it follows percentDone while KEY_B.scanning. When scanning finishes,
     * searchDone shows either the device list or a message, where Game A returns to the device
     * menu.
     */
    private void updateSearch() {
        int key = host.pollKeys();
        if (searchDone) {
            if (hasDeviceList) {
                if (host.isUpKey(key))
                    if (deviceIndex > 0) { deviceIndex--; resetScroll(); }
                if (host.isDownKey(key))
                    if (deviceIndex < deviceNames.length - 1) { deviceIndex++; resetScroll(); }
                if (host.isFireKey(key) || host.isGameBKey(key)) {
                    L2CAPConnection clientConn;
                    if ((clientConn = GameConfig.KEY_B.openConnection(deviceIndex)) == null) {
                        remoteFailed = true;
                        GameConfig.KEY_B.stop();
                        for (int i = 0; i < 50; i++) {
                            try {
                                synchronized (this) { wait(5L); }
                                Thread.yield();
                            } catch (InterruptedException ex) {
                                System.out.println("here2");
                                ex.printStackTrace();
                            }
                        }
                        host.state = 19;
                        host.skipFrame = true;
                    } else {
                        SaveManager.getInstance().setLastHostUrl(GameConfig.KEY_B.connectionUrl);
                        SaveManager.getInstance().saveProfile();
                        host.bonusScene.startSession(false, clientConn);
                        remoteFailed = false;
                        host.state = 31;
                        host.skipFrame = true;
                    }
                }
                if (host.isGameAKey(key)) {
                    GameConfig.KEY_B.stop();
                    host.skipFrame = true;
                    host.state = 17;
                    for (int i = 0; i < 50; i++) {
                        try {
                            synchronized (this) { wait(5L); }
                            Thread.yield();
                        } catch (InterruptedException ex) {
                            System.out.println("here3");
                            ex.printStackTrace();
                        }
                    }
                }
            } else if (host.isGameAKey(key)) {
                GameConfig.KEY_B.stop();
                host.state = 17;
                host.skipFrame = true;
                for (int i = 0; i < 50; i++) {
                    try {
                        synchronized (this) { wait(5L); }
                        Thread.yield();
                    } catch (InterruptedException ex) {
                        System.out.println("here4");
                        ex.printStackTrace();
                    }
                }
            }
        } else if (host.isGameBKey(key) || host.isFireKey(key)) {
            GameConfig.KEY_B.stop();
            host.skipFrame = true;
            host.state = 17;
            for (int i = 0; i < 50; i++) {
                try {
                    synchronized (this) { wait(5L); }
                    Thread.yield();
                } catch (InterruptedException ex) {
                    System.out.println("here");
                    ex.printStackTrace();
                }
            }
        } else if (GameConfig.KEY_B.scanning) {
            // The list is fetched only when the bar reaches exactly 100. A scan that found no
            // devices ends at once with no list.
            if (GameConfig.KEY_B.deviceCount != 0) {
                if (barWidth == 100) {
                    deviceNames = GameConfig.KEY_B.getServiceNames();
                    if (deviceNames != null) {
                        hasDeviceList = true;
                        deviceIndex = 0;
                    } else {
                        hasDeviceList = false;
                    }
                    searchDone = true;
                } else if (barWidth <= percentDone) {
                    barWidth += 2;
                }
            } else {
                hasDeviceList = false;
                searchDone = true;
            }
        } else if (GameConfig.KEY_B.searching) {
            // Moves the pulse block right by 5 and sends it back to 28 after passing 138.
            if (barPulse >= 138) barPulse = 28; else barPulse += 5;
        } else if (barWidth <= percentDone) {
            barWidth += 2;
        }
        repaintNeeded = host.countIdleFrame();
    }

    /**
     * Draws the device list, the result message, or the progress view. The progress view also
     * computes percentDone, which updateSearch then reads.
     */
    private void paintSearch() {
        graphics.setClip(0, 0, 176, 160);
        graphics.drawImage(GameImages.getInstance().splashBg, 24, 0, 0);
        TextRenderer.getInstance().shadowMode = 1;
        TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.searchTitle, 88, 5, 17);
        TextRenderer.getInstance().shadowMode = 0;
        if (searchDone) {
            if (hasDeviceList) {
                int y = 30;
                for (int i = 0; i < deviceNames.length; i++) {
                    // Names are cut to the 128-pixel width less the selectBar image and 10 pixels,
                    // so the highlight caps stay inside.
                    if (i == deviceIndex) drawSelector(88, y, TextRenderer.getInstance().measureWidth(truncateTextWidth(deviceNames[i], TextRenderer.getInstance().fontSmall, 128 - GameImages.getInstance().selectBar.getWidth() - 10)));
                    y += 16;
                }
                y = 33;
                for (int i = 0; i < deviceNames.length; i++) {
                    TextRenderer.getInstance().drawOutlinedText(graphics, truncateTextWidth(deviceNames[i], TextRenderer.getInstance().fontSmall, 128 - GameImages.getInstance().selectBar.getWidth() - 10), 88, y, 17);
                    y += 16;
                }
                host.drawRow(GameImages.IDX_BACK, GameImages.IDX_OK);
            } else {
                if (GameConfig.KEY_B.failed) {
                    TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.waitText, 88, 55, 17);
                } else {
                    TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.clientText, 88, 55, 17);
                }
                host.drawRow(GameImages.IDX_BACK, GameImages.IDX_NONE);
            }
        } else {
            drawSelector(88, 59, TextRenderer.getInstance().measureWidth(TextResources.noLabel));
            TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.noLabel, 88, 62, 17);
            if (GameConfig.KEY_B.searching) {
                TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.searchingText, 88, 90, 17);
                graphics.setColor(0);
                graphics.fillRect(38, 82, 100, 8);
                graphics.setColor(16777215);
                graphics.fillRect(39, 83, 98, 6);
                // Clipping to x 40 to 135 keeps the sliding 20-pixel block inside the bar's
                // interior while barPulse + 2 runs from 30 to 140.
                graphics.setClip(40, 0, 96, 160);
                graphics.setColor(13929582);
                graphics.fillRect(barPulse + 2, 84, 20, 4);
                graphics.setClip(0, 0, 176, 160);
            } else {
                int total = GameConfig.KEY_B.deviceCount;
                int done = GameConfig.KEY_B.searchIndex;
                // Example: 3 of 4 devices searched gives 75. While none has been searched, the
                // value is 0.
                if (done <= 0) percentDone = 0; else percentDone = done * 100 / total;
                TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.scanningText, 88, 90, 17);
                graphics.setColor(0);
                graphics.fillRect(36, 82, 104, 8);
                graphics.setColor(16777215);
                graphics.fillRect(37, 83, 102, 6);
                graphics.setColor(13929582);
                graphics.fillRect(38, 84, barWidth, 4);
            }
            host.drawRow(GameImages.IDX_NONE, GameImages.IDX_OK);
        }
    }

    /**
     * Like updateHelpMenu, over subMenuLabels, but it returns to the mode menu (15).
     */
    private void updateInfoTopics() {
        int key = host.pollKeys();
        if (host.isUpKey(key)) {
            optionIndex--;
            if (optionIndex < 0) optionIndex = TextResources.subMenuLabels.length - 1; else resetScroll();
        }
        if (host.isDownKey(key)) {
            optionIndex++;
            if (optionIndex > TextResources.subMenuLabels.length - 1) optionIndex = 0; else resetScroll();
        }
        if (host.isFireKey(key) || host.isGameBKey(key)) {
            listScroll = 0;
            listLength = TextResources.subMenuOptions[optionIndex].length;
            host.state = 37;
            host.skipFrame = true;
        }
        if (host.isGameAKey(key)) {
            host.state = 15;
            host.skipFrame = true;
        }
        repaintNeeded = host.countIdleFrame();
    }

    /**
     * Same two-pass layout as the help menu, over subMenuLabels, under the title statusLabels[2].
     */
    private void paintInfoTopics() {
        graphics.setClip(0, 0, 176, 160);
        graphics.drawImage(GameImages.getInstance().splashBg, 24, 0, 0);
        TextRenderer.getInstance().shadowMode = 1;
        TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.statusLabels[2], 88, 5, 17);
        TextRenderer.getInstance().shadowMode = 0;
        int y = 30;
        for (int i = 0; i < TextResources.subMenuLabels.length; i++) {
            if (i == optionIndex) drawSelector(88, y, TextRenderer.getInstance().measureWidth(TextResources.subMenuLabels[i] + TextResources.space));
            y += 16;
        }
        y = 33;
        for (int i = 0; i < TextResources.subMenuLabels.length; i++) {
            TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.subMenuLabels[i], 88, y, 17);
            y += 16;
        }
        host.drawRow(GameImages.IDX_BACK, GameImages.IDX_OK);
    }

    /**
     * Same clamped scrolling as updateScrollList over subMenuOptions, but Game A returns to the
     * info topics (state 36).
     */
    private void updateDetail() {
        int key = host.pollKeys();
        if (host.isUpKey(key)) {
            listScroll--;
            if (listScroll < 0) listScroll = 0;
            else { scrollTimer = 0; scrollDown = false; scrollDirty = true; }
        }
        if (host.isDownKey(key)) {
            listScroll++;
            if (TextResources.subMenuOptions[optionIndex].length <= visibleRows) listScroll = 0;
            else if (listScroll > TextResources.subMenuOptions[optionIndex].length - visibleRows) listScroll = TextResources.subMenuOptions[optionIndex].length - visibleRows;
            else { scrollTimer = 0; scrollDown = true; scrollDirty = true; }
        }
        if (host.isGameAKey(key)) {
            host.state = 36;
            host.skipFrame = true;
        }
        scrollTimer++;
        repaintNeeded = host.countIdleFrame();
    }

    /**
     * Same box as paintScrollList for the chosen subMenuOptions topic, except that the loop draws
     * at most visibleRows lines.
     */
    private void paintDetail() {
        int align = 20;
        int x = 10;
        if (TextResources.subMenuOptionCounts[optionIndex] == 1) {
            align = 20;
            x = 10;
        } else if (TextResources.subMenuOptionCounts[optionIndex] == 2) {
            align = 17;
            x = 88;
        }
        graphics.setClip(0, 0, 176, 160);
        graphics.drawImage(GameImages.getInstance().splashBg, 24, 0, 0);
        int boxY = 0;
        int ox = host.offsetX;
        graphics.setColor(13865984);
        graphics.drawLine(0 - ox, 23, 128 - ox, 23);
        graphics.drawLine(0 - ox, 24, 128 - ox, 24);
        graphics.drawLine(0 - ox, 149, 128 - ox, 149);
        graphics.drawLine(0 - ox, 150, 128 - ox, 150);
        graphics.drawRect(0 - ox, 25, 127, 123);
        graphics.setColor(6643319);
        graphics.fillRect(1 - ox, 26, 126, 122);
        TextRenderer.getInstance().shadowMode = 1;
        TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.helpLines[2], 88, 5, 17);
        TextRenderer.getInstance().shadowMode = 0;
        boxY = 25;
        TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.subMenuLabels[optionIndex], 88, boxY, 17);
        int curRow = 0;
        boxY += 25;
        if (listScroll > 0) graphics.drawImage(GameImages.getInstance().arrowRotA, 88, 48, 33);
        if (listScroll + visibleRows < listLength) graphics.drawImage(GameImages.getInstance().arrowRotB, 88, 140, 17);
        graphics.setClip(0, 50, 176, 85);
        if (scrollTimer < 2 && scrollDirty) {
            if (scrollDown) boxY = 59; else boxY = 41;
            scrollDirty = false;
        }
        curRow = listScroll;
        for (int i = 0; i < visibleRows; i++) {
            TextRenderer.getInstance().drawDropShadowText(graphics, TextResources.subMenuOptions[optionIndex][curRow], x, boxY, align);
            curRow++;
            if (curRow > TextResources.subMenuOptions[optionIndex].length - 1) break;
            boxY += 18;
        }
        graphics.setClip(0, 0, 176, 160);
        host.drawRow(GameImages.IDX_BACK, GameImages.IDX_NONE);
    }

    /**
     * The notice shows 7 rows at a time. listScroll stays in 0 to length-7 and never moves when
     * there are 7 lines or fewer. Fire or Game B leaves to the mode menu.
     */
    private void updateNotice() {
        int key = host.pollKeys();
        if (host.isUpKey(key)) {
            listScroll--;
            if (listScroll < 0) listScroll = 0;
            else { scrollTimer = 0; scrollDown = false; scrollDirty = true; }
        }
        if (host.isDownKey(key)) {
            listScroll++;
            if (TextResources.creditLines.length <= 7) listScroll = 0;
            else if (listScroll > TextResources.creditLines.length - 7) listScroll = TextResources.creditLines.length - 7;
            else { scrollTimer = 0; scrollDown = true; scrollDirty = true; }
        }
        if (host.isFireKey(key) || host.isGameBKey(key)) {
            host.state = 15;
            host.skipFrame = true;
        }
        scrollTimer++;
        repaintNeeded = host.countIdleFrame();
    }

    /**
     * Draws creditLines seven at a time in a clip from y 30 to 149, with rows one small-font
     * height plus 5 apart, and the arrows at 28 and 150.
     */
    private void paintNotice() {
        int align = 20;
        int x = 10;
        if (TextResources.creditCount == 1) {
            align = 20;
            x = 10;
        } else if (TextResources.creditCount == 2) {
            align = 17;
            x = 88;
        }
        graphics.setClip(0, 0, 176, 160);
        graphics.drawImage(GameImages.getInstance().splashBg, 24, 0, 0);
        TextRenderer.getInstance().shadowMode = 1;
        TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.subMenuLabels[0], 88, 5, 17);
        TextRenderer.getInstance().shadowMode = 0;
        int y = 25;
        int lineH = TextRenderer.getInstance().fontSmall.getHeight() + 5;
        y += 5;
        if (listScroll > 0) graphics.drawImage(GameImages.getInstance().arrowRotA, 88, 28, 33);
        if (listScroll + 7 < listLength) graphics.drawImage(GameImages.getInstance().arrowRotB, 88, 150, 17);
        graphics.setClip(0, 30, 176, 120);
        if (scrollTimer < 2 && scrollDirty) {
            // The one-frame offset here is half a row instead of a fixed 9 pixels.
            if (scrollDown) y = 30 + lineH / 2; else y = 30 - lineH / 2;
            scrollDirty = false;
        }
        int curRow = listScroll;
        for (int i = 0; i < 7; i++) {
            TextRenderer.getInstance().drawOutlinedText(graphics, TextResources.creditLines[curRow], x, y, align);
            curRow++;
            if (curRow > TextResources.creditLines.length - 1) break;
            y += lineH;
        }
        graphics.setClip(0, 0, 176, 160);
        host.drawRow(GameImages.IDX_NONE, GameImages.IDX_OK);
    }

    // ===== Helper methods =====

    private void resetScroll() {
        // Restarts the highlight slide from the stored selectorY and selectorWidth. The next
        // drawSelector calls animate from there to the new row.
        animating = true;
        animStep = 0;
    }

    /**
     * Draws the highlight bar centered on cx. selectorY holds the current y and selectorWidth the
     * current width. While animating, the bar moves in half-steps. Example: from y 30
     * to 46 gives dy 8, drawn at 30, 38, 46, and step 2 stores the end point. Must be called once
     * per frame for the highlighted row only, or the animation advances too fast.
     */
    private void drawSelector(int cx, int cy, int width) {
        // The highlight is drawn 2 pixels lower than the requested y, and the stored selectorY
        // includes that shift.
        cy += 2;
        int actualY, actualW;
        if (animating) {
            int startY = selectorY;
            int startW = selectorWidth;
            // The shift binds after the subtraction, so the halving applies to the whole
            // difference. An odd difference loses its last pixel until step 2 stores the result.
            int dy = cy - selectorY >> 1;
            int dw = width - startW >> 1;
            actualY = startY + dy * animStep;
            actualW = startW + dw * animStep;
            if (animStep == 2) {
                animating = false;
                selectorY = actualY;
                selectorWidth = actualW;
            }
            animStep++;
        } else {
            selectorWidth = width;
            actualW = width;
            actualY = cy;
            selectorY = cy;
        }
        // The bar spans the text width plus 8 pixels on the left and 7 on the right, drawn as
        // coloured horizontal lines around actualY.
        int hw = actualW >> 1;
        int x1 = cx - hw;
        int x2 = x1 + actualW;
        actualY += 4;
        graphics.setColor(16768256);
        graphics.drawLine(x1 - 8, actualY - 3, x2 + 7, actualY - 3);
        for (int i = 5; i < 9; i++) graphics.drawLine(x1 - 8, actualY + i, x2 + 7, actualY + i);
        graphics.setColor(16772673);
        graphics.drawLine(x1 - 8, actualY - 2, x2 + 7, actualY - 2);
        for (int i = 0; i < 3; i++) graphics.drawLine(x1 - 8, actualY + i + 2, x2 + 7, actualY + i + 2);
        graphics.setColor(16777089);
        graphics.drawLine(x1 - 8, actualY, x2 + 7, actualY);
        for (int i = 2; i > 0; i--) {
            graphics.drawLine(x1 - 8, actualY - i, x2 + 7, actualY - i);
            graphics.drawLine(x1 - 8, actualY + i, x2 + 7, actualY + i);
        }
        graphics.setColor(15317248);
        graphics.drawLine(x1 - 8, actualY + 2 + 7, x2 + 7, actualY + 2 + 7);
        graphics.drawLine(x1 - 8, actualY + 2 + 8, x2 + 7, actualY + 2 + 8);
        // The end caps change every few frames: frames 0 to 2 use the selectBar cells at x 0 and
        // 30, frames 3 and 4 the cells at 10 and 20, and frame 5 also uses 10 and 20 and restarts
        // the count, a six-frame cycle. Anchor 24 is RIGHT|TOP and anchor 20 is LEFT|TOP.
        if (flashFrame <= 2) {
            graphics.drawRegion(GameImages.getInstance().selectBar, 0, 0, 10, 20, 0, x1 - 8, actualY - 6, 24);
            graphics.drawRegion(GameImages.getInstance().selectBar, 30, 0, 10, 20, 0, x2 + 8, actualY - 6, 20);
            flashFrame++;
        } else if (flashFrame < 5) {
            graphics.drawRegion(GameImages.getInstance().selectBar, 10, 0, 10, 20, 0, x1 - 8, actualY - 6, 24);
            graphics.drawRegion(GameImages.getInstance().selectBar, 20, 0, 10, 20, 0, x2 + 8, actualY - 6, 20);
            flashFrame++;
        } else if (flashFrame >= 5) {
            graphics.drawRegion(GameImages.getInstance().selectBar, 10, 0, 10, 20, 0, x1 - 8, actualY - 6, 24);
            graphics.drawRegion(GameImages.getInstance().selectBar, 20, 0, 10, 20, 0, x2 + 8, actualY - 6, 20);
            flashFrame = 0;
        }
    }

    /**
     * Fixed 112-pixel limit, used for the host name on the connect screen.
     */
    private String truncateText(String text, Font font) {
        return truncateTextWidth(text, font, 112);
    }

    /**
     * Returns the text unchanged when it is narrower than maxW. Otherwise it adds character widths
     * until the sum exceeds maxW at index i, keeps the first i - 1 characters and appends "...".
     * The dots are not counted against maxW.
     */
    private String truncateTextWidth(String text, Font font, int maxW) {
        String result = "";
        int w = maxW;
        if (font.stringWidth(text) < w) {
            result = text;
        } else {
            int len = text.length();
            int sum = 0;
            for (int i = 0; i < len; i++) {
                char ch = text.charAt(i);
                sum += font.charWidth(ch);
                // Example: maxW 20 with characters 6 pixels wide gives sums 6, 12, 18, 24, so i is
                // 3 and the result is two characters plus dots.
                if (sum > w) {
                    result = text.substring(0, i - 1) + "...";
                    break;
                }
            }
            // When the text is exactly maxW wide, the sum never exceeds it and the text is
            // returned whole.
            if (result.equals("")) result = text;
        }
        return result;
    }
}
