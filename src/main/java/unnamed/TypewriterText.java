/*
 * Reveals text one character at a time in vertical columns and keeps the canvas in a modal state
 * while it runs. Calls go setup, one appendLine per column, start, then advance each tick and
 * render each frame; setup sizes lineLengths, so appendLine before it or beyond its size fails.
 * start raises game.modalCount and game.inputLockCount and sets typing, and advance lowers them
 * again after the hold time, then drops text and lineLengths.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TypewriterText {
   public GameCanvas game;
   public StringBuffer text;
   public int startX;
   public int startY;
   public int line;
   public int lineCount;
   public int[] lineLengths;
   public int column;
   public int length;
   public int delay;
   public int ticks;
   public boolean finished;
   public boolean active;
   private int cursorX;
   private int cursorY;
   private boolean dirty = false;

   public TypewriterText(GameCanvas game) {
      super();
      this.game = game;
      this.active = false;
   }

   public final void setup(int lines, int delay) {
      this.lineCount = 0;
      this.lineLengths = new int[lines];
      this.delay = delay;
      this.text = new StringBuffer();
      this.line = 0;
      this.length = 0;
      this.column = 0;
      this.finished = false;
   }

   // text is laid out in vertical columns, running from right to left
   public final void start() {
      int longest = 0;

      for(int i = 0; i < this.lineCount; ++i) {
         longest = Math.max(longest, this.lineLengths[i]);
      }

      int blockWidth = this.lineCount * Screen.columnSpacing;
      int blockHeight = longest * Screen.charAdvance;
      // Centres the block horizontally and clamps its right edge: viewWidth 240 with 3 columns of
      // 20 gives right 150, and startX = 150 - (20 + 16) / 2 = 132 for font height 16, the middle
      // of the rightmost column.
      int right = Screen.viewWidth - (Screen.viewWidth - blockWidth) / 2;
      if(right > Screen.viewWidth) {
         right = Screen.viewWidth;
      }

      int top = (Screen.viewHeight - blockHeight) / 2;
      if(top < 0) {
         top = 0;
      }

      this.startX = right - (Screen.columnSpacing + Screen.fontHeight) / 2;
      this.startY = top;
      // A delay of 0 shows everything at once: length jumps to the full text, and render draws it
      // all in one pass.
      if(this.delay == 0) {
         this.length = this.text.length();
         this.finished = true;
      }

      this.line = 0;
      this.column = 0;
      this.ticks = 0;
      this.active = true;
      ++this.game.modalCount;
      ++this.game.inputLockCount;
      this.game.typing = true;
      this.cursorX = this.startX;
      this.cursorY = this.startY;
      this.dirty = true;
   }

   public final void appendLine(String line) {
      this.lineLengths[this.lineCount] = line.length();
      ++this.lineCount;
      this.text.append(line);
   }

   public final void advance() {
      if(this.active) {
         ++this.ticks;
         if(this.finished) {
            // Once finished, the text stays for 30 seconds' worth of ticks when it appeared at
            // once, and 2 seconds otherwise. ticks is not reset when the last character lands, so
            // that count includes the last delay.
            if(this.delay == 0 && this.ticks > Screen.fps * 30 || this.delay != 0 && this.ticks > Screen.fps * 2) {
               this.active = false;
               this.text = null;
               this.lineLengths = null;
               --this.game.modalCount;
               --this.game.inputLockCount;
               this.game.typing = false;
            }

         } else {
            if(this.ticks >= this.delay) {
               // Each step moves the cursor to where the character at index length will go: down
               // by charAdvance, or to the top of the next column to the left after a column's
               // last character.
               if(this.column >= this.lineLengths[this.line] - 1) {
                  this.column = 0;
                  this.cursorX -= Screen.columnSpacing;
                  this.cursorY = this.startY;
                  ++this.line;
               } else {
                  ++this.column;
                  this.cursorY += Screen.charAdvance;
               }

               ++this.length;
               if(this.length >= this.text.length()) {
                  this.finished = true;
                  return;
               }

               this.ticks = 0;
               this.dirty = true;
            }

         }
      }
   }

   public final void render(Graphics g) {
      if(this.active) {
         if(this.dirty && !this.finished) {
            // Only the newest character is drawn on this path; earlier characters are not redrawn.
            char ch = this.text.charAt(this.length);
            if(this.cursorY + Screen.fontHeight >= Screen.viewHeight || this.cursorX + Screen.fontWidth <= 0) {
               return;
            }

            g.setColor(16777215);
            GraphicsUtil.drawCharacter(g, ch, this.cursorX, this.cursorY, true);
         } else {
            // The full redraw runs once, on the first frame after a delay-0 start; afterwards
            // dirty is false and nothing is drawn.
            if(!this.dirty || this.delay != 0) {
               return;
            }

            int line = 0;
            int x = this.startX;
            int y = this.startY;
            int column = 0;

            for(int i = 0; i < this.length; ++i) {
               // Characters that would fall off the screen are not drawn, but still move x, y, line
               // and column.
               if(y + Screen.fontHeight < Screen.viewHeight && x + Screen.fontWidth > 0) {
                  char ch = this.text.charAt(i);
                  g.setColor(16777215);
                  GraphicsUtil.drawCharacter(g, ch, x, y, true);
               }
               ++column;
               if(column >= this.lineLengths[line]) {
                  ++line;
                  y = this.startY;
                  x -= Screen.columnSpacing;
                  column = 0;
               } else {
                  y += Screen.charAdvance;
               }
            }
         }

         this.dirty = false;
      }
   }
}
