/*
 * Shop screen that lists items to buy or sell and confirms each trade through a two-option menu.
 * The caller sets buying, and itemIds when buying, before activating it; onStateChanged then fills
 * the items vector from one or the other. A ListMenu holds three lists: the items at index 0 and
 * the buy and sell confirmations at 1 and 2. update reads the menu's input and current list to
 * check funds and change gold and item counts. render passes this screen to paintList, and
 * drawItem and paintCellExtra draw the price and balance panel and the per-row counts.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen extends BaseScreen {
   private int width;
   private int height;
   /**
    * true lists itemIds for purchase; false lists the player's sellable items.
    */
   public boolean buying = true;
   public int quantity = 1;
   public int[] itemIds;
   public Vector items = new Vector();
   private Vector buyMenu = new Vector();
   private Vector sellMenu = new Vector();
   private int rows;
   private ListMenu menu;
   private short[] itemTypes;
   private int ticks;

   public ShopScreen(GameCanvas game) {
      super(game);
      // The shop lays out in the content area, as the pause menu does: render translates by the
      // margins around it.
      this.width = Screen.contentWidth;
      this.height = Screen.contentHeight;
      // Rows that fit above the 118 pixels kept for the price and balance panel; for example a
      // 208-pixel content height with a 19-pixel line gives 4 rows.
      this.rows = (this.height - 118) / Screen.lineHeight;
      this.menu = new ListMenu(new Vector[]{this.items, this.buyMenu, this.sellMenu}, new short[][]{{(short)(this.width - 14), (short)this.rows, 2, 1, 0, 7, 12}, {51, 2, 0, 0, 1, -1, -1}, {51, 2, 0, 0, 1, -1, -1}});
      // Item type codes passed to Assets.fillItemList to choose which items the sell list draws
      // from.
      this.itemTypes = new short[]{0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14};
      GameUtils.fillMenuItems(this.buyMenu, new String[]{"购买", "取消"}, null, null);
      GameUtils.fillMenuItems(this.sellMenu, new String[]{"卖出", "取消"}, null, null);
      this.menu.padding = 5;
   }

   public final void onStateChanged(boolean shown) {
      if(shown) {
         this.menu.reset();
         if(this.buying) {
            this.fillBuyList();
         } else {
            this.fillSellList();
         }

         this.menu.setItemIndex(0, 0);
         Assets.loadSprite("/other/47.png", "gold");
         // detailOffset depends on font height: above 16 gives 10, exactly 12 gives 8, and other
         // heights under 16 give 5. A height of exactly 16 leaves showDetail and detailOffset as
         // they were.
         if(Screen.fontHeight > 16) {
            this.menu.detailOffset = 10;
            this.menu.showDetail = true;
         } else if(Screen.fontHeight == 12) {
            this.menu.detailOffset = 8;
            this.menu.showDetail = true;
         } else if(Screen.fontHeight < 16) {
            this.menu.detailOffset = 5;
            this.menu.showDetail = true;
         }
      } else {
         Assets.unload("gold");
      }

   }

   private void fillBuyList() {
      this.items.removeAllElements();

      for(int i = 0; i < this.itemIds.length; ++i) {
         Item item;
         (item = Assets.getItem(this.itemIds[i])).nextList = 1;
         this.items.addElement(new ItemRef(item.id));
      }

   }

   private void fillSellList() {
      // Items whose count equals wornCount are dropped below, so the sell list never shows them.
      Assets.fillItemList(this.itemTypes, this.items, 2);

      // The i-- after a removal keeps the loop from skipping the element that moves into slot i.
      for(int i = 0; i < this.items.size(); ++i) {
         Item item;
         if((item = Assets.getItem(((ItemRef)this.items.elementAt(i)).id)).count == item.wornCount) {
            this.items.removeElementAt(i--);
         }
      }

   }

   public final void update() {
      ++this.ticks;
      if(this.game.dialog.isClosed()) {
         int input = this.menu.handleInput();
         int list = this.menu.getListIndex(this.menu.depth);
         int option = this.menu.getItemIndex(this.menu.depth);
         // getItem(0) is read before the switch and is used as the chosen item in both the item
         // list and the confirm lists.
         Item selected = (Item)this.menu.getItem(0);
         switch(list) {
         case 0:
            if(input == 2 && this.buying) {
               // These checks run on selection in the item list: gold must cover price times
               // quantity, and an owned count of 99 or more is refused. Either failure shows a
               // message and sets pendingSteps to 1, as a finished trade does.
               if(this.game.gold < selected.price * this.quantity) {
                  this.menu.pendingSteps = 1;
                  this.game.showMessage(-1, 0, "余额不足", null, true);
               } else if(selected.count >= 99) {
                  this.menu.pendingSteps = 1;
                  this.game.showMessage(-1, 0, "已达该物品上限", null, true);
               }
            }

            if(input == 3) {
               this.game.gotoScreen(4, 0);
               return;
            }
            break;
         case 1:
         case 2:
            if(input == 2) {
               // Option 0 is the first confirm entry, the buy or sell label; any other option only
               // sets pendingSteps.
               if(option == 0) {
                  if(this.buying) {
                     this.game.gold -= selected.price * this.quantity;
                     Assets.addItem(selected.id, 1);
                  } else {
                     // items sell for 60% of their price
                     int price = selected.price * 60 / 100;
                     if(!this.game.addGold(price)) {
                        UpgradeManager.start(5, price);
                     }

                     Assets.addItem(selected.id, -1);
                     // The list is rebuilt so items that hit wornCount drop out.
                     this.fillSellList();
                  }
               }

               this.menu.pendingSteps = 1;
            }
         }
      }

   }

   public final void render(Graphics g) {
      if(Screen.fixedSize) {
         Screen.translateToCanvas(g);
      } else if(Screen.fullScreen) {
         // The background grid shifts one pixel per tick and repeats every 52 ticks, with the
         // offset running from -52 to -1.
         int offset = this.ticks % 52;
         GameUtils.drawGrid(g, offset - 52, offset - 52);
         g.translate(Screen.marginX, Screen.marginY);
      }

      g.setClip(0, 0, Screen.viewWidth, Screen.viewHeight);
      g.setColor(5136000);
      g.fillRect(0, 0, this.width, this.height);
      this.menu.paintList(this, g);
      if(Screen.fixedSize) {
         Screen.drawLetterbox(g);
      } else if(Screen.fullScreen) {
         // The translation is undone before drawHookIcons, so the icons use untranslated
         // coordinates.
         g.translate(-Screen.marginX, -Screen.marginY);
      }

      GameUtils.drawHookIcons(g, Screen.viewHeight);
   }

   public final boolean drawItem(Graphics g, int index) {
      int list;
      if((list = this.menu.getListIndex(index)) == 0) {
         // The panel is drawn only for the item list. The confirm lists return false before any
         // drawing here and keep the menu's own rendering.
         this.menu.noBorder = true;
      } else {
         this.menu.noBorder = false;
      }

      if(list > 0) {
         return false;
      } else {
         Item item = null;

         try {
            item = (Item)this.menu.getItem(index);
         } catch (Exception e) {
            e.printStackTrace();
            return false;
         }

         String buyLabel = "买入价格";
         String sellLabel = "卖出价格";
         String balanceLabel = "当前余额";
         // With height 208 the price row sits at 149 and the balance row 27 below it at 176;
         // listBottom is the divider under the list rows.
         int listBottom = this.rows * Screen.lineHeight + 15;
         int x = this.menu.drawX;
         int y = this.height - 59;
         GameUtils.drawPanel(g, 4, 2, this.width - 8, this.height - 5, 0);
         g.setClip(0, 0, this.width, this.height);
         if(item != null) {
            g.setColor(8623288);
            g.drawLine(3, listBottom, this.width - 4, listBottom);
            g.drawLine(3, y, this.width - 4, y);
            g.setColor(3226708);
            g.drawLine(3, listBottom + 1, this.width - 4, listBottom + 1);
            g.drawLine(3, y + 1, this.width - 4, y + 1);
            Assets.getSprite("gold").draw(g, x + 2, y + 6);
            String label;
            int price;
            if(this.buying) {
               label = buyLabel;
               price = item.price * this.quantity;
            } else {
               label = sellLabel;
               // The sell price ignores quantity, matching the amount update credits on a sale.
               price = item.price * 60 / 100;
            }

            GameUtils.drawText(label, 100, 0, 1, g, x + 28, y + 5);
            GameUtils.drawNumber(price, false, 2, g, this.width - 8, y + 5);
         }

         y += 27;
         g.setColor(8623288);
         g.drawLine(3, y, this.width - 4, y);
         g.setColor(3226708);
         g.drawLine(3, y + 1, this.width - 4, y + 1);
         Assets.getSprite("gold").draw(g, x + 2, y + 6);
         GameUtils.drawText(balanceLabel, 100, 0, 1, g, x + 28, y + 5);
         GameUtils.drawNumber(this.game.gold, false, 2, g, this.width - 8, y + 5);
         GameUtils.drawFancyBorder(g, 4, 2, this.width - 8, this.height - 5, 0, 0);
         return false;
      }
   }

   public final void paintCellExtra(Graphics g, int index, Object cell, int column, int x, int y) {
      if(this.menu.getListIndex(index) == 0) {
         Item item = (Item)cell;
         if(!this.buying) {
            // Selling shows count minus wornCount for each row; buying draws no extra number.
            int amount = item.count - item.wornCount;
            GameUtils.drawNumber(amount, false, 2, g, x + (this.menu.itemWidth - this.menu.scrollWidth - 6), y);
         }
      }

   }
}
