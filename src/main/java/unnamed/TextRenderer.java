/*
 * Single shared helper, made on first use, that draws outlined text and measures it. shadowMode
 * picks the font for both: 0 small plain, 1 medium bold, 2 large bold, 4 medium plain.
 * drawOutlinedText paints the string eight times around a centre point in a dark colour, then once
 * at the centre in a light one. For widths to match the drawing, measureWidth must run in the same
 * mode. Any other mode draws nothing and measures zero.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
   public Font fontSmall;
   public Font fontBold;
   public Font fontBoldLarge;
   public Font fontPlain;
   public int shadowMode;
   private static TextRenderer instance;

   private TextRenderer() {
      // Face 32 is Font.FACE_PROPORTIONAL; style 1 is bold and 0 plain; size 0 is medium, 8 small
      // and 16 large.
      this.fontBold = Font.getFont(32, 1, 0);
      this.fontSmall = Font.getFont(32, 0, 8);
      this.fontBoldLarge = Font.getFont(32, 1, 16);
      this.fontPlain = Font.getFont(32, 0, 0);
   }

   public static final TextRenderer getInstance() {
      if (instance == null) {
         instance = new TextRenderer();
      }

      return instance;
   }

   /**
    * Sums per-character widths in the current shadowMode's font; an empty string gives 0, and a
    * null one throws. The sum leaves out the 2 extra pixels the outline adds.
    */
   public final int measureWidth(String text) {
      int totalWidth = 0;
      if (text.length() > 0) {
         for(int i = 0; i < text.length(); ++i) {
            totalWidth += this.charWidth(text.charAt(i));
         }

         return totalWidth;
      } else {
         return totalWidth;
      }
   }

   /**
    * Draws only a black copy, one pixel down and right, in fontSmall whatever shadowMode is.
    */
   public final void drawDropShadowText(Graphics g, String text, int x, int y, int anchor) {
      if (text == null) {
         return;
      } else {
         g.setFont(this.fontSmall);
         g.setColor(0);
         g.drawString(text, x + 1, y + 1, anchor);
      }
   }

   public final void drawOutlinedText(Graphics g, String text, int x, int y, int anchor) {
      if (text == null) {
         return;
      } else {
         // The dark copies fill the 3 by 3 block from (x, y) to (x + 2, y + 2) except its centre,
         // which gets the final light copy, giving a one pixel outline.
         if (this.shadowMode == 0) {
            g.setFont(this.fontSmall);
            g.setColor(0);
            g.drawString(text, x, y, anchor);
            g.drawString(text, x, y + 1, anchor);
            g.drawString(text, x, y + 2, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x + 1, y + 2, anchor);
            g.drawString(text, x + 2, y, anchor);
            g.drawString(text, x + 2, y + 1, anchor);
            g.drawString(text, x + 2, y + 2, anchor);
            // White (0xFFFFFF) fill over the black outline.
            g.setColor(16777215);
            g.drawString(text, x + 1, y + 1, anchor);
         } else if (this.shadowMode == 1) {
            g.setFont(this.fontBold);
            g.setColor(0);
            g.drawString(text, x, y, anchor);
            g.drawString(text, x, y + 1, anchor);
            g.drawString(text, x, y + 2, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x + 1, y + 2, anchor);
            g.drawString(text, x + 2, y, anchor);
            g.drawString(text, x + 2, y + 1, anchor);
            g.drawString(text, x + 2, y + 2, anchor);
            g.setColor(16777215);
            g.drawString(text, x + 1, y + 1, anchor);
         } else if (this.shadowMode == 4) {
            g.setFont(this.fontPlain);
            g.setColor(0);
            g.drawString(text, x, y, anchor);
            g.drawString(text, x, y + 1, anchor);
            g.drawString(text, x, y + 2, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x + 1, y + 2, anchor);
            g.drawString(text, x + 2, y, anchor);
            g.drawString(text, x + 2, y + 1, anchor);
            g.drawString(text, x + 2, y + 2, anchor);
            g.setColor(16777215);
            g.drawString(text, x + 1, y + 1, anchor);
         } else if (this.shadowMode == 2) {
            g.setFont(this.fontBoldLarge);
            // Mode 2 outlines in 0x262626 and fills in 0x60BF00 instead of black and white.
            g.setColor(2500134);
            g.drawString(text, x, y, anchor);
            g.drawString(text, x, y + 1, anchor);
            g.drawString(text, x, y + 2, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x + 1, y + 2, anchor);
            g.drawString(text, x + 2, y, anchor);
            g.drawString(text, x + 2, y + 1, anchor);
            g.drawString(text, x + 2, y + 2, anchor);
            g.setColor(6340352);
            g.drawString(text, x + 1, y + 1, anchor);
         }

      }
   }

   private int charWidth(char ch) {
      int width = 0;
      if (this.shadowMode == 0) {
         width = this.fontSmall.charWidth(ch);
      } else if (this.shadowMode == 1) {
         width = this.fontBold.charWidth(ch);
      } else if (this.shadowMode == 2) {
         width = this.fontBoldLarge.charWidth(ch);
      } else if (this.shadowMode == 4) {
         width = this.fontPlain.charWidth(ch);
      }

      return width;
   }
}
