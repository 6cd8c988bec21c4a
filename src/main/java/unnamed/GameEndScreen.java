/*
 * Ending screen that stops sound, shows a centred message for about two seconds, then asks the
 * canvas for the reset scene.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameEndScreen extends BaseScreen {
   private int result = 0;
   private int ticks;

   public GameEndScreen(GameCanvas game) {
      super(game);
   }

   /**
    * The outcome comes from the first card in game.cards: dead gives result 0 and the game-over
    * message, otherwise result 1 and the cleared message. An empty cards vector makes elementAt
    * throw.
    */
   public final void onStateChanged(boolean shown) {
      SoundPlayer.stop();
      if(shown) {
         Card card;
         if((card = (Card)this.game.cards.elementAt(0)).dead) {
            this.result = 0;
         }

         if(!card.dead) {
            this.result = 1;
         }
      }

   }

   public final void update() {
      // ticks counts updates. With fps 15 the reset request fires when ticks is exactly 30, and
      // since ticks keeps rising it fires only once.
      if(this.result == 0 && this.ticks == Screen.fps * 2) {
         this.game.changeScene(new String[]{"reset"}, true);
      }

      if(this.result == 1 && this.ticks == Screen.fps * 2) {
         this.game.changeScene(new String[]{"reset"}, true);
      }

      ++this.ticks;
   }

   public final void render(Graphics g) {
      if(Screen.fixedSize) {
         Screen.translateToCanvas(g);
      }

      g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
      String message;
      if(this.result == 0) {
         g.setColor(16777215);
         message = "游戏结束";
         // Centred with integer division: a 240-wide screen and a 48-wide message give x 96.
         g.drawString(message, (Screen.screenWidth - GameUtils.textWidth(message)) / 2, (Screen.screenHeight - Screen.fontHeight) / 2, 0);
      }

      if(this.result == 1) {
         g.setColor(16777215);
         message = "游戏通关";
         g.drawString(message, (Screen.screenWidth - GameUtils.textWidth(message)) / 2, (Screen.screenHeight - Screen.fontHeight) / 2, 0);
      }

      if(Screen.fixedSize) {
         Screen.drawLetterbox(g);
      }

   }
}
