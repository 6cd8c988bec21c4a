package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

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
    /**
     * One slot per equipment kind: index 0 for kind 10, 1 for 11, 2 for 12.
     */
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
        // The columns are 0 base, 1 bonus, 2 percent and 3 the effective value that setStat keeps.
        return this.statRows[row][col];
    }

    public final int getEffectiveStat(int row) {
        return this.statRows[row][3];
    }

    // the stat rows every card has; row 18 is the gold a monster gives
    public static final int STAT_COUNT = 19;

    /**
     * Sets (set) or adds to one column of a stat row, then recomputes the row's effective value
     * as (base + bonus) * percent / 100, the rule BattleScreen.levelUp uses, and keeps HP and MP
     * (rows 3 and 5) within 0 and their maxima (rows 2 and 4). It never changes dead: the battle
     * marks a card dead once its effects have played.
     */
    public final void setStat(int row, int col, int value, boolean set) {
        int[] stat = this.statRows[row];
        if (set) {
            stat[col] = value;
        } else {
            stat[col] += value;
        }
        // Integer arithmetic, truncated: base 40, bonus 10 and percent 120 give 50 * 120 / 100 =
        // 60.
        stat[3] = (stat[0] + stat[1]) * stat[2] / 100;
        // Changing a maximum also re-clamps the current value: if armour comes off and max HP
        // drops from 100 to 80, HP 95 falls to 80.
        if (row == 2 || row == 3) {
            this.clampStat(3, this.statRows[2][3]);
        } else if (row == 4 || row == 5) {
            this.clampStat(5, this.statRows[4][3]);
        }
    }

    private void clampStat(int row, int max) {
        int[] stat = this.statRows[row];
        // For HP and MP the effective column is made equal to column 0, so bonus and percent never
        // apply to the current value.
        stat[0] = stat[0] < 0 ? 0 : stat[0] > max ? max : stat[0];
        stat[3] = stat[0];
    }

    /**
     * Puts the item on (into the slot of its kind: 10 weapon, 11 armour, 12 accessory) or takes
     * it off. The item's (stat, column, amount) triples are added on and taken away off; the
     * item's wornCount counts the copies worn, so count - wornCount are the free ones.
     */
    public final void equipItem(Item item, boolean on) {
        // Only kinds 10 to 12 may come here; any other kind falls outside the three slots.
        int slot = item.kind - 10;
        if (on) {
            // The item worn in the slot comes off first, so its bonuses and its wornCount are
            // undone before the new one goes on.
            if (this.equipped[slot] > 0) {
                this.equipItem(Assets.getItem(this.equipped[slot]), false);
            }
            this.equipped[slot] = (short) item.id;
            item.wornCount++;
            this.addEffects(item, 1, 0);
        } else if (this.equipped[slot] == item.id) {
            this.equipped[slot] = 0;
            item.wornCount--;
            this.addEffects(item, -1, 0);
        }
    }

    /**
     * Uses an item on this card: each (stat, column, amount) triple from effects[3] on is added.
     * A dead card whose HP comes back above 0 (revive items) lives again.
     */
    public final void applyItem(Item item) {
        this.addEffects(item, 1, 0);
        if (this.dead && this.statRows[3][0] > 0) {
            this.dead = false;
        }
    }

    /**
     * Casts a spell on this card: as applyItem, but amounts on HP and MP grow by a quarter of the
     * caster's effective attack (row 6) in their own direction, so a stronger caster heals and
     * hurts more. The MP cost (effects[2]) is paid by the caller.
     */
    public final void applyItemTo(Card caster, Item item) {
        this.addEffects(item, 1, caster.statRows[6][3] / 4);
        if (this.dead && this.statRows[3][0] > 0) {
            this.dead = false;
        }
    }

    private void addEffects(Item item, int sign, int power) {
        short[] effects = item.effects;
        // Triples start at index 3, since effects[2] is a spell's MP cost; a trailing part of a
        // triple is ignored.
        for (int i = 3; effects != null && i + 2 < effects.length; i += 3) {
            int amount = effects[i + 2];
            // The caster's power adds only to column 0 of HP or MP, and only for spells. With
            // power 10, a heal of 30 becomes 40 and damage of -30 becomes -40.
            if (power > 0 && effects[i + 1] == 0 && (effects[i] == 3 || effects[i] == 5)) {
                amount += GameUtils.sign(amount) * power;
            }
            // With sign -1 the same amounts come off again, so putting equipment off undoes
            // putting it on exactly.
            this.setStat(effects[i], effects[i + 1], sign * amount, false);
        }
    }

    /**
     * A card with empty stat rows: every percent at 100.
     */
    public static Card create() {
        Card card = new Card();
        card.statRows = new int[STAT_COUNT][5];
        for (int i = 0; i < STAT_COUNT; i++) {
            // With a percent of 100, the effective value is simply base + bonus.
            card.statRows[i][2] = 100;
        }
        return card;
    }

    /**
     * Reads a card as tools/MakeData.java writes it in /hero.bin: name, sprite name, portrait,
     * classIndex, actions, the ids it wears (in equipped, their bonuses not yet added), drops,
     * then the base of each stat row. HP and MP start full.
     */
    public static Card read(DataInputStream in) throws Exception {
        Card card = create();
        card.displayName = in.readUTF();
        card.spriteName = in.readUTF();
        card.portrait = in.readShort();
        card.classIndex = in.readShort();
        card.actions = GameUtils.readPrefixedShorts(in);
        // These are only ids. joinParty moves them into the bag and wears them, so bonuses and
        // wornCount get counted.
        card.equipped = GameUtils.readPrefixedShorts(in);
        card.drops = GameUtils.readPrefixedShorts(in);
        int[] base = GameUtils.readPrefixedInts(in);
        for (int i = 0; i < base.length; i++) {
            // The file may hold fewer rows than STAT_COUNT; the remaining rows keep a base of 0.
            card.setStat(i, 0, base[i], true);
        }
        // Set only after every row is read, so HP and MP start at the effective maxima of rows 2
        // and 4.
        card.setStat(3, 0, card.statRows[2][3], true);
        card.setStat(5, 0, card.statRows[4][3], true);
        return card;
    }

    /**
     * Writes the whole state of a party card for a save slot; readState reads it back.
     */
    public final void writeState(DataOutputStream out) throws Exception {
        out.writeUTF(this.displayName);
        // writeUTF cannot take null, so a card without a sprite is saved with "".
        out.writeUTF(this.spriteName == null ? "" : this.spriteName);
        out.writeShort(this.portrait);
        out.writeShort(this.classIndex);
        out.writeBoolean(this.dead);
        GameUtils.writeShortArray(out, this.actions);
        GameUtils.writeShortArray(out, this.equipped);
        // The row count is saved with the card, so readState needs no STAT_COUNT and takes
        // percents and bonuses as saved.
        out.writeInt(this.statRows.length);
        for (int i = 0; i < this.statRows.length; i++) {
            GameUtils.writeIntArray(out, this.statRows[i]);
        }
    }

    public static Card readState(DataInputStream in) throws Exception {
        // Not create(): every stat row comes whole from the save. drops stays null.
        Card card = new Card();
        card.displayName = in.readUTF();
        card.spriteName = in.readUTF();
        card.portrait = in.readShort();
        card.classIndex = in.readShort();
        card.dead = in.readBoolean();
        card.actions = GameUtils.readPrefixedShorts(in);
        card.equipped = GameUtils.readPrefixedShorts(in);
        card.statRows = new int[in.readInt()][];
        for (int i = 0; i < card.statRows.length; i++) {
            card.statRows[i] = GameUtils.readPrefixedInts(in);
        }
        return card;
    }

    // ---- the battle ----
    // BattleScreen's side flag: ally is true on the monsters' side, the side its AI plays; the
    // heroes keep it false.

    // HP and MP as they were when the card's pose last began, and the change its numbers show
    private int shownHp, shownMp, hpChange, mpChange;

    // frames each pose lasts: 1 flinch, 2 glow, 3 dodge, 4 untouched, 5 the result (numbers)
    private static final int[] POSE_FRAMES = {0, 4, 4, 6, 6, 10};

    /**
     * A plain attack from attacker, once the battle's rolls gave result 1 (a hit) or 2 and 3 (a
     * critical, a monster's or a hero's). The damage is the attacker's attack (row 6) at 90% to
     * 110%, less this card's defence (row 8), at least 1; a critical doubles it. HP stops at 0;
     * the battle marks the card dead once the effect has played.
     */
    public final void attack(Card attacker, int result) {
        // Attack 50 gives 45 to 55 before defence; a defence of 20 then leaves 25 to 35.
        int damage = attacker.getEffectiveStat(6) * (90 + GameUtils.randomInt(21)) / 100 - this.getEffectiveStat(8);
        if (damage < 1) {
            damage = 1;
        }
        // Results 2 and 3, a monster's or a hero's critical, both double the damage.
        if (result > 1) {
            damage *= 2;
        }
        this.setStat(3, 0, -damage, false);
    }

    /**
     * The card's spot in the battle: x the middle of its picture, y its feet.
     */
    public final void setPosition(short x, short y) {
        this.baseX = x;
        this.baseY = y;
        this.offsetX = 0;
        this.offsetY = 0;
        this.drawX = 0;
        this.drawY = 0;
        this.moveTick = 0;
    }

    /**
     * Starts a pose: 1 flinch, 2 glow, 3 dodge, 4 untouched, 5 the result, which shows the HP and
     * MP change since the pose before it.
     */
    public final void setAnimation(int pose) {
        int hp = this.statRows[3][0];
        int mp = this.statRows[5][0];
        if (pose == 5) {
            // The result shows the change since the previous pose began: a flinch starting at HP
            // 100 and then a result at HP 70 shows -30.
            this.hpChange = hp - this.shownHp;
            this.mpChange = mp - this.shownMp;
        }
        // Every pose resets the baseline, so the next result counts only the change made after
        // this point.
        this.shownHp = hp;
        this.shownMp = mp;
        this.pose = pose;
        this.animTimer = 0;
    }

    /**
     * With true as the battle opens: the card stands at its spot and its numbers count from its
     * HP and MP now. With false at each new round: a pose left over ends.
     */
    public final void setActive(boolean opening) {
        this.pose = 0;
        this.animTimer = 0;
        this.animStep = 0;
        this.hpChange = 0;
        this.mpChange = 0;
        if (opening) {
            this.actionType = 0;
            this.setPosition(this.baseX, this.baseY);
            this.shownHp = this.statRows[3][0];
            this.shownMp = this.statRows[5][0];
        }
    }

    /**
     * Plays one more frame of the pose (the battle asks once a frame while an action plays);
     * true once it has ended and the card stands.
     */
    public final boolean isReady() {
        if (this.pose == 0) {
            return true;
        }
        // Counts calls, not time: a dodge ends on the 6th call, and pose 0 is ready at once.
        if (++this.animTimer < POSE_FRAMES[this.pose]) {
            return false;
        }
        this.pose = 0;
        this.animTimer = 0;
        this.hpChange = 0;
        this.mpChange = 0;
        return true;
    }

    /**
     * Draws the card at its spot, or on its way to the spot of its action (drawX, drawY) and
     * back, with its pose: a hero's picture has 3 tiles (stand, act, down), a monster's 2
     * (stand, hurt). A fled card and a fallen monster are gone.
     */
    public final void draw(Graphics g) {
        if (this.fled || (this.dead && this.ally)) {
            return;
        }
        TiledImage sprite = Assets.getSprite(this.spriteName);
        // moveTick slides from 0 to 6 towards the action spot and back down. drawX and drawY are
        // cleared only once it is back at 0, so the return follows the same line.
        if (this.actionType != 0 && (this.drawX != 0 || this.drawY != 0)) {
            if (this.moveTick < 6) {
                this.moveTick++;
            }
        } else if (this.moveTick > 0) {
            this.moveTick--;
        } else {
            this.drawX = 0;
            this.drawY = 0;
        }
        int x = 0;
        int y = 0;
        if (this.drawX != 0 || this.drawY != 0) {
            // Halfway at tick 3 of 6: a base of 100 and a target of 40 give an offset of -30.
            x = (this.drawX - this.baseX) * this.moveTick / 6;
            y = (this.drawY - this.baseY) * this.moveTick / 6;
        }
        // flinching and dodging step back, away from the other side
        int back = this.ally ? -1 : 1;
        if (this.pose == 1) {
            x += back * 3;
        } else if (this.pose == 3) {
            // A dodge steps back 0, 4, 8, 12, 8, 4 pixels over timers 0 to 5.
            x += back * (this.animTimer < 3 ? this.animTimer * 4 : (6 - this.animTimer) * 4);
        }
        this.offsetX = (short) x;
        this.offsetY = (short) y;
        x += this.baseX;
        y += this.baseY;

        int tile = 0;
        // A result that lost HP shows the hurt picture, as a flinch does.
        boolean hurt = this.pose == 1 || (this.pose == 5 && this.hpChange < 0);
        // The ally side (the monsters) has only 2 tiles. A hero at 0 HP shows tile 2 even before
        // the battle sets dead.
        if (this.ally) {
            tile = hurt ? 1 : 0;
        } else if (this.dead || this.statRows[3][0] == 0 || hurt) {
            tile = 2;
        } else if (this.actionType != 0) {
            tile = 1;
        }
        // baseY is the feet, so the picture's top is its height above them.
        int top = y - sprite.getHeight();
        sprite.drawTile(g, tile, x - sprite.getWidth() / 2, top);

        if (this.pose == 3 || this.pose == 4) {
            TiledImage miss = Assets.getSprite("miss");
            miss.draw(g, x - miss.getWidth() / 2, top - miss.getHeight() - this.animTimer);
        } else if (this.pose == 5) {
            // The numbers rise one pixel a frame, and the MP line is drawn 10 pixels above the HP
            // line.
            int numberY = top - 10 - this.animTimer;
            if (this.hpChange != 0) {
                GameUtils.drawSpriteNumber(this.hpChange, 1, Assets.getSprite(this.hpChange < 0 ? "subhp" : "addhp"), g, x, numberY);
                numberY -= 10;
            }
            if (this.mpChange != 0) {
                GameUtils.drawSpriteNumber(this.mpChange, 1, Assets.getSprite(this.mpChange < 0 ? "submp" : "addmp"), g, x, numberY);
            }
        }
    }
}
