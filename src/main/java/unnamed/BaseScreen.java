/*
 * Base for the game's screens: each holds its GameCanvas, is stepped by update and drawn by
 * render, and gets list-drawing hooks whose defaults do nothing, report every index selectable and
 * return false from the paint hooks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
   public GameCanvas game;
   public boolean active;
   public int state;
   public boolean enabled;

   public BaseScreen(GameCanvas game) {
      super();
      this.enabled = true;
      this.game = game;
   }

   /**
    * onStateChanged runs only when the active flag actually flips; state is stored either way.
    */
   public final void setState(boolean active, int state) {
      if(this.active != active) {
         this.active = active;
         this.onStateChanged(active);
      }

      this.state = state;
      System.gc();
   }

   public void onStateChanged(boolean active) {
   }

   public abstract void update();

   public abstract void render(Graphics g);

   public boolean isSelectable(int index) {
      return true;
   }

   public boolean drawItem(Graphics g, int index) {
      return false;
   }

   public boolean paintCell(Graphics g, int index, Object cell, int column, int x, int y) {
      return false;
   }

   public void paintCellExtra(Graphics g, int index, Object cell, int column, int x, int y) {
   }
}
