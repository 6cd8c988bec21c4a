/*
 * Static drawing helpers for frames, bordered text boxes and outlined glyphs. Each public helper
 * brackets its work with saveState and restoreState, which keep a depth count and one static copy
 * of color and clip, so only the outermost pair captures and restores the caller's state.
 * drawFrame and drawEdges walk FrameTable step arrays in triples, shrinking the shared static rect
 * after each step.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GraphicsUtil {
   public static int[] rect = new int[4];
   private static int savedColor = 0;
   private static int[] savedClip = new int[4];
   // how many saveState calls are not yet restored
   private static int saveDepth = 0;

   /**
    * Fills the rect with one color and puts back the caller's color and clip (when nested, the
    * outer restoreState does).
    */
   private static void fillArea(Graphics g, int[] area, int color) {
      saveState(g);
      g.setColor(color);
      g.fillRect(area[0], area[1], area[2], area[3]);
      restoreState(g);
   }

   // steps holds triples of (color, inset x, inset y); sides is a bit mask of left, right, top, bottom
   private static void drawEdges(Graphics g, int[] area, int[] steps, int sides) {
      if(sides == 0) {
         return;
      }

      saveState(g);
      int count = steps.length;

      // Each triple draws, then insets: a step of (color, 1, 2) on (10, 10, 100, 50) leaves (11,
      // 12, 98, 46) for the next triple. A color of 0 or less only insets, and area is changed in
      // place.
      for(int i = 0; i < count; i += 3) {
         if(steps[i] > 0) {
            g.setColor(steps[i]);
            if((sides & 1) != 0) {
               g.drawLine(area[0], area[1], area[0], area[3] + area[1] - 1);
            }

            if((sides & 2) != 0) {
               g.drawLine(area[2] + area[0] - 1, area[1], area[2] + area[0] - 1, area[3] + area[1] - 1);
            }

            if((sides & 4) != 0) {
               g.drawLine(area[0], area[1], area[2] + area[0], area[1]);
            }

            if((sides & 8) != 0) {
               g.drawLine(area[0], area[3] + area[1] - 1, area[2] + area[0] - 1, area[3] + area[1] - 1);
            }
         }

         int dx = steps[i + 1];
         int dy = steps[i + 2];
         area[0] += dx;
         area[1] += dy;
         area[2] -= dx * 2;
         area[3] -= dy * 2;
      }

      restoreState(g);
   }

   /**
    * Saved state is static and single, so a nested save keeps the outer saved state, and only
    * the outermost restore puts it back.
    */
   private static void saveState(Graphics g) {
      if(saveDepth++ > 0) {
         return;
      }

      savedColor = g.getColor();
      savedClip[0] = g.getClipX();
      savedClip[1] = g.getClipY();
      savedClip[2] = g.getClipWidth();
      savedClip[3] = g.getClipHeight();
      // The clip is widened to the whole view while helpers draw, so they ignore the caller's clip
      // until the outer restore. Every save must be matched by a restore, or saveDepth drifts and
      // state is never put back.
      g.setClip(0, 0, Screen.viewWidth, Screen.viewHeight);
   }

   private static void restoreState(Graphics g) {
      if(--saveDepth > 0) {
         return;
      }

      g.setColor(savedColor);
      g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
   }

   public static void drawFrame(Graphics g, int x, int y, int width, int height) {
      saveState(g);
      int count = FrameTable.outerSteps.length;
      rect[0] = x;
      rect[1] = y;
      rect[2] = width;
      rect[3] = height;

      // One filled rectangle per triple, each inner one painted over the outer, so each colored
      // step shows as a band around the next.
      for(int i = 0; i < count; i += 3) {
         if(FrameTable.outerSteps[i] > 0) {
            fillArea(g, rect, FrameTable.outerSteps[i]);
         }

         int dx = FrameTable.outerSteps[i + 1];
         int dy = FrameTable.outerSteps[i + 2];
         rect[0] += dx;
         rect[1] += dy;
         rect[2] -= dx * 2;
         rect[3] -= dy * 2;
      }

      restoreState(g);
   }

   public static void drawTextBox(Graphics g, int x, int y, int width, int height, int style) {
      saveState(g);
      TiledImage corners = Assets.getSprite("textborder");
      int cornerWidth = corners.getWidth();
      int cornerHeight = corners.getHeight();
      rect[0] = x;
      // The first pass draws the left and right edges (mask 3) between the corner images, and the
      // second draws the top and bottom (mask 12). rect is reset before each pass because
      // drawEdges insets it.
      rect[1] = y + cornerHeight;
      rect[2] = width;
      rect[3] = height - cornerHeight * 2;
      drawEdges(g, rect, FrameTable.edgeSteps, 3);
      rect[0] = x + cornerWidth;
      rect[1] = y;
      rect[2] = width - cornerWidth * 2;
      rect[3] = height;
      drawEdges(g, rect, FrameTable.innerSteps, 12);
      switch(style) {
      case 0:
         corners.drawTile(g, 0, x, y);
         corners.drawTile(g, 1, x + width - cornerWidth, y);
         corners.drawTile(g, 2, x, y + height - cornerHeight);
         corners.drawTile(g, 3, x + width - cornerWidth, y + height - cornerHeight);
      // Case 0 falls through into default, so restoreState runs for every style; other styles draw
      // no corner tiles.
      default:
         restoreState(g);
      }
   }

   public static void drawCharacter(Graphics g, char ch, int x, int y, boolean outlined) {
      saveState(g);
      if(outlined) {
         int color = g.getColor();
         g.setColor(1715533);
         // The outline is the glyph drawn one pixel up, down, right and left in the outline color,
         // then the glyph itself on top in the caller's color.
         g.drawChar(ch, x, y + 0 + 1, 0);
         g.drawChar(ch, x, y + 0 - 1, 0);
         g.drawChar(ch, x + 1, y + 0, 0);
         g.drawChar(ch, x - 1, y + 0, 0);
         g.setColor(color);
      }

      g.drawChar(ch, x, y + 0, 0);
      restoreState(g);
   }

   public static void drawText(Graphics g, String text, int x, int y, boolean outlined) {
      saveState(g);
      if(outlined) {
         int color = g.getColor();
         g.setColor(1715533);
         g.drawString(text, x, y + 0 + 1, 0);
         g.drawString(text, x, y + 0 - 1, 0);
         g.drawString(text, x + 1, y + 0, 0);
         g.drawString(text, x - 1, y + 0, 0);
         g.setColor(color);
      }

      g.drawString(text, x, y + 0, 0);
      restoreState(g);
   }

   public static final boolean drawAsciiChar(char ch, Graphics g, int x, int y) {
      // Only codes 33 to 255 map to tiles, at index ch - 33, so '!' is tile 0 and 'A' is tile 32;
      // other codes return false and draw nothing. The y shift is (fontHeight - 16) / 2, which is
      // 2 pixels for a font height of 20.
      if(ch < 33 || ch > 255) {
         return false;
      } else {
         TiledImage glyphs = Assets.getSprite("ascii");
         glyphs.drawTile(g, ch - 33, x, y + (Screen.fontHeight - 16) / 2);
         return true;
      }
   }
}
