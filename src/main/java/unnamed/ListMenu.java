/*
 * Keeps a stack of nested list menus. The lists come from itemLists, and layout gives each list's
 * geometry by list id: [0] width, [1] visible rows, [2] detail text lines, [3] a remember-cursor
 * flag, [4] a centered-label flag, and [5] and [6] the position, where -1 means centered. frames
 * holds the list id, cursor and window for each depth, while the live cursor and window of the
 * deepest level live in fields. handleInput first applies the enter or back moves queued by the
 * previous call, then reads keys and returns 0 to 3. paintList draws each open level, and the
 * BaseScreen can take over parts of the drawing through its hooks.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ListMenu {
	public int itemWidth;
	public int itemHeight;
	public int drawX;
	public int drawY;
	public int cols = 3;
	public int rows = 3;
	public int extraLines;
	public int scrollWidth;
	public int padding = 5;

	/**
	 * Set by paintList from the number of detail lines that drawText reports; the key 9 paging in
	 * handleInput reads it.
	 */
	private int textLines = 0;
	public int textScroll = 0;

	private Vector[] itemLists;
	private short[][] layout;
	/**
	 * The last cursor for each list, restored on entry only when that list's layout[3] is nonzero.
	 */
	private int[] savedIndex;

	// four entries per level: list id, cursor, window start, window end
	private int[] frames = new int[20];
	/**
	 * Twenty entries, though frames has room for only five levels.
	 */
	private boolean[] marked = new boolean[20];

	public int depth;
	private int currentList;
	private int cursor;

	/**
	 * Each pending step becomes one pop in the next handleInput, so a caller can unwind several
	 * levels at once.
	 */
	public int pendingSteps;
	/**
	 * +1 enters targetList and -1 pops a level; navigate() applies it at the start of the next
	 * handleInput and then clears it.
	 */
	private int pendingMove;
	/**
	 * A negative id makes an enter do nothing, apart from clearing the pending move.
	 */
	private int targetList;

	private int windowStart;
	private int windowEnd;

	/**
	 * Key-repeat state for keys 2 and 4. A move happens only when the state becomes 1; leftCount
	 * sets the delay before the state cycles again.
	 */
	private int leftState;
	private int leftCount;
	private int rightState;
	private int rightCount;

	public boolean turbo;

	public boolean noBorder;

	public boolean largeRows = false;
	public int rowHeight = Screen.lineHeight;
	public boolean showDetail = false;
	public int detailOffset = 0;
	public boolean locked = false;

	public ListMenu(Vector[] itemLists, short[][] layout) {
		this.itemLists = itemLists;
		this.layout = layout;
		savedIndex = new int[itemLists.length];
		reset();
	}

	/**
	 * Lists whose layout[3] is zero always open on their first item.
	 */
	private int savedIndexOf(int list) {
		if (this.layout[list][3] == 0) {
			return 0;
		}
		return this.savedIndex[list];
	}

	/**
	 * frames[1] may lag behind the restored cursor here; handleInput copies the live cursor into
	 * the frame on its next call.
	 */
	public final void reset() {
		this.currentList = 0;
		this.depth = 0;
		this.frames[1] = 0;
		this.frames[0] = 0;
		this.pendingMove = 0;
		this.pendingSteps = 0;
		this.cursor = savedIndexOf(this.currentList);
		clampWindow();
	}

	public final int getListIndex(int level) {
		return this.frames[level * 4];
	}

	public final Vector getList(int level) {
		return this.itemLists[this.frames[level * 4]];
	}

	public final int getItemIndex(int level) {
		return this.frames[level * 4 + 1];
	}

	/**
	 * Uses the cursor stored for that level, which for the deepest level is refreshed only in
	 * handleInput. An ItemRef is resolved through Assets, and an empty list gives null.
	 */
	public final Object getItem(int level) {
		Vector items;
		if ((items = this.itemLists[this.frames[level * 4]]).size() > 0) {
			Object entry;
			if ((entry = items.elementAt(this.frames[level * 4 + 1])) instanceof ItemRef) {
				return Assets.getItem(((ItemRef) entry).id);
			}
			return entry;
		}
		return null;
	}

	/**
	 * Updates every open level that shows this list, the saved cursor, and the live cursor and
	 * window when the list is the current one.
	 */
	public final void setItemIndex(int listId, int itemIndex) {
		for (int level = 0; level <= this.depth; level++) {
			if (listId == this.frames[level * 4]) {
				this.frames[level * 4 + 1] = itemIndex;
			}
		}
		this.savedIndex[listId] = itemIndex;
		if (listId == this.currentList) {
			this.cursor = itemIndex;
			clampWindow();
		}
	}

	/**
	 * The window of the deepest level lives in fields and is saved into frames only when a deeper
	 * level is pushed.
	 */
	public final int getWindowStart(int level) {
		if (level == this.depth) {
			return this.windowStart;
		}
		return this.frames[level * 4 + 2];
	}

	/**
	 * A marked level is highlighted on every row in paintList; navigate() clears the mark when
	 * that level is popped.
	 */
	public final void setMarked(int level, boolean selected) {
		this.marked[level] = selected;
	}

	public final boolean isMarked(int level) {
		return this.marked[level];
	}

	/**
	 * A push saves the current window into this depth's frame slots, then opens the target list at
	 * its restored cursor with the window at the top. A pop restores all four saved values of the
	 * parent. Both paths reset the detail text scroll.
	 */
	private void navigate() {
		if (this.pendingMove > 0 && this.targetList >= 0) {
			this.frames[this.depth * 4 + 2] = this.windowStart;
			this.frames[this.depth * 4 + 3] = this.windowEnd;
			this.depth++;
			this.currentList = this.targetList;
			this.cursor = savedIndexOf(this.currentList);
			this.frames[this.depth * 4] = this.currentList;
			this.frames[this.depth * 4 + 1] = this.cursor;
			this.windowStart = 0;
			clampWindow();
		}
		if (this.pendingMove < 0) {
			setMarked(this.depth, false);
			this.depth--;
			this.currentList = this.frames[this.depth * 4];
			this.cursor = this.frames[this.depth * 4 + 1];
			this.windowStart = this.frames[this.depth * 4 + 2];
			this.windowEnd = this.frames[this.depth * 4 + 3];
		}
		this.pendingMove = 0;
		this.textScroll = 0;
	}

	private void moveCursor(int delta) {
		// Wraps around both ends: with size 5, cursor 0 and delta -1, (0 - 1 + 5) % 5 gives 4.
		// handleInput calls this only for non-empty lists, so the modulus is never zero.
		this.cursor = (this.cursor + delta + this.itemLists[this.currentList].size()) % this.itemLists[this.currentList].size();
		clampWindow();
		this.textScroll = 0;
	}

	/**
	 * Keeps the window [windowStart, windowEnd) at layout[1] rows and containing the cursor.
	 * Example: with 4 rows and 10 items, a cursor of 7 in window 0..4 moves the window to 4..8.
	 */
	private void clampWindow() {
		int size = this.itemLists[this.currentList].size();
		if (this.cursor < 0) {
			this.cursor = size - 1;
		}
		if (this.cursor >= size) {
			this.cursor = 0 ;
		}
		if (this.windowStart <= 0) {
			this.windowStart = 0;
			this.windowEnd = this.layout[this.currentList][1];
		}
		// Slides the window back when the list has shrunk. With 4 rows, window 5..9 and 6 items,
		// it steps down to 2..6.
		while (this.windowStart > 0 && size < this.windowEnd) {
			this.windowStart--;
			this.windowEnd = this.windowStart + this.layout[this.currentList][1];
		}
		if (this.cursor < this.windowStart) {
			this.windowStart = this.cursor;
			this.windowEnd = this.windowStart + this.layout[this.currentList][1];
		}
		if (this.cursor >= this.windowEnd) {
			this.windowEnd = this.cursor + 1;
			this.windowStart = this.windowEnd - this.layout[this.currentList][1];
		}
	}

	public final int handleInput() {
		// Each pending step first runs navigate() with the current move, then queues a pop. With
		// pendingSteps 2 and no move, navigate runs three times and pops twice.
		while (this.pendingMove != 0 || this.pendingSteps > 0) {
			navigate();
			if (this.pendingSteps > 0) {
				this.pendingMove = -1;
				this.pendingSteps--;
			}
		}
		clampWindow();
		// Copies the live cursor into the frame so that getItemIndex and getItem see it.
		this.frames[this.depth * 4 + 1] = this.cursor;
		// Moving and entering need a non-empty list; keys 7 and 9 are still handled when the list
		// is empty.
		if (this.itemLists[this.currentList].size() > 0) {
			if (KeyInput.isPressed(2) || (this.turbo && KeyInput.isPressed(4))) {
				// Holding the key moves once, goes to state 2, counts until leftCount exceeds 3,
				// then cycles 0 and 1. The first repeat comes on the seventh held frame and later
				// ones every third frame, because leftCount is not reset while the key stays down.
				if (this.leftState < 2 || ++this.leftCount > 3) {
					this.leftState = ++this.leftState % 3;
				}
				if (this.leftState == 1) {
					moveCursor(-1);
					return 1;
				}
			} else {
				this.leftState = 0;
				this.leftCount = 0;
			}
			if (KeyInput.isPressed(3) || (this.turbo && KeyInput.isPressed(5))) {
				if (this.rightState < 2 || ++this.rightCount > 3) {
					this.rightState = ++this.rightState % 3;
				}
				if (this.rightState == 1) {
					moveCursor(1);
					return 1;
				}
			} else {
				this.rightState = 0;
				this.rightCount = 0;
			}
			if (KeyInput.isPressed(6)) {
				KeyInput.clear();
				this.pendingMove = 1;
				Object entry ;
				// The next list comes from the entry's own type; any entry that is neither Card
				// nor Item is treated as an ItemRef and resolved through Assets.
				if ((entry = this.itemLists[this.currentList].elementAt(this.cursor)) instanceof Card) {
					this.targetList = ((Card) entry).nextList;
				} else if (entry instanceof Item) {
					this.targetList = ((Item) entry).nextList;
				} else {
					this.targetList = Assets.getItem(((ItemRef) entry).id).nextList;
				}
				// Saved so that reopening this list can restore the cursor, if its layout[3]
				// allows it.
				this.savedIndex[this.currentList] = this.cursor;
				return 2;
			}
		}
		if (KeyInput.isPressed(7)) {
			KeyInput.clear();
			if (this.depth > 0) {
				this.pendingMove = -1;
			}
			// Returns 3 even at depth 0, where no pop is queued, so the caller can react, for
			// example by closing the menu.
			this.savedIndex[this.currentList] = this.cursor;
			return 3;
		}
		if (KeyInput.isPressed(9)) {
			KeyInput.clear();
			// Pages through the detail text by layout[2] lines and wraps to the top. With 3 lines
			// per page and 7 lines of text, the scroll goes 0, 3, 6, then back to 0.
			if (this.textScroll + this.layout[this.currentList][2] < this.textLines) {
				this.textScroll += this.layout[this.currentList][2];
			} else {
				this.textScroll = 0;
			}
			return 1;
		}
		return 0;
	}

	/**
	 * Draws levels 0 to depth that screen.isSelectable accepts. The geometry fields are
	 * overwritten for each level, so afterwards they describe the last level drawn. When drawItem
	 * returns true, the screen has drawn that level itself.
	 */
	public final void paintList(BaseScreen screen, Graphics g) {
		int dx = Screen.contentWidth;
		int dy = Screen.contentHeight;
		if (this.largeRows) {
			this.rowHeight = 18;
		} else {
			this.rowHeight = Screen.lineHeight;
		}
		try {
			for (int level = 0; level <= this.depth; level++) {
				if (screen.isSelectable(level)) {
					int listId = this.frames[level * 4];
					int selected = level == this.depth ? this.cursor : this.frames[level * 4 + 1];
					int start = level == this.depth ? this.windowStart : this.frames[level * 4 + 2];
					int end = level == this.depth ? this.windowEnd : this.frames[level * 4 + 3];
					Vector items = this.itemLists[listId];
					this.itemWidth = this.layout[listId][0];
					// Example: 4 rows of 12 px with 2 detail lines and padding 5 gives 48 + 24 +
					// 10 = 82 px.
					this.itemHeight = this.layout[listId][1] * this.rowHeight;
					this.extraLines = this.layout[listId][2];
					if (this.extraLines != 0) {
						this.itemHeight += this.extraLines * this.rowHeight + this.padding * 2;
					}
					this.drawX = this.layout[listId][5];
					this.drawY = this.layout[listId][6];
					// -1 centers the panel in the content area: a width of 100 in a content width
					// of 176 gives x 38.
					if (this.drawX == -1) {
						this.drawX = (dx - this.itemWidth) / 2;
					}
					if (this.drawY == -1) {
						this.drawY = (dy - this.itemHeight) / 2;
					}
					Object selectedItem = null;
					if (!screen.drawItem(g, level)) {
						if (!this.noBorder) {
							GameUtils.drawPanel(g, this.drawX, this.drawY, this.itemWidth, this.itemHeight, this.padding);
						}
						// Drawn before the rows because it sets scrollWidth, which narrows the
						// highlight bar and shifts centered labels.
						paintScrollBar(g, listId, start, items);
						int index = start;
						int row = 0;
						while (index < items.size() && index < end) {
							int rowY = row * this.rowHeight + 1;
							int textX = this.drawX + 3;
							int textY = this.drawY + rowY;
							Object item;
							if ((item = items.elementAt(index)) instanceof ItemRef) {
								item = Assets.getItem(((ItemRef) item).id);
							}
							// When locked, no row is highlighted. On a marked level every row is
							// highlighted, so selectedItem ends as the last visible row.
							if ((selected == index || isMarked(level)) && !this.locked) {
								GameUtils.drawMenuBar(g, this.drawX, this.drawY + rowY - 1, this.layout[listId][0] - this.scrollWidth - 2);
								selectedItem = item;
							}
							g.setColor(0xFFFFFF);
							// If paintCell returns false, the default cell is drawn: an Item's
							// name and first effect icon, or a Card's display name for any other
							// type.
							if (!screen.paintCell(g, level, item, index, textX, textY)) {
								String s = item instanceof Item ? ((Item) item).name : ((Card) item).displayName;
								short[] iconIds = item instanceof Item ? ((Item) item).effects : null;
								int iconOffset = 0;
								if (iconIds != null) {
									Assets.getSprite("itemicon").drawTile(g, iconIds[0], textX - 1, textY + 1);
									g.setClip(0, 0, dx, dy);
									iconOffset = Assets.getSprite("itemicon").getWidth() + 2;
								}
								if (this.layout[listId][4] == 0) {
									GameUtils.drawText(s, 999, 0, 99, g, textX + iconOffset, textY);
								} else {
									// Example: itemWidth 100, scrollWidth 5 and text width 40 put
									// the label 27 px from the panel's left edge.
									int labelX = (this.itemWidth - this.scrollWidth - GameUtils.textWidth(s)) / 2;
									GameUtils.drawText(s, 999, 0, 99, g, this.drawX + labelX + 1, textY);
								}
							}
							screen.paintCellExtra(g, level, item, index, textX, textY);
							index++;
							row++;
						}
						// The detail area sits below the visible rows and is drawn only when
						// layout[2] is positive and a row was highlighted.
						if (selectedItem != null && this.extraLines > 0) {
							int detailY = this.drawY + this.layout[listId][1] * this.rowHeight + 2;
							if (!this.noBorder) {
								g.setColor(0xFFFFFF);
								if (this.showDetail) {
									g.setColor(0x8394B8);
									g.drawLine(this.drawX - 2 - 1, detailY + 1, this.drawX + this.itemWidth + 2, detailY + 4 + this.detailOffset);
								} else {
									g.setColor(0x8394B8);
									g.drawLine(this.drawX - 2 - 1, detailY + 1, this.drawX + this.itemWidth + 2, detailY + 4);
								}
							}
							String detail;
							if ((detail = selectedItem instanceof Item ? ((Item) selectedItem).description : null) != null) {
								g.setColor(0xFFFFFF);
								if (this.showDetail) {
									// The returned line count becomes textLines for paging; with
									// showDetail on, detailOffset moves both the separator end and
									// the text down.
									this.textLines = GameUtils.drawText(detail, this.itemWidth - 4, this.textScroll, this.extraLines, g, this.drawX + 3, detailY + 4 - 1 + this.detailOffset);
								} else {
									this.textLines = GameUtils.drawText(detail, this.itemWidth - 4, this.textScroll, this.extraLines, g, this.drawX + 3, detailY + 4 - 1);
								}
							}
						}
						if (!this.noBorder) {
							GameUtils.drawFancyBorder(g, this.drawX, this.drawY, this.itemWidth, this.itemHeight, this.padding, 0);
						}
					}
				}
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Draws a three-column track and a thumb only when the list has more items than visible rows.
	 * Example: 4 rows of 12 px give a 48 px bar; with 10 items at position 6 the thumb starts at
	 * 28 and is 19 tall, and since it ends 1 px short of the bottom it is stretched to 20.
	 */
	private void paintScrollBar(Graphics g, int listIndex, int position, Vector items) {
		this.scrollWidth = items.size() > this.layout[listIndex][1] ? 5 : 0;
		if (this.scrollWidth > 0) {
			int barX = this.drawX + this.itemWidth;
			if (this.noBorder) {
				// Without a border the bar moves 3 px left, inside the panel.
				barX -= 3;
			}
			int barHeight = this.layout[listIndex][1] * this.rowHeight;
			g.setColor(0x313C54);
			g.fillRect(barX, this.drawY, 1, barHeight);
			g.setColor(0x4E5E80);
			g.fillRect(barX + 1, this.drawY, 1, barHeight);
			g.setColor(0x9AACD2);
			g.fillRect(barX + 2, this.drawY, 1, barHeight);
			int thumbY = position * barHeight / items.size();
			int thumbH = this.layout[listIndex][1] * barHeight / items.size();
			if (Math.abs(thumbY + thumbH - barHeight) < 2) {
				thumbH = barHeight - thumbY;
			}
			g.setColor(0xCCD6EB);
			g.fillRect(barX, this.drawY + thumbY, 1, thumbH);
			g.setColor(0x8D96A4);
			g.fillRect(barX + 1, this.drawY + thumbY, 2, thumbH);
		}
	}
}
