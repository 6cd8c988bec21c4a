/*
 * Runs the pause menu as a stack of lists held in one ListMenu, each list fed by one of the Vector
 * fields. Every frame update reads the list index and row at the current depth. On action 2 or 3
 * it rebuilds the Vector the next list will show, or applies an item, spell, equip change, save,
 * load or volume change. It then usually sets menuState.pendingSteps. render clears the screen and
 * hands this object to menuState.paintList, and drawItem, paintCell, paintCellExtra and
 * isSelectable answer per-list drawing questions by list index. onStateChanged loads by name the
 * sprites every draw method fetches and unloads them again, so drawing depends on the menu having
 * been activated. The hero cursors and the item tab cursor persist between openings, and
 * onStateChanged clamps the hero cursors to the party size.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameMenu extends BaseScreen {
   /**
    * Taken from Screen.contentWidth once, when the field is set; screenHeight is likewise read
    * once in the constructor, so later screen changes do not reach this menu.
    */
   private int screenWidth = Screen.contentWidth;
   private int screenHeight;
   /**
    * Rows fit into (contentHeight - 40) / 18, capped at 9. For example a content height of 160
    * gives 120 / 18 = 6, and 208 gives 168 / 18 = 9.
    */
   public short visibleRows;
   public short menuWidth;
   /**
    * Rows of the spell and equip-choice lists: (height - 2 * lineHeight - 90) / lineHeight. With
    * height 198 and lineHeight 16 this is 76 / 16 = 4.
    */
   public short rowLimit;
   /**
    * Same as rowLimit with 85 in place of 90, so it can be one row larger. With height 198 and
    * lineHeight 16 it is 81 / 16 = 5, against rowLimit 4.
    */
   public short smallRowLimit;
   /**
    * One row per equip slot; showEquipSlots always adds three entries.
    */
   public short slotRows;
   private ListMenu menuState;
   private Vector categoryItems;
   private Vector charList;
   private Vector equipSlots;
   private Vector itemList;
   private Vector spellList;
   private Vector equipChoices;
   private Vector heroList;
   private Vector confirmOptions;
   private Vector extraList;
   private Vector archiveSlots;
   private String[] slotLabels;
   private Vector volumeOptions;
   /**
    * Row categoryCursor is passed to Assets.fillItemList by refreshItemList.
    */
   private short[][] categoryTable;
   private short[][] subcategoryTable;
   /**
    * Status-page hero. The other two hero cursors serve the equip and spell pages, and each cursor
    * indexes game.cards.
    */
   private int heroCursor;
   private int equipHeroCursor;
   private int categoryCursor;
   private int spellHeroCursor;
   private Item emptyItem;
   private String unequipLabel;
   private Item unequipItem;
   private String[] equipSlotNames;
   /**
    * Equip slot picked on the equip page. It is read later by refreshEquipChoices, update's list 4
    * branch and drawComparePage.
    */
   private int selectedSlot = 0;
   private String[] menuTitles = new String[]{"任务", "属性", "装备", "魔法", "道具", "存档", "读档", "音量", "退出"};
   private int animTick;
   private int[] currentStats;
   private int[] targetStats;
   /**
    * Zero or negative. drawTextPage passes its negation to drawText as the first line shown, and
    * clamps it to the range [pageLines - totalLines, 0].
    */
   private int scrollOffset;
   private int scrollDirection;
   /**
    * Drives the history scroll. update sets it to 3 and then increments it to 4 on the frame a
    * scroll starts, and drawTextPage scrolls only when it exceeds 3, then drops it back to 1.
    */
   private int scrollHold;
   private int scrollTimer;
   private String historyText;
   /**
    * One-based save slot (1 to 3), set when a slot row is chosen and read when the confirm list
    * answers.
    */
   private int pendingSlot;

   public GameMenu(GameCanvas canvas) {
      super(canvas);
      this.screenHeight = Screen.contentHeight;
      // The int result of the division is cast back to short before it is stored.
      this.visibleRows = (short)((Screen.contentHeight - 40) / 18 >= 9 ? 9 : (short)(Screen.contentHeight - 40) / 18);
      this.menuWidth = 33;
      this.rowLimit = (short)((this.screenHeight - 2 * Screen.lineHeight - 90) / Screen.lineHeight);
      this.smallRowLimit = (short)((this.screenHeight - 2 * Screen.lineHeight - 85) / Screen.lineHeight);
      this.slotRows = 3;
      this.categoryItems = new Vector();
      this.charList = new Vector();
      this.equipSlots = new Vector();
      this.itemList = new Vector();
      this.spellList = new Vector();
      this.equipChoices = new Vector();
      this.heroList = new Vector();
      this.confirmOptions = new Vector();
      this.extraList = new Vector();
      this.archiveSlots = new Vector();
      this.slotLabels = new String[3];
      this.volumeOptions = new Vector();
      // Each list row gives a width, a visible-row count and five more layout values, and
      // each row matches the Vector at the same position in the array. Index 0 is the top menu, 1
      // the equip slots, 2 the items, 3 the spells, 4 the equip choices, 5 the target heroes, 6 the
      // confirm options, 7 the status page, 8 the history text, 9 the save slots and 10 the volume
      // options. The list index that update and the drawing methods switch on is this position, so
      // the two arrays must keep the same order.
      this.menuState = new ListMenu(new Vector[]{this.categoryItems, this.equipSlots, this.itemList, this.spellList, this.equipChoices, this.heroList, this.confirmOptions, this.charList, this.extraList, this.archiveSlots, this.volumeOptions}, new short[][]{{this.menuWidth, this.visibleRows, 0, 1, 1, 4, 9}, {152, this.slotRows, 2, 1, 0, -1, -1}, {152, this.smallRowLimit, 2, 1, 0, -1, -1}, {152, this.rowLimit, 2, 1, 0, -1, -1}, {152, this.rowLimit, 2, 0, 0, -1, -1}, {119, 3, 0, 0, 0, -1, -1}, {48, 2, 0, 0, 1, -1, -1}, {48, 1, 0, 0, 1, -1, -1}, {0, 1, 0, 0, 0, -1, -1}, {104, 3, 0, 1, 0, -1, -1}, {48, 3, 0, 1, 1, -1, -1}});
      // Each row holds the item kinds shown under one item tab, and categoryCursor picks the row.
      // The number of rows sets how many tabs drawItemPage draws and where the cursor wraps.
      this.categoryTable = new short[][]{{0, 1, 2, 3}, {10, 11, 12, 13, 14, 15}, {30}};
      // One single-kind row per equip slot, indexed by the slot in refreshEquipChoices. Slot 0
      // lists kind 10, slot 1 kind 11 and slot 2 kind 12.
      this.subcategoryTable = new short[][]{{10}, {11}, {12}};
      // Shared placeholder for empty equip slots. paintCell compares against it by identity to
      // skip the slot icon.
      this.emptyItem = new Item(0, (byte)0, "", "", (short)0, null, null);
      this.unequipLabel = "卸下当前的装备";
      // Row 0 of every equip-choice list. paintCell and paintCellExtra recognise it by its name
      // equalling unequipLabel, not by identity.
      this.unequipItem = new Item(0, (byte)0, this.unequipLabel, "", (short)0, null, null);
      // Indexed by the row in paintCell, so it needs one entry per equip slot.
      this.equipSlotNames = new String[]{"(武器)", "(铠甲)", "(饰品)"};
      // There is one entry per stat id. drawComparePage writes effects[i] into these arrays as an
      // index, so stat ids must stay below 19.
      this.currentStats = new int[Card.STAT_COUNT];
      this.targetStats = new int[Card.STAT_COUNT];
      this.pendingSlot = 0;
      // The int array gives each top-menu row the list index it leads to, in order 8, 7, 1, 3, 2,
      // 9, 9, 10, 6. The rows that update prepares match these: row 2 fills equip slots (list 1),
      // row 4 fills items (list 2), rows 5 and 6 both fill the save-slot labels for list 9.
      GameUtils.fillMenuItems(this.categoryItems, this.menuTitles, null, new int[]{8, 7, 1, 3, 2, 9, 9, 10, 6});
      GameUtils.fillMenuItems(this.confirmOptions, new String[]{"确定", "取消"}, null, null);
      // The status page is a single row whose -1 means it leads to no further list.
      GameUtils.fillMenuItems(this.charList, new String[]{""}, null, new int[]{-1});
      // drawTextPage also uses this padding for its text margins and scrollbar position.
      this.menuState.padding = 5;
      // Each save slot leads to list 6, so choosing a slot asks for confirmation before saving or
      // loading.
      GameUtils.fillMenuItems(this.archiveSlots, new String[]{"存档一", "存档二", "存档三"}, null, new int[]{6, 6, 6});
      GameUtils.fillMenuItems(this.volumeOptions, new String[]{"关闭", "较小", "较大"}, null, null);
      this.enabled = false;
   }

   public final void onStateChanged(boolean active) {
      if (active) {
         // Activation starts again from the top list. The hero cursors are then pulled back in
         // range because the party may have shrunk since the last opening.
         this.menuState.reset();
         int count = game.cards.size();
         if(this.heroCursor >= count) {
            this.heroCursor = count - 1;
         }
         if(this.equipHeroCursor >= count) {
            this.equipHeroCursor = count - 1;
         }
         if(this.spellHeroCursor >= count) {
            this.spellHeroCursor = count - 1;
         }
         this.menuState.largeRows = true;
         Assets.loadSprite("/other/29.png", "mainflag", 29, 14);
         Assets.loadSprite("/other/28.png", "mainback");
         Assets.loadSprite("/other/51.png", "itemface", 6);
         Assets.loadSprite("/other/31.png", "statebar", 64, 8);
         Assets.loadSprite("/other/35.png", "faceback");
         Assets.loadSprite("/other/39.png", "mainfont", 34, 20);
         Assets.loadSprite("/other/30.png", "udarrow", 2);
         Assets.loadSprite("/other/53.png", "goodborder");
         Assets.loadSprite("/other/41.png", "statenum", 11);
         Assets.loadSprite("/other/21.png", "menuflag", 16, 16);
         Assets.loadSprite("/other/22.png", "property", 38, 17);
         Assets.loadSprite("/other/33.png", "menuselect", 2);
         Assets.loadSprite("/other/34.png", "menunumber", 10);
         Assets.loadSprite("/other/47.png", "gold");
         Assets.loadSprite("/other/18.png", "unlade");
         // Rebuilt on every opening so the text includes history added while the menu was closed.
         this.buildHistoryText();
      } else {
         Assets.unload("itemface");
         Assets.unload("mainback");
         Assets.unload("mainflag");
         Assets.unload("statebar");
         Assets.unload("statenum");
         Assets.unload("menuflag");
         Assets.unload("mainfont");
         Assets.unload("property");
         Assets.unload("menuselect");
         Assets.unload("menunumber");
         Assets.unload("faceback");
         Assets.unload("gold");
         Assets.unload("udarrow");
         Assets.unload("goodborder");
         Assets.unload("unlade");
         // The history string is dropped with the sprites and rebuilt on the next activation.
         this.historyText = null;
      }

      // Reset on both opening and closing, so the bounce, bob and background animations start from
      // phase 0.
      this.animTick = 0;
   }

   /**
    * Fills list 1 with the hero's three worn items, using emptyItem where a slot id is 0 or less.
    */
   private void showEquipSlots(Card card) {
      this.equipSlots.removeAllElements();

      for(int slot = 0; slot < 3; ++slot) {
         Item item = this.emptyItem;
         if(card.equipped[slot] > 0) {
            item = Assets.getItem(card.equipped[slot]);
         }

         // nextList is set on the Item object itself, including the shared emptyItem, so every
         // slot row opens the equip-choice list (index 4).
         item.nextList = 4;
         this.equipSlots.addElement(item);
      }

   }

   /**
    * This lists the items of one tab. Entries whose count equals wornCount are dropped, and kinds
    * above 4 are greyed out.
    */
   private void refreshItemList(int category) {
      // The removal loop below uses removeElementAt(i--) so that the element sliding into position
      // i is checked next.
      Assets.fillItemList(this.categoryTable[category], this.itemList, 5);

      for(int i = 0; i < this.itemList.size(); ++i) {
         Item item;
         if((item = Assets.getItem(((ItemRef)this.itemList.elementAt(i)).id)).count == item.wornCount) {
            this.itemList.removeElementAt(i--);
         } else if(item.kind > 4) {
            // Greyed items stay in the list, but update's list 2 branch refuses to act on a row
            // whose nextList is -1.
            item.nextList = -1;
         }
      }

   }

   /**
    * Spells that cost more than the card's current stat 5 are greyed out. When the card is dead,
    * or the kind is above 23, every listed entry is greyed out.
    */
   private void refreshSpellList(Card card) {
      Assets.fillSkillList(card.actions, this.spellList, 5);

      for(int i = 0; i < this.spellList.size(); ++i) {
         Item item;
         // effects[2] is the cost. update's list 5 branch subtracts the same value from the
         // caster's stat 5, and paintCellExtra prints it on the row.
         if((item = Assets.getItem(((ItemRef)this.spellList.elementAt(i)).id)).effects[2] > card.getStat(5, 0)) {
            item.nextList = -1;
         }

         if(card.dead || item.kind > 23) {
            item.nextList = -1;
         }
      }

   }

   /**
    * Rebuilds list 4 for one equip slot of the card. An item is dropped when its effects[1] is
    * non-zero and differs from card.slot, or when every copy is already worn. For example,
    * effects[1] of 0 is kept for any card, and effects[1] of 2 is kept only for a card whose slot
    * is 2.
    */
   private void refreshEquipChoices(Card card, int slotIndex) {
      Assets.fillItemList(this.subcategoryTable[slotIndex], this.equipChoices, -1);

      for(int i = 0; i < this.equipChoices.size(); ++i) {
         Item item;
         short slot;
         if((slot = (item = Assets.getItem(((ItemRef)this.equipChoices.elementAt(i)).id)).effects[1]) != 0 && slot != card.slot || item.count == item.wornCount) {
            this.equipChoices.removeElementAt(i--);
         }
      }

      // The unequip row goes in last at index 0, so real choices start at row 1, which is what
      // update's list 4 branch relies on.
      this.equipChoices.insertElementAt(this.unequipItem, 0);
   }

   // mode 0: every hero, 1: living heroes, 2: dead heroes
   private void filterHeroes(int mode) {
      // Fills list 5, the target list for items and spells.
      this.heroList.removeAllElements();

      for(int i = 0; i < game.cards.size(); ++i) {
         Card hero = (Card)game.cards.elementAt(i);
         if(mode == 0 || mode == 1 && !hero.dead || mode == 2 && hero.dead) {
            // nextList is reset on every card added here.
            hero.nextList = -1;
            this.heroList.addElement(hero);
         }
      }

   }

   /**
    * Joins game.history into one string, newest entry first. Each entry gets a "# " prefix and
    * entries are separated by "|" with none after the last one. For example, with history [a, b]
    * of kind 1 the result is "# (b)|# (a)". Kind 0 entries show "???" instead of their text.
    */
   private void buildHistoryText() {
      StringBuffer buffer = new StringBuffer();
      Vector history = game.history;

      for(int i = history.size() - 1; i >= 0; --i) {
         HistoryEntry entry = (HistoryEntry)history.elementAt(i);
         buffer.append("# ");
         switch(entry.kind) {
         case 0:
            buffer.append("???");
            break;
         case 1:
            buffer.append('(').append(entry.text).append(')');
            break;
         case 2:
            buffer.append('[').append(entry.text).append(')');
         }

         if(i > 0) {
            buffer.append("|");
         }
      }

      this.historyText = buffer.toString();
   }

   /**
    * Leaves the menu for the field.
    */
   public final void close() {
      // Screen 4 is also where update sends the menu on action 3 from the top list.
      this.game.gotoScreen(4, 0);
   }

   public final void update() {
      // While a dialog is open, menu input is not read at all. This is how messages shown by save,
      // load and the slot gate hold the menu until dismissed. animTick still advances.
      if(game.dialog.isClosed()) {
         // handleInput runs before the list index, row and item are read, so the switch sees the
         // state after this frame's input.
         int action = this.menuState.handleInput();
         int listIndex = this.menuState.getListIndex(this.menuState.depth);
         int itemIndex = this.menuState.getItemIndex(this.menuState.depth);
         Object selected = this.menuState.getItem(this.menuState.depth);
         switch(listIndex) {
         case 0:
            // Action 2 on a top row prepares the Vector of the list that row opens, so it is
            // filled before that list is shown.
            if(action == 2) {
               switch(itemIndex) {
               case 2:
                  this.showEquipSlots((Card)game.cards.elementAt(this.equipHeroCursor));
                  break;
               case 3:
                  this.refreshSpellList((Card)game.cards.elementAt(this.spellHeroCursor));
                  break;
               case 4:
                  this.refreshItemList(this.categoryCursor);
                  break;
               case 5:
                  // Both the save page and the load page show slot labels built from
                  // game.counters[1..3], one per save slot.
                  this.slotLabels[0] = GameUtils.formatTime(game.counters[1]);
                  this.slotLabels[1] = GameUtils.formatTime(game.counters[2]);
                  this.slotLabels[2] = GameUtils.formatTime(game.counters[3]);
                  break;
               case 6:
                  this.slotLabels[0] = GameUtils.formatTime(game.counters[1]);
                  this.slotLabels[1] = GameUtils.formatTime(game.counters[2]);
                  this.slotLabels[2] = GameUtils.formatTime(game.counters[3]);
                  break;
               case 7:
                  // Puts the volume list's cursor on the current level before it opens.
                  this.menuState.setItemIndex(10, GameCanvas2.volumeLevel);
               }
            }

            if(action == 3) {
               game.gotoScreen(4, 0);
            }
            break;
         case 1:
            boolean heroChanged = false;
            // Keys 4 and 5 step the equip hero backwards and forwards, wrapping at both ends of
            // game.cards, and the slot rows are rebuilt for the new hero.
            if(KeyInput.isPressed(4)) {
               --this.equipHeroCursor;
               if(this.equipHeroCursor < 0) {
                  this.equipHeroCursor = game.cards.size() - 1;
               }

               heroChanged = true;
            } else if(KeyInput.isPressed(5)) {
               ++this.equipHeroCursor;
               if(this.equipHeroCursor >= game.cards.size()) {
                  this.equipHeroCursor = 0;
               }

               heroChanged = true;
            }

            if(heroChanged) {
               KeyInput.clear();
               this.showEquipSlots((Card)game.cards.elementAt(this.equipHeroCursor));
            }

            if(action == 2) {
               // Remembered so that list 4 and drawComparePage work on this slot.
               this.selectedSlot = itemIndex;
               this.refreshEquipChoices((Card)game.cards.elementAt(this.equipHeroCursor), this.selectedSlot);
            }
            break;
         case 2:
            boolean categoryChanged = false;
            if(KeyInput.isPressed(4)) {
               --this.categoryCursor;
               if(this.categoryCursor < 0) {
                  this.categoryCursor = this.categoryTable.length - 1;
               }

               categoryChanged = true;
            } else if(KeyInput.isPressed(5)) {
               ++this.categoryCursor;
               if(this.categoryCursor >= this.categoryTable.length) {
                  this.categoryCursor = 0;
               }

               categoryChanged = true;
            }

            if(categoryChanged) {
               KeyInput.clear();
               // The row cursor returns to 0 before the list is refilled, so it cannot sit past
               // the end of a shorter tab.
               this.menuState.setItemIndex(listIndex, 0);
               this.refreshItemList(this.categoryCursor);
            }

            // Rows greyed out by refreshItemList carry nextList -1 and are ignored here.
            if(action == 2 && ((Item)selected).nextList != -1) {
               Item usable = (Item)selected;
               // An odd kind marks the item as affecting the whole party. Kind % 4 of 2 or 3
               // limits targets to dead heroes, otherwise to living ones.
               this.menuState.setMarked(this.menuState.depth + 1, usable.kind % 2 > 0);
               // For example, kind 3 gives 3 % 2 = 1 (whole party) and 3 % 4 = 3 (dead heroes),
               // and kind 4 gives 0 and 0 (one living hero).
               if(usable.kind % 4 > 1) {
                  this.filterHeroes(2);
               } else {
                  this.filterHeroes(1);
               }

               // With no eligible target the target list would be empty, so pendingSteps is set
               // instead.
               if(this.heroList.size() < 1) {
                  this.menuState.pendingSteps = 1;
               }
            }
            break;
         case 3:
            boolean casterChanged = false;
            // Keys 4 and 5 cycle the caster with wraparound. The spell list is refilled for the
            // new caster, with its cursor reset to row 0.
            if(KeyInput.isPressed(4)) {
               --this.spellHeroCursor;
               if(this.spellHeroCursor < 0) {
                  this.spellHeroCursor = game.cards.size() - 1;
               }

               casterChanged = true;
            } else if(KeyInput.isPressed(5)) {
               ++this.spellHeroCursor;
               if(this.spellHeroCursor >= game.cards.size()) {
                  this.spellHeroCursor = 0;
               }

               casterChanged = true;
            }

            if(casterChanged) {
               KeyInput.clear();
               this.menuState.setItemIndex(listIndex, 0);
               this.refreshSpellList((Card)game.cards.elementAt(this.spellHeroCursor));
            }

            if(action == 2 && ((Item)selected).nextList != -1) {
               Item spell = (Item)selected;
               // Spells use the same kind rules as items: odd means party-wide, and kind % 4 above
               // 1 means dead targets.
               this.menuState.setMarked(this.menuState.depth + 1, spell.kind % 2 > 0);
               if(spell.kind % 4 > 1) {
                  this.filterHeroes(2);
               } else {
                  this.filterHeroes(1);
               }

               if(this.heroList.size() < 1) {
                  this.menuState.pendingSteps = 1;
               }
            }
            break;
         case 4:
            // equipHeroCursor picks the card, because the equip choices are opened from the equip
            // page for that hero.
            Card hero = (Card)game.cards.elementAt(this.equipHeroCursor);
            if(action == 2) {
               Item chosen = (Item)selected;
               // Row 0 is the unequip entry inserted by refreshEquipChoices. Unequipping only
               // happens when the slot holds something.
               if(itemIndex > 0) {
                  // A real choice is equipped with the flag true. The unequip row passes the worn
                  // item with false, and does nothing when the slot id is 0.
                  hero.equipItem(chosen, true);
               } else if(hero.equipped[this.selectedSlot] > 0) {
                  hero.equipItem(Assets.getItem(hero.equipped[this.selectedSlot]), false);
               }

               // The slot rows are rebuilt after any change so list 1 shows the new equipment.
               // Action 3 does the same on the way back.
               this.showEquipSlots(hero);
               this.menuState.pendingSteps = 1;
            }

            if(action == 3) {
               this.showEquipSlots(hero);
            }
            break;
         case 5:
            if(action == 2) {
               // The list one level down tells whether the targets were opened from items (list 2)
               // or from spells (list 3). That list's selected row is the item or spell being
               // used.
               int sourceList = this.menuState.getListIndex(this.menuState.depth - 1);
               Item used = (Item)this.menuState.getItem(this.menuState.depth - 1);
               if(sourceList == 2) {
                  if(used.kind % 2 > 0) {
                     // A party-wide item reaches every hero in heroList, which filterHeroes has
                     // already limited to living or dead heroes.
                     for(int i = 0; i < this.heroList.size(); ++i) {
                        ((Card)this.heroList.elementAt(i)).applyItem(used);
                     }
                  } else {
                     ((Card)selected).applyItem(used);
                  }

                  // One copy is used up per use, even when it affects the whole party.
                  Assets.addItem(used.id, -1);
                  if(used.id == 101) {
                     game.unlockPending = true;
                  }

                  // Refilled because the count changed and the item may now be gone.
                  this.refreshItemList(this.categoryCursor);
               } else {
                  Card caster;
                  (caster = (Card)game.cards.elementAt(this.spellHeroCursor)).setStat(5, 0, -used.effects[2], false);
                  if(used.kind % 2 > 0) {
                     for(int i = 0; i < this.heroList.size(); ++i) {
                        ((Card)this.heroList.elementAt(i)).applyItemTo(caster, used);
                     }
                  } else {
                     ((Card)selected).applyItemTo(caster, used);
                  }

                  // Refilled so that the greying reflects the caster's reduced stat 5.
                  this.refreshSpellList(caster);
               }

               this.menuState.pendingSteps = 1;
            }
            break;
         case 6:
            if(action == 2) {
               // Row 0 is the first option of confirmOptions; any other row only sets
               // pendingSteps.
               if(itemIndex == 0) {
                  // Depth above 1 means the confirm list was reached through a save slot. Two
                  // levels down is the top menu, whose row 6 means load and row 5 means save. At
                  // depth 1 it came straight from the top menu's last row.
                  if(this.menuState.depth > 1) {
                     int parentItem;
                     if((parentItem = this.menuState.getItemIndex(this.menuState.depth - 2)) == 6) {
                        String loadError;
                        // A successful load does nothing more here.
                        if((loadError = game.loadSlot(this.pendingSlot, null)) != null) {
                           game.showMessage(-1, 0, loadError, null, true);
                           // A failed load shows the error; the queued reset waits for it to close.
                           game.changeScene(new String[]{"reset"}, true);
                        }
                     } else if(parentItem == 5) {
                        String saveError;
                        if((saveError = game.saveSlot(this.pendingSlot, null)) == null) {
                           game.showMessage(-1, 0, "存档成功", null, true);
                           // pendingSlot is one-based, so slot 2 refreshes slotLabels[1] from
                           // game.counters[2].
                           this.slotLabels[this.pendingSlot - 1] = GameUtils.formatTime(game.counters[this.pendingSlot]);
                           this.menuState.pendingSteps = 1;
                           // handleInput runs a second time in this frame, after pendingSteps is
                           // set.
                           this.menuState.handleInput();
                        } else {
                           game.showMessage(-1, 0, saveError, null, true);
                           this.menuState.pendingSteps = 1;
                           this.menuState.handleInput();
                        }
                     }
                  } else {
                     game.pauseMenu.close();
                  }
               } else {
                  this.menuState.pendingSteps = 1;
               }
            }
            break;
         case 7:
            // Keys 4 and 5 cycle the status-page hero with wraparound.
            if(KeyInput.isPressed(4)) {
               --this.heroCursor;
               if(this.heroCursor < 0) {
                  this.heroCursor = game.cards.size() - 1;
               }

               KeyInput.clear();
            } else if(KeyInput.isPressed(5)) {
               ++this.heroCursor;
               if(this.heroCursor >= game.cards.size()) {
                  this.heroCursor = 0;
               }

               KeyInput.clear();
            }
            break;
         case 8:
            // A scroll starts only when scrollHold is 0. If the key stays reported pressed on
            // following frames, the frame after a scroll sees scrollHold 1, falls to the else
            // branch and resets it to 0. Scrolling then happens one line every other frame.
            if(KeyInput.isPressed(2) && this.scrollHold == 0) {
               // Key 2 gives +1, which moves scrollOffset towards 0, the start of the text. Key 3
               // gives -1.
               this.scrollDirection = 1;
               this.scrollHold = 3;
            } else if(KeyInput.isPressed(3) && this.scrollHold == 0) {
               this.scrollDirection = -1;
               this.scrollHold = 3;
            } else {
               this.scrollDirection = 0;
            }

            if(this.scrollDirection != 0) {
               // This brings scrollHold from 3 to 4, above the threshold drawTextPage scrolls at.
               ++this.scrollHold;
               this.scrollTimer = 2;
            } else {
               this.scrollHold = 0;
            }

            if(action == 2) {
               this.menuState.pendingSteps = 1;
            }
            break;
         case 9:
            if(action == 2) {
               int slotMenu = this.menuState.getItemIndex(this.menuState.depth - 1);
               // Save slots are numbered 1 to 3 for loadSlot, saveSlot and game.counters.
               this.pendingSlot = itemIndex + 1;
               int flag;
               // Slots 2 and 3 (rows 1 and 2) are gated when hints are on and UpgradeManager flag
               // 0 or 1 is not set. The save page starts that flag's upgrade and the load page
               // shows a message. Otherwise no work is done here, and the row's nextList opens the
               // confirm list.
               if(GameConfig.hintsOn && (itemIndex == 1 || itemIndex == 2) && !UpgradeManager.isFlagSet(flag = itemIndex == 1 ? 0 : 1)) {
                  if(slotMenu == 5) {
                     UpgradeManager.start(flag, -1);
                     this.menuState.pendingSteps = 1;
                  } else {
                     game.showMessage(-1, 0, "存档未开启", null, true);
                     this.menuState.pendingSteps = 1;
                  }
               }
            }
            break;
         case 10:
            if(action == 2) {
               // Rows 0, 1 and 2 give levels 0, 33 and 66.
               SoundPlayer.setLevel(itemIndex * 33);
               // Stored so that the top list's row 7 can put the cursor back on this level.
               GameCanvas2.volumeLevel = itemIndex;
               if(itemIndex > 0) {
                  // Any non-zero level restarts the current background music; level 0 stops it.
                  SoundPlayer.play(game.bgmId, game.bgmLoops);
               } else {
                  SoundPlayer.stop();
               }

               this.menuState.pendingSteps = 1;
            }
         }
      }

      ++this.animTick;
   }

   public final void render(Graphics g) {
      if(Screen.fixedSize) {
         Screen.translateToCanvas(g);
      } else if(Screen.fullScreen) {
         // The grid is drawn from offset - 52 so its tiles still cover the top-left corner as the
         // pattern slides by animTick % 52 pixels.
         int offset = this.animTick % 52;
         GameUtils.drawGrid(g, offset - 52, offset - 52);
         g.translate(Screen.marginX, Screen.marginY);
      }

      int listIndex;
      // Only the top list, the confirm list, the save slots and the volume list use large rows.
      if((listIndex = this.menuState.getListIndex(this.menuState.depth)) != 0 && listIndex != 6 && listIndex != 9 && listIndex != 10) {
         this.menuState.largeRows = false;
      } else {
         this.menuState.largeRows = true;
      }

      g.setClip(0, 0, Screen.contentWidth, Screen.contentHeight);
      g.setColor(5136000);
      // Clears the content area in the same colour the divider lines on the list pages use.
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      this.menuState.paintList(this, g);
      if(Screen.fixedSize) {
         Screen.drawLetterbox(g);
      } else if(Screen.fullScreen) {
         // Undoes the margin translation made at the start of render.
         g.translate(-Screen.marginX, -Screen.marginY);
      }

      GameUtils.drawHookIcons(g, Screen.viewHeight);
   }

   public final boolean drawItem(Graphics g, int list) {
      int listIndex;
      // Only the target, confirm, save-slot and volume lists are drawn with a border.
      if((listIndex = this.menuState.getListIndex(list)) != 6 && listIndex != 5 && listIndex != 9 && listIndex != 10) {
         this.menuState.noBorder = true;
      } else {
         this.menuState.noBorder = false;
      }

      if(listIndex == 0) {
         this.menuState.locked = true;
      } else {
         this.menuState.locked = false;
      }

      // Draws the page behind the list at the given depth. It returns true only for the status
      // page and the history text page, including when they are drawn.
      if(listIndex == 0) {
         this.drawPartyPage(g);
      } else if(listIndex == 7) {
         this.drawStatusPage(g);
         return true;
      } else if(listIndex == 1) {
         this.drawEquipPage(g);
      } else if(listIndex == 3) {
         this.drawSpellPage(g);
      } else if(listIndex == 2) {
         this.drawItemPage(g);
      } else if(listIndex == 4) {
         this.drawComparePage(g, list);
      } else if(listIndex == 8) {
         this.drawTextPage(g);
         return true;
      }

      return false;
   }

   private void drawPartyPage(Graphics g) {
      // The left panel is sized to the visible top-menu rows plus 19 pixels.
      int panelHeight = this.visibleRows * this.menuState.rowHeight + 19;
      short panelWidth = this.menuWidth;
      GameUtils.drawPanel(g, 4, 1, panelWidth, panelHeight, 0);
      GameUtils.drawFancyBorder(g, 4, 1, panelWidth, panelHeight, 0, 1);
      GameUtils.drawPanel(g, 45, 2, 127, this.screenHeight - 5, 0);
      GameUtils.drawFancyBorder(g, 45, 2, 127, this.screenHeight - 5, 0, 0);

      for(int index = 0; index < game.cards.size(); ++index) {
         Card hero = (Card)game.cards.elementAt(index);
         // Each hero gets a third of the content height less 4, and the block is pushed down by
         // rowHeight - 67. For example, with contentHeight 208 the rows are 68 pixels high, the
         // margin is 1 and the tops are 5, 73 and 141.
         int rowHeight = (Screen.contentHeight - 4) / 3;
         int rowMargin = rowHeight - 67;
         int top = index * rowHeight + 4 + rowMargin;
         Assets.getSprite("faceback").draw(g, 45, top);
         TiledImage portrait;
         if((portrait = IconBank.getIcon(hero.portrait + 40)) != null) {
            portrait.draw(g, 47, top + 2);
         }

         Assets.getSprite("mainback").draw(g, 103, top + 4);
         TiledImage flags = Assets.getSprite("mainflag");
         flags.drawTile(g, 0, 103, top - 2);
         flags.drawTile(g, 1, 103, top + 12);
         TiledImage numbers = Assets.getSprite("menunumber");
         GameUtils.drawSpriteNumber(hero.getStat(0, 0), 0, numbers, g, 135, top + 1);
         // The second number is stat 1 at index 0 minus stat 1 at index 4, the same value the
         // status page prints.
         GameUtils.drawSpriteNumber(hero.getStat(1, 0) - hero.getStat(1, 4), 0, numbers, g, 135, top + 15);
         TiledImage bars = Assets.getSprite("statebar");
         bars.drawTile(g, 0, 103, top + 36);
         bars.drawTile(g, 1, 103, top + 53);
         GameUtils.drawBar(hero, true, g, 115, top + 38, 50, 3);
         GameUtils.drawBar(hero, false, g, 115, top + 55, 49, 3);
         TiledImage digits = Assets.getSprite("statenum");
         GameUtils.drawStatWithIcon(hero, true, false, g, digits, 129, top + 27);
         GameUtils.drawStatWithIcon(hero, false, false, g, digits, 129, top + 44);
         // Divider lines follow only the first two heroes, matching the three-row layout.
         if(index < 2) {
            g.setColor(3226708);
            g.drawLine(44, top + rowHeight - 4, 172, top + rowHeight - 4);
         }
      }

      Assets.getSprite("gold").draw(g, 8, this.screenHeight - 20);
      TiledImage digits = Assets.getSprite("statenum");
      // Party gold is drawn in the bottom-left corner, below the top menu.
      GameUtils.drawSpriteNumber(game.gold, 2, digits, g, 38, this.screenHeight - 14);
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   private void drawStatusPage(Graphics g) {
      GameUtils.drawPanel(g, 4, 2, this.screenWidth - 8, this.screenHeight - 5, 0);
      g.setColor(8623288);
      int listHeight = this.screenHeight - 76 - 8;
      GameUtils.drawFrameRect(g, 76, 7, 91, 63);
      GameUtils.drawFrameRect(g, 8, 76, this.screenWidth - 17, listHeight);
      Card hero = (Card)game.cards.elementAt(this.heroCursor);
      Assets.getSprite("faceback").draw(g, 11, 8);
      TiledImage portrait;
      if((portrait = IconBank.getIcon(hero.portrait + 40)) != null) {
         portrait.draw(g, 13, 10);
      }

      TiledImage arrows = Assets.getSprite("menuselect");
      // The arrows either side of the portrait move apart and together by 0 to 2 pixels, changing
      // every three frames.
      int bounce = this.animTick / 3 % 3;
      arrows.drawTile(g, 0, 6 - bounce, 35);
      arrows.drawTile(g, 1, 66 + bounce, 35);
      GameUtils.drawText(hero.displayName, 100, 0, 1, g, 84, 15);
      TiledImage flags = Assets.getSprite("mainflag");
      flags.drawTile(g, 0, 84, 39);
      flags.drawTile(g, 1, 84, 53);
      TiledImage numbers = Assets.getSprite("menunumber");
      GameUtils.drawSpriteNumber(hero.getStat(0, 0), 0, numbers, g, 114, 43);
      GameUtils.drawSpriteNumber(hero.getStat(1, 0) - hero.getStat(1, 4), 0, numbers, g, 114, 57);
      GameUtils.drawFancyBorder(g, 4, 2, this.screenWidth - 8, this.screenHeight - 5, 0, 0);
      TiledImage icons = Assets.getSprite("menuflag");
      TiledImage labels = Assets.getSprite("property");
      TiledImage digits = Assets.getSprite("statenum");
      int y = 76;
      // Seven stat rows share the frame below the portrait equally.
      int step = listHeight / 7;

      for(int row = 0; row < 7; ++row) {
         icons.drawTile(g, row, 14, y);
         labels.drawTile(g, row, 38, y);
         if(row > 1) {
            // Rows 2 and 3 show stats 6 and 8 ((row - 1) * 2 + 4), and rows 4 to 6 show stats 10,
            // 11 and 12 (row + 6). Rows 0 and 1 use drawStatWithIcon instead.
            GameUtils.drawSpriteNumber(hero.getStat(row >= 4 ? row + 6 : (row - 1) * 2 + 4, 3), 0, digits, g, 84, y + 4);
         } else {
            GameUtils.drawStatWithIcon(hero, row == 0, false, g, digits, 84, y + 4);
         }

         y += step;
      }

   }

   private void drawComparePage(Graphics g, int list) {
      // drawY tells the ListMenu where the choice rows start. The separator below is placed from
      // the same value.
      this.menuState.drawY = 80;
      GameUtils.drawPanel(g, 4, 2, this.screenWidth - 8, this.screenHeight - 5, 0);
      g.setColor(8623288);
      GameUtils.drawFrameRect(g, 76, 7, 91, 63);
      GameUtils.drawFrameRect(g, 8, 76, this.screenWidth - 17, this.screenHeight - 76 - 8);
      Card hero;
      // The item worn in the slot chosen on the equip page, for the hero on that page.
      Item current = Assets.getItem((hero = (Card)game.cards.elementAt(this.equipHeroCursor)).equipped[this.selectedSlot]);

      // bonuses of the worn item versus the highlighted candidate
      for(int i = 0; i < this.currentStats.length; ++i) {
         this.currentStats[i] = 0;
      }

      if(current != null && current.effects != null) {
         short[] effects = current.effects;
         for(int i = 3; i < effects.length; i += 3) {
            // Effects are read as triples from index 3: the stat id at i and the amount at i + 2.
            // Each is assigned rather than added, so a repeated stat id keeps the last amount.
            this.currentStats[effects[i]] = effects[i + 2];
         }
      }

      // The highlighted choice. For the unequip row, whose effects are null, every target stat
      // stays 0.
      Item candidate = (Item)this.menuState.getItem(list);

      for(int i = 0; i < this.targetStats.length; ++i) {
         this.targetStats[i] = 0;
      }

      if(candidate != null && candidate.effects != null) {
         short[] effects = candidate.effects;
         for(int i = 3; i < effects.length; i += 3) {
            this.targetStats[effects[i]] = effects[i + 2];
         }
      }

      Assets.getSprite("faceback").draw(g, 11, 8);
      TiledImage portrait;
      if((portrait = IconBank.getIcon(hero.portrait + 40)) != null) {
         portrait.draw(g, 13, 10);
      }

      TiledImage arrows = Assets.getSprite("udarrow");
      TiledImage icons = Assets.getSprite("menuflag");
      TiledImage digits = Assets.getSprite("statenum");
      int y = 7;

      for(int row = 0; row < 7; ++row) {
         int x = row % 2 == 0 ? 80 : 122;
         icons.drawTile(g, row, x, y);
         int arrow = 0;
         int stat;
         if(row > 1) {
            // The same row-to-stat mapping as the equip page. Rows 0 and 1 map to stats 2 and 4 by
            // row * 2 + 2.
            stat = row >= 4 ? row + 6 : (row - 1) * 2 + 4;
            GameUtils.drawSpriteNumber(hero.getStat(stat, 3), 0, digits, g, x + 18, y + 5);
         } else {
            stat = row * 2 + 2;
            GameUtils.drawSpriteNumber(hero.getStat(stat, 3), 0, digits, g, x + 18, y + 5);
         }

         // Equal bonuses draw no arrow. A larger worn bonus draws tile 1, and a larger candidate
         // bonus draws tile 0. For example, a worn +5 against a candidate +8 on the same stat
         // gives tile 0.
         if(this.currentStats[stat] == this.targetStats[stat]) {
            arrow = 2;
         }

         if(this.currentStats[stat] > this.targetStats[stat]) {
            arrow = 1;
         }

         if(arrow < 2) {
            // The arrow bobs by one pixel every four frames.
            arrows.drawTile(g, arrow, x + 35, y + 4 + this.animTick / 4 % 2);
         }

         // Two columns at x 80 and 122, with a new line after every odd row.
         if(row % 2 == 1) {
            y += 15;
         }
      }

      g.setClip(0, 0, Screen.viewWidth, Screen.viewHeight);
      g.setColor(5136000);
      // The separator sits just below rowLimit rows of the choice list.
      int lineY = this.menuState.drawY + this.rowLimit * Screen.lineHeight + 2;
      g.drawLine(7, lineY, this.screenWidth - 9, lineY);
      g.drawLine(7, lineY + 1, this.screenWidth - 9, lineY + 1);
      GameUtils.drawFancyBorder(g, 4, 2, this.screenWidth - 8, this.screenHeight - 5, 0, 0);
   }

   private void drawItemPage(Graphics g) {
      this.menuState.drawY = 65;
      GameUtils.drawPanel(g, 4, 2, this.screenWidth - 8, 47, 0);
      GameUtils.drawPanel(g, 4, 54, this.screenWidth - 8, this.screenHeight - 57, 0);
      GameUtils.drawFancyBorder(g, 4, 54, this.screenWidth - 8, this.screenHeight - 57, 0, 0);
      g.setColor(8623288);
      GameUtils.drawFrameRect(g, 8, 60, this.screenWidth - 17, this.screenHeight - 60 - 8);
      TiledImage faces = Assets.getSprite("itemface");

      for(int category = 0; category < this.categoryTable.length; ++category) {
         // Tabs are 40 pixels apart. The selected tab draws frame category and the others draw
         // frame category + 3, so the six itemface frames loaded in onStateChanged cover three
         // tabs.
         int x = 7 + category * 40;
         if(category == this.categoryCursor) {
            faces.drawTile(g, category, x + 4, 12);
         } else {
            faces.drawTile(g, category + 3, x + 4, 12);
         }

         Assets.getSprite("goodborder").draw(g, x, 10);
         g.setClip(0, 0, this.screenWidth, this.screenHeight);
      }

      GameUtils.drawFancyBorder(g, 4, 2, this.screenWidth - 8, 47, 0, 0);
      g.setColor(5136000);
      // The item list uses smallRowLimit rows, so its separator is placed from that count.
      int lineY = this.menuState.drawY + this.smallRowLimit * Screen.lineHeight + 2;
      g.drawLine(5, lineY, this.screenWidth - 9, lineY);
      g.drawLine(5, lineY + 1, this.screenWidth - 9, lineY + 1);
   }

   private void drawSpellPage(Graphics g) {
      this.menuState.drawY = 81;
      GameUtils.drawPanel(g, 4, 2, this.screenWidth - 8, this.screenHeight - 5, 0);
      g.setColor(8623288);
      GameUtils.drawFrameRect(g, 76, 7, 91, 63);
      GameUtils.drawFrameRect(g, 8, 76, this.screenWidth - 17, this.screenHeight - 76 - 8);
      Card caster = (Card)game.cards.elementAt(this.spellHeroCursor);
      Assets.getSprite("faceback").draw(g, 11, 8);
      TiledImage portrait;
      if((portrait = IconBank.getIcon(caster.portrait + 40)) != null) {
         portrait.draw(g, 13, 10);
      }

      TiledImage arrows = Assets.getSprite("menuselect");
      int bounce = this.animTick / 3 % 3;
      arrows.drawTile(g, 0, 6 - bounce, 35);
      arrows.drawTile(g, 1, 66 + bounce, 35);
      GameUtils.drawText(caster.displayName, 100, 0, 1, g, 84, 13);
      TiledImage bars = Assets.getSprite("statebar");
      bars.drawTile(g, 0, 90, 44);
      bars.drawTile(g, 1, 90, 61);
      GameUtils.drawBar(caster, true, g, 102, 46, 50, 2);
      GameUtils.drawBar(caster, false, g, 102, 63, 50, 2);
      TiledImage digits = Assets.getSprite("statenum");
      GameUtils.drawStatWithIcon(caster, true, false, g, digits, 114, 35);
      GameUtils.drawStatWithIcon(caster, false, false, g, digits, 114, 52);
      g.setColor(5136000);
      // Unlike the other pages, this separator also includes the ListMenu's detailOffset.
      int lineY = this.menuState.drawY + this.rowLimit * Screen.lineHeight + this.menuState.detailOffset - 2;
      g.drawLine(5, lineY, this.screenWidth - 9, lineY);
      g.drawLine(5, lineY + 1, this.screenWidth - 9, lineY + 1);
      GameUtils.drawFancyBorder(g, 4, 2, this.screenWidth - 8, this.screenHeight - 5, 0, 0);
   }

   private void drawEquipPage(Graphics g) {
      this.menuState.drawY = 80;
      GameUtils.drawPanel(g, 4, 2, this.screenWidth - 8, this.screenHeight - 5, 0);
      g.setColor(8623288);
      GameUtils.drawFrameRect(g, 76, 7, 91, 63);
      GameUtils.drawFrameRect(g, 8, 76, this.screenWidth - 17, this.screenHeight - 76 - 8);
      Card hero = (Card)game.cards.elementAt(this.equipHeroCursor);
      Assets.getSprite("faceback").draw(g, 11, 8);
      TiledImage portrait;
      if((portrait = IconBank.getIcon(hero.portrait + 40)) != null) {
         portrait.draw(g, 13, 10);
      }

      TiledImage arrows = Assets.getSprite("menuselect");
      int bounce = this.animTick / 3 % 3;
      arrows.drawTile(g, 0, 6 - bounce, 35);
      arrows.drawTile(g, 1, 66 + bounce, 35);
      TiledImage icons = Assets.getSprite("menuflag");
      TiledImage digits = Assets.getSprite("statenum");
      int y = 7;

      for(int row = 0; row < 7; ++row) {
         int x = row % 2 == 0 ? 80 : 122;
         icons.drawTile(g, row, x, y);
         if(row > 1) {
            GameUtils.drawSpriteNumber(hero.getStat(row >= 4 ? row + 6 : (row - 1) * 2 + 4, 3), 0, digits, g, x + 18, y + 5);
         } else {
            GameUtils.drawSpriteNumber(hero.getStat(row * 2 + 2, 3), 0, digits, g, x + 18, y + 5);
         }

         if(row % 2 == 1) {
            y += 15;
         }
      }

      g.setColor(5136000);
      // The separator falls below the three slot rows.
      int lineY = this.menuState.drawY + this.slotRows * Screen.lineHeight + 2;
      g.drawLine(7, lineY, this.screenWidth - 9, lineY);
      g.drawLine(7, lineY + 1, this.screenWidth - 9, lineY + 1);
      GameUtils.drawFancyBorder(g, 4, 2, this.screenWidth - 8, this.screenHeight - 5, 0, 0);
   }

   private void drawTextPage(Graphics g) {
      int visibleLines = Screen.contentHeight / Screen.lineHeight;
      int textX = this.menuState.padding + 6;
      int textY = this.menuState.padding + 2;
      int textWidth = this.screenWidth - 7 - this.menuState.padding * 2;
      int textHeight = this.screenHeight - textY - this.menuState.padding;
      int barX = textX + textWidth + 2;
      // pageLines is how many lines fit in the text box. drawText's return value, totalLines,
      // sizes the scroll range and the thumb.
      int pageLines = textHeight / Screen.lineHeight;
      this.scrollTimer = 1;
      int totalLines;
      if(this.scrollTimer == 1) {
         g.setClip(0, 0, this.screenWidth, this.screenHeight);
         GameUtils.drawPanel(g, 4, 2, this.screenWidth - 8, this.screenHeight - 5, 0);
         totalLines = GameUtils.drawText(this.historyText, textWidth - 4, -this.scrollOffset, visibleLines, g, textX, textY + 1);
      } else {
         totalLines = GameUtils.drawText(this.historyText, textWidth - 4, 99, visibleLines, g, textX, textY + 1);
      }

      if(this.scrollHold > 3) {
         this.scrollOffset += this.scrollDirection;
         // This clamps the offset to [pageLines - totalLines, 0]. For example, 30 lines with 10
         // visible allow offsets from -20 to 0.
         if(this.scrollOffset < pageLines - totalLines) {
            this.scrollOffset = pageLines - totalLines;
         }

         if(this.scrollOffset > 0) {
            this.scrollOffset = 0;
         }

         this.scrollHold = 1;
      }

      if(this.scrollTimer == 1) {
         g.setClip(0, 0, this.screenWidth, this.screenHeight);
         g.setColor(5136000);
         g.fillRect(barX - 5, textY, 3, textHeight);
         g.setColor(9279140);
         // Thumb position and size are proportional to lines. With textHeight 150, 30 lines, 10
         // visible and offset -20, thumbY is 100 and the height is 50, ending at the bottom.
         int thumbY = -this.scrollOffset * textHeight / totalLines;
         int thumbHeight = pageLines * textHeight / totalLines;
         // Integer division can leave the thumb a pixel short of the bottom, so within 2 pixels it
         // is stretched to meet it.
         if(Math.abs(thumbY + thumbHeight - textHeight) < 2) {
            thumbHeight = textHeight - thumbY;
         }

         // When the text is shorter than the box the proportional height would exceed the track,
         // so it is capped.
         if(thumbHeight > textHeight) {
            thumbHeight = textHeight;
         }

         g.fillRect(barX - 5, textY + thumbY, 3, thumbHeight);
      }

      GameUtils.drawFancyBorder(g, 4, 2, this.screenWidth - 8, this.screenHeight - 5, 0, 0);
      if(this.scrollTimer > 0) {
         --this.scrollTimer;
      }
   }

   public final boolean paintCell(Graphics g, int list, Object cell, int row, int x, int y) {
      int listIndex = this.menuState.getListIndex(list);
      int itemIndex = this.menuState.getItemIndex(list);
      // Each top-menu entry has two mainfont frames: row * 2 plain and row * 2 + 1 for the
      // selected row.
      if(listIndex == 0) {
         if(row == itemIndex) {
            Assets.getSprite("mainfont").drawTile(g, row * 2 + 1, x - 3, y + 1);
         } else {
            Assets.getSprite("mainfont").drawTile(g, row * 2, x - 3, y + 1);
         }

         g.setClip(0, 0, this.screenWidth, this.screenHeight);
         return true;
      } else if(listIndex == 1) {
         Item slotItem = (Item)cell;
         TiledImage icons = Assets.getSprite("itemicon");
         GameUtils.drawText(this.equipSlotNames[row], 100, 0, 1, g, x, y);
         g.setColor(16777215);
         // The slot name takes two font widths plus 6 pixels. The item icon is right-aligned just
         // before the item name.
         int offset = icons.getWidth() + Screen.fontWidth * 2 + 6;
         if(slotItem != this.emptyItem) {
            // effects[0] picks the icon frame in the itemicon sprite, and spell rows use it the
            // same way.
            Assets.getSprite("itemicon").drawTile(g, slotItem.effects[0], x + offset - icons.getWidth(), y + 1);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
         }

         GameUtils.drawText(slotItem.name, 100, 0, 1, g, x + offset, y);
         return true;
      } else {
         Item item;
         // The unequip row is drawn with its own sprite and its name only.
         if(listIndex == 4 && (item = (Item)cell).name.equals(this.unequipLabel)) {
            Assets.getSprite("unlade").draw(g, x, y + 1);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            GameUtils.drawText(item.name, 999, 0, 99, g, x + Screen.fontWidth, y);
            return true;
         } else if(listIndex == 3) {
            Item spell;
            // Only greyed spells are drawn here, in a dimmer colour chosen by Screen.outlinedText,
            // and the method returns true for them. Usable spells return false.
            if((spell = (Item)cell) != null && spell.nextList == -1) {
               short[] effects = spell.effects;
               int offset = 0;
               if(effects != null) {
                  Assets.getSprite("itemicon").drawTile(g, effects[0], x - 1, y + 1);
                  offset = Assets.getSprite("itemicon").getWidth() + 2;
               }

               if(Screen.outlinedText) {
                  g.setColor(8623288);
               } else {
                  g.setColor(1976379);
               }

               GraphicsUtil.drawText(g, spell.name, x + offset, y, Screen.outlinedText);
               return true;
            } else {
               return false;
            }
         } else {
            return false;
         }
      }
   }

   public final void paintCellExtra(Graphics g, int list, Object cell, int row, int x, int y) {
      int listIndex;
      // Lists 2, 3 and 4 get a right-aligned number. Lists 5 and 9 get bars or a slot label.
      if((listIndex = this.menuState.getListIndex(list)) != 2 && listIndex != 3 && listIndex != 4) {
         if(listIndex == 5) {
            Card hero = (Card)cell;
            TiledImage bars = Assets.getSprite("statebar");
            // The two bars start three font widths into the hero row.
            x += Screen.fontWidth * 3 - 2;
            bars.drawTile(g, 0, x, y + 1);
            bars.drawTile(g, 1, x, y + 9);
            GameUtils.drawBar(hero, true, g, x + 12, y + 3, 50, 2);
            GameUtils.drawBar(hero, false, g, x + 12, y + 11, 50, 2);
            g.setColor(16777215);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
         }

         // A slot label is drawn only when that save slot's play time is positive.
         if(listIndex == 9 && (int)game.counters[row + 1] > 0) {
            GameUtils.drawText(this.slotLabels[row], 104, 0, 9, g, x + 65, y);
         }

      } else {
         Item item = (Item)cell;
         // This is drawn for item lists as the remaining stock: count minus wornCount.
         int remaining = item.count - item.wornCount;
         // The number is aligned to the list width, less the scrollbar and 6 pixels.
         int numberX = this.menuState.itemWidth - this.menuState.scrollWidth - 6;
         if(listIndex != 2 && listIndex != 4) {
            // Spell rows show effects[2], the cost checked in refreshSpellList.
            GameUtils.drawNumber(item.effects[2], false, 2, g, x + numberX, y);
         } else if(!item.name.equals(this.unequipLabel)) {
            GameUtils.drawNumber(remaining, false, 2, g, x + numberX, y);
         }
      }
   }

   /**
    * A list at the given depth counts as selectable when it is the current depth. An item or spell
    * list also stays selectable while its target list (5) is open, and the top list stays
    * selectable while the confirm, save-slot or volume list is open.
    */
   public final boolean isSelectable(int list) {
      int current = this.menuState.getListIndex(this.menuState.depth);
      int listIndex;
      if(((listIndex = this.menuState.getListIndex(list)) == 2 || listIndex == 3) && current == 5) {
         return true;
      } else {
         return listIndex == 0 && (current == 6 || current == 9 || current == 10) ? true : list == this.menuState.depth;
      }
   }
}
