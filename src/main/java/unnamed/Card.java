package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A party member or a monster.
 */
public final class Card {
    public String displayName;
    public String spriteName;
    public int portrait;
    public int classIndex;
    public int[][] statRows;
    public short[] equipped = new short[3];
    public short[] actions;
    public int actionIndex;
    public short[] drops;
    public boolean ally, dead, fled, active, guarding;
    public byte nextList = -1;
    public int slot, lane, laneIndex, pose, actionType, moveTick, animStep, animTimer;
    public short baseX, baseY, offsetX, offsetY;
    public int drawX, drawY;

    public final int getStat(int row, int col) {
        return this.statRows[row][col];
    }

    public final int getEffectiveStat(int row) {
        return this.statRows[row][3];
    }

    public final void setStat(int row, int col, int value, boolean set) {
    }

    public final void equipItem(Item item, boolean on) {
    }

    public final void applyItem(Item item) {
    }

    public final void applyItemTo(Card caster, Item item) {
    }

    public final void attack(Card attacker, int result) {
    }

    public final void setPosition(short x, short y) {
    }

    public final void setAnimation(int pose) {
    }

    public final void setActive(boolean active) {
    }

    public final boolean isReady() {
        return true;
    }

    public final void draw(Graphics g) {
    }
}
