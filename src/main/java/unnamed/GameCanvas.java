/*
 * Runs the game loop on its own thread and draws each frame into a 128x160 off-screen buffer.
 * start launches run. run repeatedly calls update and then, once ready2 is set, draw and flush.
 * Both dispatch on the state byte: 0 loads, 21–25 go to the level scene, 31–35 to the bonus scene,
 * and any other value to the menu scene. The buffer is translated by -24 px, so the central 128
 * columns of a 176-wide layout land in it, and paint copies it to the screen. hideNotify and
 * showNotify pause and resume scenes and music, and cleanup releases scenes, saves scores and
 * stops sound.
 */
package unnamed;

import com.bluette.midp.cannonball.Cannonball;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends InputCanvas implements Runnable {

  private volatile Thread thread;
  public final Graphics canvasGraphics;
  private volatile boolean running;
  /**
   * Selects which scene update and draw use; 0 is the loading step and 1 follows it.
   */
  public byte state;
  public boolean hidden;

  /**
   * Lets the first loadGame call return before any loading, so a frame can pass before the slow
   * work starts.
   */
  private byte loadStep;
  private int idleFrames;
  private long lastFrameTime;

  /**
   * Makes the next loop pass skip drawing once; loadGame sets it after switching state.
   */
  public boolean skipFrame;
  public boolean ready2;

  public MenuScreen scene;
  public GameScreen levelScene;

  public BluetoothGame bonusScene;

  /**
   * Matches the -24 buffer translation; drawLanes subtracts it so x 0 is the buffer's left edge.
   */
  public int offsetX = -24;

  public int panLeftX = 84;
  public int panRightX = 92;


  public GameCanvas() {


    createBuffer(128, 160);
    setFullScreenMode(true);

    GameImages.getInstance().loadLogo();
    canvasGraphics = getBufferGraphics();
    // Shifts all later drawing 24 px left, so layout x 24–152 fills the 128-px buffer.
    canvasGraphics.translate(-24, 0);
    }


  public final void run() {

    try {

        while (running) {
          update();

          if (ready2) {
            // Skipped or hidden passes go straight back to update without drawing or waiting; only
            // a skip is cleared here.
            if ((skipFrame == true) || (hidden == true)) {
              skipFrame = false;
              continue;
            }

            // Drawing happens only while this canvas is the one on display.
            if (Display.getDisplay(Cannonball.instance).getCurrent() == this) {


              draw();
              flush();

              long time = System.currentTimeMillis() - lastFrameTime;


              // outside the splash and menu, keep at least 90 ms between frames
              if (state > 1) {
                // A frame that took 30 ms waits 60 ms more, so frames after the splash take at
                // least 90 ms.
                if (time < 90L) {
                  synchronized (this) {
                    wait(90L - time);
                  }
                } else {
                  Thread.yield();
                }
              }

              // Taken after the wait, so the next frame is measured from when the wait ended.
              lastFrameTime = System.currentTimeMillis();
            }
          }

      }


    } catch (final Exception e) {
      e.printStackTrace();
    }

    // Reached when stop clears running or when an exception ends the loop; either way the MIDlet
    // quits.
    Cannonball.instance.quit();
  }

  private void update() {
    switch (state) {
      case 0:
        loadGame();
        break;

      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
        levelScene.updateState();
        break;

      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
    	  bonusScene.update();
        break;

      default:
        scene.updateScreen();
        break;
    }
  }

  private void draw() {
    switch (state) {
      case 0:
        // Nothing is drawn into the buffer here; paint shows the splash directly while state is 0.
        break;

      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
        levelScene.render();
        break;

      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
    	  bonusScene.render();
        break;

      default:
        scene.paintScreen();
        break;
    }
  }


  /**
   * The second call loads the texts, the menu scene and the splash background, then moves to state
   * 1. It then waits for whatever is left of 3000 ms since loading began. If loading took longer,
   * the negative timeout makes wait throw, and the empty catch absorbs it.
   */
  private void loadGame() {
    consumePressedKeys();

    if (loadStep == 0) {
      loadStep++;
      ready2 = true;
      return;
    }

    try {
      long waitStart = System.currentTimeMillis();


      TextResources.loadTexts();

      scene = new MenuScreen(this);

      GameImages.getInstance().loadSplashBg();

      state = 1;
      skipFrame = true;

      long elapsed = System.currentTimeMillis() - waitStart;
      // keep the splash on screen for three seconds in total
      synchronized (this) {
        this.wait(3000L - elapsed);
      }
    } catch (final Exception e) {
    }
  }

  /**
   * Keys are handed out only once idleTimer has reached 5. An accepted press resets the timer, so
   * the next five calls return 0 while the timer counts back up to 5. The sixth call returns keys
   * again. idleCounter is cleared on every call.
   */
  public final int pollKeys() {
    int keys = consumePressedKeys() | super.idleCounter;

    if (super.idleTimer == 5) {
      if (keys != 0) {
        super.idleTimer = 0;
      }
    } else {
      keys = 0;
      super.idleTimer++;
    }


    super.idleCounter = 0;
    return keys;
  }

  /**
   * Skips the throttle but restarts it, so the following five pollKeys calls return 0.
   */
  public final int pollKeysNow() {
    int keys = consumePressedKeys() | super.idleCounter;

    super.idleTimer = 0;
    super.idleCounter = 0;
    return keys;
  }

  /**
   * Draws on the paint Graphics, so it applies and then undoes its own 24-px shift. The logos are
   * centered (anchor 3) at x 88, which lands at screen x 64, the middle of 128.
   */
  private void drawSplash(Graphics g) {
    g.translate(-24, 0);
    g.setClip(0, 0, 176, 160);
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, 176, 160);
    g.drawImage(GameImages.getInstance().logo1, 88, 40, 3);
    g.drawImage(GameImages.getInstance().logo2, 88, 120, 3);
    g.translate(24, 0);
  }

  public final void pollInput() {
    pollKeys();
  }

  /**
   * Pauses music and scenes and sets hidden so the loop stops drawing. The bonus scene sends its
   * full state if it is the host, or a heartbeat otherwise.
   */
  public final void hideNotify() {
    MusicPlayer.getInstance().pause();
    hidden = true;

    if (levelScene != null) levelScene.paused = true;
    
    if (bonusScene != null) {
    	bonusScene.paused = true;
    	if (bonusScene.isHost) {
    		bonusScene.sendFullState();
    	} else {
    		bonusScene.sendHeartbeat();
    	}
    }
    try {
      Thread.sleep(50L);
    } catch (final InterruptedException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Pauses everything first and then decides what to resume. Music and scenes resume only when
   * sound is on, state is past 1, and state is not 23, 24, 25, 33, 34 or 35. States 25, 35 and 31
   * unpause the scenes whatever the sound setting. State 31 then pauses the bonus scene again and
   * flags remotePaused.
   */
  public final void showNotify() {
    hidden = true;

    if (levelScene != null) levelScene.paused = true;
    if (bonusScene != null) bonusScene.paused = true;

    hidden = false;
    MusicPlayer.getInstance().pause();

    if ((SaveManager.getInstance().soundOn) && (state > 1) && (state != 23) && (state != 25) && (state != 33) && 
      (state != 35) && (state != 24) && (state != 34)) {

      if (levelScene != null) levelScene.paused = false;
      if (bonusScene != null) bonusScene.paused = false;

      MusicPlayer.getInstance().resume();
    }

    if ((state == 25) || (state == 35) || (state == 31)) {

      if (levelScene != null) levelScene.paused = false;
      if (bonusScene != null) bonusScene.paused = false;
    }

    if ((state == 31) && (bonusScene != null)) {
    	bonusScene.paused = true;
    	bonusScene.remotePaused = true;
    }


    // Clears key state before play resumes.
    clearKeys();
  }

  public final void cleanup() {
    if (levelScene != null) {
    	levelScene = null;
    }
    if (bonusScene != null) {
    	bonusScene.disconnect();
    	bonusScene = null;
    }
    SaveManager.getInstance().saveScores();

    GameConfig.KEY_A.stop();
    GameConfig.KEY_B.stop();

    MusicPlayer.getInstance().stop();
  }

  /**
   * Reads the whole resource as ISO-8859-1 and splits it on CRLF into exactly numLines entries.
   * The last entry takes the rest of the text up to an optional CRLF. Example: "a\r\nb\r\n" with 2
   * lines gives "a" and "b". On any exception the trace is printed and the partly filled array is
   * returned, with null in the unfilled entries.
   */
  public static final String[] readLines(String path, final int numLines) {
    int lastBreak = 0;
    int lineBreak = 0;

    final String[] lines = new String[numLines];
    try {
      DataInputStream input = new DataInputStream("".getClass().getResourceAsStream(path));

      byte[] bytes = new byte[input.available()];
      input.readFully(bytes);
      String text = new String(bytes, "ISO8859-1");
      int i = 0;

      while (i < lines.length - 1) {
        lineBreak = text.indexOf("\r\n");
        lines[i] = text.substring(0, lineBreak);
        text = text.substring(lineBreak + 2);

        i++;
      }
      if ((lastBreak = text.indexOf("\r\n")) > 0) {
        lines[i] = text.substring(0, lastBreak);
      } else {
        lines[i] = text;
      }
      input.close();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return lines;
  }

  public final void start() {
    thread = new Thread(this);
    // Set before the thread starts so the loop's first check sees true.
    running = true;
    thread.start();
  }

  public final void stop() {
    running = false;
  }

  
  public final void resetIdleCounter() {
    idleFrames = 0;
  }

  /**
   * Returns true for the first 5 calls of each 10-call cycle: calls 1–5 are true, 6–10 false, and
   * call 10 resets the count so call 11 is true again.
   */
  public final boolean countIdleFrame() {
    idleFrames += 1;
    if (idleFrames <= 5) return true;
    if (idleFrames == 10) resetIdleCounter();
    return false;
  }


  public final void drawRow(int left, int right) {
    drawLanes(160, left, right);
  }

  public final void drawLanes(int offset, int left, int right) {
    // Anchor 36 is BOTTOM|LEFT at buffer x 24, which the translation maps to the left edge. Anchor
    // 40 is BOTTOM|RIGHT at 152, which maps to the right edge. offset is the images' bottom y, and
    // drawRow passes 160, the buffer's bottom.
    if (left != GameImages.IDX_NONE) this.canvasGraphics.drawImage(GameImages.getInstance().buttonImages[left], 0 - offsetX, offset, 36);
    if (right != GameImages.IDX_NONE) this.canvasGraphics.drawImage(GameImages.getInstance().buttonImages[right], 128 - offsetX, offset, 40);
  }

  public final void paint(Graphics g) {
    if (state == 0) {
      drawSplash(g);
    } else if (ready) {
      // ready is inherited; 0x14 is TOP|LEFT, so the buffer is copied to the screen's origin.
      g.drawImage(buffer, 0, 0, 0x14);
    }
  }
}
