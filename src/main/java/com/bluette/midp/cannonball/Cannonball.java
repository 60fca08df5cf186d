package com.bluette.midp.cannonball;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet: creates the game canvas on the first start, shows it and starts its loop.
 */
public final class Cannonball extends MIDlet {

   public static Cannonball instance;
   private GameCanvas canvas;

   public Cannonball() {
      instance = this;
   }

   protected final void startApp() {
      // Only the first start builds the canvas and starts its loop. A later startApp, such as
      // after a pause, shows the same canvas again and starts nothing twice.
      if (canvas == null) {
         canvas = new GameCanvas();
         Display.getDisplay(this).setCurrent(canvas);
         canvas.start();
      } else {
         Display.getDisplay(this).setCurrent(canvas);
      }
   }

   protected final void pauseApp() {
   }

   protected final void destroyApp(boolean unconditional) {
      if (canvas != null) {
         canvas.stop();
         canvas.cleanup();
         canvas = null;
      }
   }

   /**
    * Saves and releases everything, then leaves the application.
    */
   public final void quit() {
      // Goes through destroyApp so the canvas is stopped and cleaned up before the MIDlet reports
      // itself gone.
      destroyApp(true);
      notifyDestroyed();
   }

   public final void vibrate() {
      Display.getDisplay(this).vibrate(200);
   }
}
