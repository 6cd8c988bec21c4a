/*
 * Shows three splash images in turn, centred on a filled background, then requests the stage
 * scene. The images are loaded when the screen becomes active and unloaded when it goes inactive.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class IntroScreen extends BaseScreen {
   private int ticks;
   private int page;
   private String[] images = new String[]{"other_0", "other_1", "other_2"};

   public IntroScreen(GameCanvas game) {
      super(game);
   }

   public final void onStateChanged(boolean shown) {
      if(shown) {
         for(int i = 0; i < this.images.length; ++i) {
            Assets.loadSprite("/other.bin", this.images[i]);
         }

         this.page = 0;
         this.ticks = 0;
      } else {
         for(int i = 0; i < this.images.length; ++i) {
            Assets.unload(this.images[i]);
         }
      }

   }

   public final void update() {
      // the last page stays twice as long
      int seconds = this.page == 2?4:2;
      // A page advances once ticks exceeds fps times its seconds, which is 31 at fps 15 for the
      // first two pages. page only advances while another image remains, so render's index stays
      // within images.
      if(this.ticks > Screen.fps * seconds) {
         if(this.page < this.images.length - 1) {
            ++this.page;
            this.ticks = 0;
         } else {
            this.game.changeScene(new String[]{"stage", "0", "1"}, false);
         }
      }

      ++this.ticks;
   }

   public final void render(Graphics g) {
      if(Screen.fixedSize) {
         Screen.translateToCanvas(g);
      }

      g.setColor(16777215);
      g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
      TiledImage image = Assets.getSprite(this.images[this.page]);
      int x = (Screen.screenWidth - image.getWidth()) / 2;
      int y = (Screen.screenHeight - image.getHeight()) / 2;
      image.draw(g, x, y);
      if(Screen.fixedSize) {
         Screen.drawLetterbox(g);
      }

   }
}
