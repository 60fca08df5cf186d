/*
 * Turns MIDP key events into bit flags that game code polls once per frame. keyPressed and
 * keyReleased map each key code to one bit in heldKeys or releasedKeys. consumePressedKeys returns
 * the held set and then applies the pending releases. The is*Key tests read direction, fire and
 * two extra keys from such a value. The class also owns an off-screen image: getBufferGraphics
 * returns null until createBuffer has run, and flush forces a synchronous repaint.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class InputCanvas extends Canvas {

    /**
     * Bit layout: codes -1 to -7 use bits 1 to 7, digits use bits 8 to 17, '*' uses 0x40000, '#'
     * uses 0x80000, and codes 0 and -8 use 0x100000.
     */
    private int heldKeys;
    private int releasedKeys;
    public boolean ready;
    public Image buffer;
    public Graphics bufferGraphics;
    /**
     * Holds the adjusted code (negated for -1 to -7, 1 to 10 for digits), so it is 0 only before
     * the first press or after a key with code 0.
     */
    private int lastKey;
    public int idleCounter;
    public byte idleTimer;
    public InputCanvas() {
    }

    public final void createBuffer(int width, int height) {
        ready = true;
        buffer = Image.createImage(width, height);
        bufferGraphics = buffer.getGraphics();
    }

    public final Graphics getBufferGraphics() {
        if (ready) {
            return bufferGraphics;
        }
        return null;
    }

    public final void flush() {
        repaint();
        serviceRepaints();
    }

    public final void keyPressed(int keyCode) {
        if (lastKey == 0) {
            releasedKeys |= 0x100000;
            idleTimer = 5;
        }
        switch (keyCode) {
            case -8:
            case 0:
                holdKey(0x100000);
                break;

            case -7:
            case -6:
            case -5:
            case -4:
            case -3:
            case -2:
            case -1:
                // Negating maps -1 to -7 onto bits 1 to 7. For example, -4 gives 1 << 4 = 0x10,
                // which isRightKey reads.
                keyCode = -keyCode;
                holdKey(1 << keyCode);
                break;

            case 35:
                holdKey(0x80000);
                break;

            case 42:
                holdKey(0x40000);
                break;

            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                // Digits '0' to '9' become 1 to 10. So '5' (53) gives 128 << 6 = 0x2000, the fire
                // bit, and '2' gives 128 << 3 = 0x400, the up bit.
                keyCode -= 47;
                holdKey(128 << keyCode);
                break;
        }
        lastKey = keyCode;
    }

    public final void keyReleased(int keyCode) {
        switch (keyCode) {
            default:
                break;

            case -8:
            case 0:
                releaseKey(0x100000);
                break;

            case -7:
                releaseKey(1 << 7);
                break;

            case -6:
                releaseKey(1 << 6);
                break;

            case -5:
                releaseKey(1 << 5);
                break;

            case -4:
                releaseKey(1 << 4);
                break;

            case -3:
                releaseKey(1 << 3);
                break;

            case -2:
                releaseKey(1 << 2);
                break;

            case -1:
                releaseKey(1 << 1);
                break;

            case 35:
                releaseKey(0x80000);
                break;

            case 42:
                releaseKey(0x40000);
                break;

            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                keyCode -= 47;
                releaseKey(128 << keyCode);
                break;
        }
    }

    /**
     * Each direction test accepts either a digit bit or a soft/game-key bit, e.g. right is 0x4000
     * or 0x10.
     */
    public final boolean isRightKey(int flag) {
        if ((flag & 0x4000) == 0 && (flag & 0x10) == 0) {
            return false;
        } else {
            return true;
        }
    }

    public final boolean isDownKey(int flag) {
        if ((flag & 0x10000) == 0 && (flag & 4) == 0) {
            return false;
        } else {
            return true;
        }
    }

    public final boolean isLeftKey(int flag) {
        if ((flag & 0x1000) == 0 && (flag & 8) == 0) {
            return false;
        } else {
            return true;
        }
    }

    public final boolean isUpKey(int flag) {
        if ((flag & 0x400) == 0 && (flag & 2) == 0) {
            return false;
        } else {
            return true;
        }
    }

    public final boolean isFireKey(int flag) {
        if ((flag & 0x2000) == 0 && (flag & 0x20) == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Bits 0x40 and 0x80 are cleared on every consumePressedKeys call, so these two keys report a
     * press once rather than for as long as they are held.
     */
    public final boolean isGameAKey(int flag) {
        if ((flag & 0x40) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isGameBKey(int flag) {
        if ((flag & 0x80) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final int consumePressedKeys() {
        int tmp = heldKeys;
        // Returns the snapshot taken before releases apply, so a key pressed and released since
        // the last call appears in this result and is gone from the next one.
        heldKeys &= ~releasedKeys;
        releasedKeys = 0;
        heldKeys &= 0xffffffbf;
        heldKeys &= 0xffffff7f;
        return tmp;
    }

    public final void clearKeys() {
        heldKeys = 0;
        releasedKeys = 0;
    }

    private void holdKey(int flag) {
        heldKeys |= flag;
        // Clears any pending release, so a release followed by a new press before the next poll
        // leaves the key held.
        releasedKeys &= ~flag;
    }

    private void releaseKey(int flag) {
        releasedKeys |= flag;
    }
}
