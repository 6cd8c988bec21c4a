package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Battles (screen 3) started by the script command "battle", played with the keys: one game for
 * the class, a fresh two-hero party for each test. The heroes stand on the right (ally false),
 * the monsters on the left (ally true, the side the AI plays). The dice of GameUtils.randomInt
 * can be forced: the values given come first, in the order the battle rolls them.
 */
public class BattleTest {
    // actions: 0 left soft, 1 right soft, 2 up, 3 down, 4 left, 5 right, 6 OK, 7 back, 8, 9
    static Harness h;
    static GameCanvas g;
    static final Dice dice = new Dice();

    static final class Dice extends Random {
        final ConcurrentLinkedQueue<Integer> next = new ConcurrentLinkedQueue<>();

        Dice() {
            // A fixed seed, so rolls that are not forced come out the same on every run.
            super(7);
        }

        /**
         * Only this no-argument nextInt() takes forced values; the other Random methods keep the
         * seeded sequence.
         */
        public int nextInt() {
            // next is still null if this runs from Random's own constructor, before this class's
            // fields are set.
            Integer v = next == null ? null : next.poll();
            return v != null ? v : super.nextInt();
        }
    }

    @BeforeClass
    public static void start() {
        h = Harness.start();
        g = MenuTest.toField(h);
        Harness.dice(dice);
    }

    @Before
    public void freshParty() {
        if (g.screenId == 3) {
            win(); // what a failed test left
        }
        h.waitUntil("the field", () -> g.screenId == 4 && g.dialog.isClosed() && !g.typing, 64);
        // Left-over forced values would otherwise feed this test's first rolls.
        dice.next.clear();
        // Emptied and joined again, so every test has heroes 1 and 2 in slots 0 and 1.
        g.cards.removeAllElements();
        run("join", "1");
        run("join", "2");
    }

    @Test
    public void aScriptedBattleShowsItsTextsAroundTheFightThenTheFieldAgain() {
        run("scene", "2", "9", "15", "0");
        battle("battle 0 0 102 0 before 17 after 18");
        assertEquals("effect_102", g.battle.backdropName);
        assertEquals("a scripted battle's music", "1.mid", SoundPlayer.getCurrent());
        // heroes first, on the right (2 of them: lanes 0 and 2); the one monster in the middle
        StringBuilder places = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            places.append(c(i).displayName).append(' ').append(c(i).baseX).append(',').append(c(i).baseY)
                    .append(' ').append(c(i).lane).append(c(i).ally ? " ally|" : "|");
        }
        assertEquals("林远舟 175,129 0|苏晴岚 181,226 2|青蛙精 45,178 1 ally|", places.toString());
        assertEquals("青蛙精出现", notices().getAt(0));
        readNotices();
        h.waitUntil("the text before", () -> !g.dialog.isClosed(), 16);
        assertEquals("看招！", h.dialogText());
        h.closeDialog();
        weaken();
        h.press(8);
        h.waitUntil("the text after", () -> !g.dialog.isClosed(), 16 * 20);
        assertEquals("好身手……", h.dialogText());
        // The battle is not settled while the text after it shows; the victory notice comes once
        // it is closed.
        assertFalse("settled after it", (Boolean) f("battleOver"));
        h.closeDialog();
        assertEquals("敌人全灭，战斗胜利", notices().getAt(0));
        readNotices();
        h.waitUntil("the field", () -> g.screenId == 4, 16);
        assertEquals(1, g.result);
        assertEquals("the field's music", "2.mid", SoundPlayer.getCurrent());
        assertEquals("the queue is free", 0, g.inputLockCount);
    }

    @Test
    public void turnsGoBySpeed() {
        ((Card) g.cards.elementAt(0)).setStat(10, 0, 12, true);
        ((Card) g.cards.elementAt(1)).setStat(10, 0, 10, true);
        battle("battle 0 0 100 1 0");
        // Slots 2 and 3 are the monsters after the two heroes; 999 in stats 2 and 3 keeps them up
        // through the five turns.
        for (int i = 2; i < 4; i++) {
            c(i).setStat(2, 0, 999, true);
            c(i).setStat(3, 0, 999, true);
        }
        readNotices();
        h.press(8);
        StringBuilder order = new StringBuilder();
        Object last = null;
        for (int turns = 0; turns < 5; ) {
            h.frames(1);
            Object now = f("actingCombatant");
            // A turn counts when the acting card changes, so one card acting twice in a row counts
            // once.
            if (now != null && now != last) {
                order.append(((Card) now).displayName).append(' ');
                last = now;
                turns++;
            }
        }
        // speeds: wolf 14, 林远舟 12, 苏晴岚 10, frog 8; then a new round
        assertEquals("野狼 林远舟 苏晴岚 青蛙精 野狼 ", order.toString());
        win();
    }

    @Test
    public void attackRollsHitMissAndCritical() {
        Card frog = toughFrog();
        frog.setStat(12, 0, 50, true);
        readNotices();
        Card hero = menu();
        // the frog's evasion 50, cut by the hero's accuracy percent: a roll above it hits
        int evade = 50 - 50 * hero.getEffectiveStat(7) / 100;
        int damage = hero.getEffectiveStat(6) - frog.getEffectiveStat(8);
        h.press(6); // 攻击: the target list
        // With an accuracy of 80 the cut evasion is 50 - 40 = 10: 11 is the least roll that hits,
        // 10 misses.
        roll(evade + 1, 99, 10); // a hit, no critical, the damage at 100%
        go(6);
        assertEquals(999 - damage, frog.getStat(3, 0));

        Card other = menu();
        h.press(6);
        roll(50 - 50 * other.getEffectiveStat(7) / 100); // at the cut evasion: a miss
        go(6);
        assertEquals("a miss", 999 - damage, frog.getStat(3, 0));

        // skipTurn attacks with a roll of 0, which never beats a cut evasion of 0 or more.
        while (menu() != hero) {
            skipTurn();
        }
        h.press(6);
        roll(evade + 1, hero.getEffectiveStat(11) - 1, 10); // under the critical stat: doubled
        go(6);
        // One plain hit and one doubled: damage + 2 * damage.
        assertEquals(999 - 3 * damage, frog.getStat(3, 0));
        win();
    }

    @Test
    public void theEffectPlaysItsFramesOnTheTarget() {
        Card frog = toughFrog();
        readNotices();
        Card hero = menu();
        // The critical roll of 0 below doubles the blow.
        int damage = 2 * (hero.getEffectiveStat(6) - frog.getEffectiveStat(8));
        h.press(6);
        roll(99, 0, 10);
        h.down(6);
        StringBuilder seen = new StringBuilder();
        int hpShown = 0;
        // At least two frames, as phaseState is still 0 before the action starts; then until it is
        // 0 again, at most 64.
        for (int i = 0; i < 64 && (i < 2 || (Integer) f("phaseState") != 0); i++) {
            h.frames(1);
            String step = "pose " + frog.pose + " scene " + f("sceneState") + ",";
            if (seen.indexOf(step) < 0) {
                seen.append(step);
            }
            if (frog.pose == 5) {
                hpShown = (Integer) Harness.field(frog, "hpChange");
            }
        }
        h.up(6);
        // effect 5, class 1's critical: the target flinches (pose 1), the view shakes (scene 2),
        // then the target shows the HP it lost (pose 5)
        assertTrue(seen.toString(), seen.indexOf("pose 1") >= 0 && seen.indexOf("scene 2") >= 0);
        assertEquals(-damage, hpShown);
        assertNotNull("the frames' images", Assets.getSprite("effect_0"));
        assertEquals(5, Assets.getFrameCount(5));
        assertEquals(5, Assets.getFrameEvent(5, 0));
        assertEquals(-1, Assets.getFrameEvent(5, 1));
        win();
    }

    @Test
    public void skillsCostMpAndAreGreyedWhenItIsShort() {
        Card frog = toughFrog();
        readNotices();
        Card hero = menu();
        // 9 MP is enough for 回春术 at 8 and short of 火球术 at 10.
        hero.setStat(5, 0, 9, true);
        h.press(5); // 技能
        h.press(6);
        // 回春术 costs 8, 火球术 10
        assertEquals(3, Assets.getItem(40).nextList);
        assertEquals(-1, Assets.getItem(44).nextList);
        ListMenu list = (ListMenu) f("menuController");
        h.press(3);
        h.press(6);
        assertEquals("a greyed skill opens nothing", 1, list.depth);
        h.press(7);
        hero.setStat(5, 0, 20, true);
        while (list.getItemIndex(0) != 1) {
            h.press(5); // back to 技能: the greyed row put the cursor on 攻击
        }
        h.press(6);
        while (((Item) list.getItem(1)).id != 44) {
            h.press(3);
        }
        h.press(6); // 火球术: the target list
        go(6);
        assertEquals(10, hero.getStat(5, 0));
        // With effects[5] at -30 and an attack of 20, the frog loses 30 + 20 / 4 = 35.
        assertEquals("the spell rule", 999 - (-Assets.getItem(44).effects[5] + hero.getEffectiveStat(6) / 4), frog.getStat(3, 0));
        win();
    }

    @Test
    public void anItemHealsItsTargetAndOneIsUsed() {
        battle("battle 0 0 100 0");
        readNotices();
        Card hero = menu();
        // 30 leaves room below the max HP for the 50 the potion heals.
        hero.setStat(3, 0, 30, true);
        int held = Assets.getItem(1).count;
        h.press(5);
        h.press(5); // 物品
        h.press(6);
        assertEquals(1, ((ItemRef) ((ListMenu) f("menuController")).getList(1).elementAt(0)).id);
        h.press(6); // 金创药: the heroes
        go(6);
        assertEquals(30 + 50, hero.getStat(3, 0));
        assertEquals(held - 1, Assets.getItem(1).count);
        win();
    }

    @Test
    public void fleeingOnlyByItsRollThenTheFieldAgain() {
        battle("battle 1 0 100 0");
        readNotices();
        Card first = menu();
        h.press(4); // 撤退
        // A roll equal to stat 13 fails; the roll of 0 later gets away.
        roll(first.getEffectiveStat(13));
        h.press(6);
        h.waitUntil("the flight failed", () -> "逃跑失败".equals(f("toastText")), 16);
        assertTrue("the turn passed", f("activeTarget") != first);
        menu();
        h.press(4);
        roll(0);
        h.press(6);
        readNotices();
        h.waitUntil("the field", () -> g.screenId == 4, 16);
        // 0 after a flight, as after a defeat; 1 after a victory.
        assertEquals(0, g.result);
    }

    @Test
    public void key8AttacksByItselfAndKey9Flees() {
        battle("battle 1 0 100 0");
        Card frog = c(2);
        frog.setStat(2, 0, 999, true);
        frog.setStat(3, 0, 999, true);
        readNotices();
        menu();
        roll(99, 99, 10);
        h.press(8);
        h.waitUntil("an attack without the menu", () -> frog.getStat(3, 0) < 999, 64);
        // Key 8 toggles, so this second press stops the automatic attacks.
        h.press(8); // off again
        menu();
        roll(0);
        h.press(9);
        // Either a notice or the field ends the wait, whichever comes first.
        h.waitUntil("fled", () -> g.screenId == 4 || notices().size > 0, 32);
        assertEquals("逃离战斗", notices().getAt(0));
        readNotices();
        h.waitUntil("the field", () -> g.screenId == 4, 16);
    }

    @Test
    public void monstersFollowTheirActions() {
        battle("battle 0 0 100 2 1");
        Card bat = c(2);
        Card wolf = c(3);
        wolf.actionIndex = 2; // its -1: flee
        Card hero = c(0);
        int hp = hero.getStat(3, 0);
        // the bat's -2 picks one of the next two at random: 1 picks its 44, 火球术; then its
        // target, twice (a hero for the plain attack, then one for the spell)
        roll(1, 0, 0);
        readNotices();
        h.waitUntil("the spell", () -> "火球术".equals(f("toastText")), 32);
        h.waitUntil("the wolf's turn", () -> f("actingCombatant") == wolf, 64);
        assertEquals(20, bat.getStat(5, 0));
        assertEquals(hp + Assets.getItem(44).effects[5] - bat.getEffectiveStat(6) / 4, hero.getStat(3, 0));
        assertEquals("past the group, back to the start", 0, bat.actionIndex);
        h.waitUntil("the wolf's flight", () -> "野狼逃走了".equals(f("toastText")), 16);
        assertTrue(wolf.fled);
        win();
    }

    @Test
    public void noticesGoFourToAPageAndTheLogTellsWhoFell() {
        battle("battle 0 0 100 0 0 0");
        assertEquals(4, notices().size);
        h.press(6);
        assertEquals(0, notices().size);
        c(2).setStat(3, 0, 1, true);
        // Stat 12 is the evasion the attack test sets to 50; at 0 with 1 HP, the first hit fells
        // it.
        c(2).setStat(12, 0, 0, true);
        menu();
        h.press(6);
        roll(99, 99, 10);
        h.press(6);
        h.waitUntil("the log", () -> "青蛙精被消灭".equals(f("toastText")), 64);
        win();
    }

    @Test
    public void thePanelShowsEachHerosHpAndMp() throws Exception {
        battle("battle 0 0 100 0");
        readNotices();
        Card hero = menu();
        // Half the HP fills 25 of the 50 px, so x 16 + 23 falls inside the bar and 16 + 27 past
        // it.
        hero.setStat(3, 0, hero.getStat(2, 3) / 2, true);
        hero.setStat(5, 0, 0, true);
        Image image = Image.createImage(240, 320);
        g.battle.render(image.getGraphics());
        BufferedImage shot = (BufferedImage) ((J2SEMutableImage) image).getImage();
        // the first hero's bars: 50 px from x 16, HP at y 303, MP at y 311
        assertEquals("half the HP bar", 14288128, shot.getRGB(16 + 23, 303) & 0xFFFFFF);
        assertFalse(14288128 == (shot.getRGB(16 + 27, 303) & 0xFFFFFF));
        assertFalse("no MP", 4085133 == (shot.getRGB(16 + 5, 311) & 0xFFFFFF));
        // The second hero's bars start 78 px to the right of the first's.
        assertEquals("the second hero's MP", 4085133, shot.getRGB(16 + 78 + 5, 311) & 0xFFFFFF);
        win();
    }

    @Test
    public void aVictoryGivesExpGoldAndDrops() {
        battle("battle 0 0 100 0 0");
        c(2).drops = new short[] {1, 100, 2, 0}; // 金创药 surely, 回气丹 never
        c(3).drops = null;
        int gold = g.gold;
        int potions = Assets.getItem(1).count;
        int mpPotions = Assets.getItem(2).count;
        readNotices();
        weaken();
        h.press(8);
        h.waitUntil("the victory", () -> notices().size > 0, 16 * 20);
        // Two monsters of kind 0 give 40 experience and 30 gold, twice the single one's 20 and 15.
        assertEquals("敌人全灭，战斗胜利|获得经验40|林远舟(等级提升|领悟(普济术|苏晴岚(等级提升|领悟(火球术|获得金钱30|获得(金创药|", texts());
        assertEquals(gold + 30, g.gold);
        assertEquals(potions + 1, Assets.getItem(1).count);
        assertEquals(mpPotions, Assets.getItem(2).count);
        readNotices();
        h.waitUntil("the field", () -> g.screenId == 4, 16);
    }

    @Test
    public void levelUpsFollowTheTableAndTeachSkills() {
        Card hero = (Card) g.cards.elementAt(0);
        int[] table = GameConfig.intTable[0];
        int[] before = new int[13];
        for (int i = 0; i < 13; i++) {
            before[i] = hero.getStat(i, 0);
        }
        battle("battle 0 0 100 0");
        c(2).drops = null;
        readNotices();
        weaken();
        h.press(8);
        h.waitUntil("the victory", () -> notices().size > 0, 16 * 20);
        // a new hero's 20 experience reach level 2, the first cap
        assertEquals("敌人全灭，战斗胜利|获得经验20|林远舟(等级提升|领悟(普济术|苏晴岚(等级提升|领悟(火球术|获得金钱15|", texts());
        assertEquals(2, hero.getStat(0, 0));
        // There are eight table values a level from index 1: level 2 starts at 9. Stat 1 is set
        // from table[9], and table[10] to table[16] add to stats 2, 4, 6, 7, 8, 12, 10 in that
        // order.
        int at = (2 - 1) * 8 + 1;
        assertEquals(table[at], hero.getStat(1, 0));
        int[] rows = {2, 4, 6, 7, 8, 12, 10};
        for (int k = 0; k < rows.length; k++) {
            assertEquals("row " + rows[k], before[rows[k]] + table[at + 1 + k], hero.getStat(rows[k], 0));
        }
        assertEquals("HP filled", hero.getStat(2, 3), hero.getStat(3, 0));
        assertTrue(Arrays.toString(hero.actions), Arrays.toString(hero.actions).contains("41"));
        readNotices();
        h.waitUntil("the field", () -> g.screenId == 4, 16);
    }

    @Test
    public void aLostStage0BattleGoesBackToTheField() {
        // Monster 2 is the bat that fall() waits on.
        battle("battle 0 0 100 2");
        fall();
        h.waitUntil("the notice", () -> "我方全灭，战斗失败".equals(notices().getAt(0)), 64);
        finishOut();
        assertEquals(0, g.result);
    }

    // ---- playing ----

    static void run(String... command) {
        g.changeScene(command, true);
        // A command counts as run once the queue is empty; two more frames let the game act on it.
        h.waitUntil("ran " + command[0], () -> ((java.util.Vector) Harness.field(g, "queue")).isEmpty(), 32);
        h.frames(2);
    }

    static void battle(String command) {
        run(command.split(" "));
        h.waitUntil("the battle", () -> g.screenId == 3, 16);
    }

    static void roll(Integer... values) {
        dice.next.clear();
        // Cleared first, so values an earlier roll left unused cannot shift these.
        dice.next.addAll(Arrays.asList(values));
    }

    static Object f(String name) {
        return Harness.field(g.battle, name);
    }

    /** The fighter of that slot: heroes first, then the monsters. */
    static Card c(int slot) {
        return (Card) ((RingBuffer) f("combatants")).getAt(slot);
    }

    static RingBuffer notices() {
        return (RingBuffer) f("notices");
    }

    static String texts() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < notices().size; i++) {
            s.append(notices().getAt(i)).append('|');
        }
        return s.toString();
    }

    static void readNotices() {
        until("the notices read", () -> notices().size == 0, 64, () -> h.press(6));
    }

    /** Does the action until the condition holds. */
    static void until(String what, java.util.function.BooleanSupplier condition, int times, Runnable action) {
        // The condition is checked before each action, so one that already holds presses nothing;
        // after times actions it fails.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i >= times) {
                throw new AssertionError("not reached: " + what);
            }
            action.run();
            h.frames(1);
        }
    }

    /** Waits for a hero's menu, and gives the hero whose turn it is. */
    static Card menu() {
        // ally false is a hero; no toast and phaseState 0 mean nothing is playing out.
        h.waitUntil("a hero's menu", () -> f("activeTarget") != null && (Integer) f("phaseState") == 0
                && f("toastText") == null && !((Card) f("activeTarget")).ally, 16 * 8);
        // One more frame, so the menu is up before the caller presses.
        h.frames(1);
        return (Card) f("activeTarget");
    }

    /** Presses the key and waits for the action it starts to play out. */
    static void go(int key) {
        // Held until the action starts, so the press is seen; released before waiting for the end.
        h.down(key);
        h.waitUntil("the action", () -> (Integer) f("phaseState") != 0, 16);
        h.up(key);
        h.waitUntil("its end", () -> (Integer) f("phaseState") == 0, 64);
    }

    static void skipTurn() {
        h.press(6);
        roll(0);
        go(6);
    }

    /** Monsters of 1 HP that cannot dodge: the heroes' next blows end the battle. */
    static void weaken() {
        for (int i = 0; i < ((RingBuffer) f("combatants")).size; i++) {
            if (c(i).ally) {
                c(i).setStat(3, 0, 1, true);
                c(i).setStat(12, 0, 0, true);
            }
        }
    }

    /** Every hero down during a monster's turn (the bat's, the fastest). */
    static void fall() {
        readNotices();
        h.waitUntil("a monster's turn", () -> f("actingCombatant") != null && ((Card) f("actingCombatant")).ally, 32);
        for (int i = 0; i < g.cards.size(); i++) {
            c(i).setStat(3, 0, 0, true);
            c(i).dead = true;
        }
    }

    /** Wins with the auto key and reads everything up to the field. */
    static void win() {
        // Waits for something to act on: the battle over, a hero's menu or a notice.
        h.waitUntil("the menu or the end", () -> g.screenId != 3 || f("activeTarget") != null || notices().size > 0, 16 * 8);
        weaken();
        // Key 8 toggles; it is pressed only when menuMode is not 1, so a battle already in that
        // mode is not switched back.
        if ((Integer) f("menuMode") != 1) {
            h.press(8);
        }
        finishOut();
    }

    static void finishOut() {
        // OK or yes through the notices, texts and choices that come before the field.
        until("the field", () -> g.screenId == 4, 16 * 8, h::pressOkOrYes);
    }

    /** A battle with one frog that lives through many hits: 999 HP. */
    static Card toughFrog() {
        battle("battle 0 0 100 0");
        Card frog = c(2);
        frog.setStat(2, 0, 999, true);
        frog.setStat(3, 0, 999, true);
        return frog;
    }
}
