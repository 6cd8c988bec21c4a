package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pause menu's pages, one game played in order from a new game: quest log, status, equip,
 * spells, items, save and load, volume, exit; then the rules the pages rest on, and a hero fallen
 * in the wilds revived from the menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Static and shared by every test, because Harness.start throws on a second game in the same
     * JVM.
     */
    static Harness h;
    static GameCanvas g;
    static GameMenu menu;
    static ListMenu list;

    @BeforeClass
    public static void start() {
        h = Harness.start();
        g = toField(h);
        menu = g.pauseMenu;
        // The pause menu's list state, read by reflection; its depth 0 is the row of top entries
        // that open picks from.
        list = (ListMenu) Harness.field(menu, "menuState");
    }

    /** A new game from the title, played until the player walks freely on the field. */
    static GameCanvas toField(Harness h) {
        // Row 1 turns the sound off; after a few frames OK on the title starts the new game.
        h.answerSoundPrompt(1);
        h.frames(4);
        h.press(6);
        GameCanvas g = h.game();
        h.waitUntil("the field", () -> g.screenId == 4, 64);
        free(h);
        return g;
    }

    /** Plays on, answering every message and question (否), until the field is free again. */
    static void free(Harness h) {
        GameCanvas g = h.game();
        h.frames(2);
        // Goes on while the field is paused, modal or typing, an upgrade is in progress, or the
        // dialog is open; the 600 cap ends a stuck game here so the assert below fails instead of
        // hanging.
        for (int i = 0; i < 600 && (g.screenId == 4 && (g.pauseCount > 0 || g.modalCount > 0 || g.typing)
                || !UpgradeManager.isIdle() || !g.dialog.isClosed()); i++) {
            Object box = g.dialog;
            if (g.dialog.isClosed() || (Boolean) Harness.field(box, "timed")
                    || (Boolean) Harness.field(box, "revealing")) {
                // a timed message closes by itself; a page still being shown takes no key
                h.frames(1);
            } else if (Harness.field(box, "options") == null) {
                h.press(6);
            } else {
                // With option 0 selected, right moves the cursor off it first; the next pass then
                // answers with the left soft key on the option it reached.
                h.press((Integer) Harness.field(box, "selected") == 0 ? 5 : 0);
            }
        }
        assertTrue(UpgradeManager.isIdle() && g.dialog.isClosed());
    }

    static String message() {
        return (String) Harness.field(g.dialog, "text");
    }

    /** Opens the pause menu from the field and goes into the top entry row. */
    static void open(int row) {
        // Screen 1 is the pause menu; the right soft key opens it from the field, and a menu
        // already open is reused.
        if (g.screenId != 1) {
            free(h);
            h.press(1);
            h.waitUntil("the pause menu", () -> g.screenId == 1, 16);
        }
        // Back until the top level, then down until the wanted entry is the cursor's row.
        while (list.depth > 0) {
            h.press(7);
        }
        while (list.getItemIndex(0) != row) {
            h.press(3);
        }
        h.press(6);
        // Two frames give the opened page time to be painted before a test reads it.
        h.frames(2);
    }

    static Card hero(int i) {
        return (Card) g.cards.elementAt(i);
    }

    /** The row of the item in the list showing. */
    static int row(int id) {
        int row = 0;
        // Checks each ItemRef of the list at the current depth until one has the id; with no such
        // item the index runs past the Vector's end and elementAt throws.
        while (((ItemRef) list.getList(list.depth).elementAt(row)).id != id) {
            row++;
        }
        return row;
    }

    static void pick(int row) {
        while (list.getItemIndex(list.depth) != row) {
            h.press(3);
        }
        h.press(6);
        h.frames(2);
    }

    @Test
    public void a_questLogScrolls() {
        for (int i = 0; i < 30; i++) {
            g.history.addElement(new HistoryEntry(1, "第" + i + "条"));
        }
        open(0);
        // The quest log opens list 8; the 30 entries added above are enough for it to scroll.
        assertEquals(8, list.getListIndex(list.depth));
        h.hold(3, 10);
        // scrollOffset goes negative as later lines come into view; 30 frames of up bring it back
        // to 0 and no further.
        assertTrue("down shows later lines", (Integer) Harness.field(menu, "scrollOffset") < 0);
        h.hold(2, 30);
        assertEquals(0, Harness.field(menu, "scrollOffset"));
        h.press(7);
        assertEquals(0, list.depth);
    }

    @Test
    public void b_statusPageChangesHero() {
        open(1);
        assertEquals(7, list.getListIndex(list.depth));
        h.press(5);
        assertEquals(1, Harness.field(menu, "heroCursor"));
        h.press(5);
        assertEquals("wraps", 0, Harness.field(menu, "heroCursor"));
        h.press(4);
        assertEquals(1, Harness.field(menu, "heroCursor"));
    }

    @Test
    public void c_equipAndUnequip() {
        Card hero = hero(0);
        // Item 10 (铁剑) is worn in slot 0, so attack is the base 20 plus its 10.
        assertEquals(10, hero.equipped[0]);
        assertEquals(20 + 10, hero.getEffectiveStat(6));
        open(2);
        assertEquals(1, list.getListIndex(list.depth));
        h.press(6);
        assertEquals(4, list.getListIndex(list.depth));
        // the unequip row and the bag's spare 铁剑
        assertEquals(2, list.getList(list.depth).size());
        // Row 1 is the spare 铁剑: it swaps with the worn one, so attack and wornCount stay the
        // same.
        pick(1);
        assertEquals(1, list.getListIndex(list.depth));
        assertEquals("the worn one came off first", 20 + 10, hero.getEffectiveStat(6));
        assertEquals(1, Assets.getItem(10).wornCount);
        h.press(6);
        // Row 0 unequips, leaving attack at its base 20.
        pick(0);
        assertEquals(0, hero.equipped[0]);
        assertEquals(20, hero.getEffectiveStat(6));
        assertEquals(0, Assets.getItem(10).wornCount);
        h.press(6);
        pick(1);
        assertEquals(10, hero.equipped[0]);
        assertEquals(20 + 10, hero.getEffectiveStat(6));
    }

    @Test
    public void d_spellCostsMpAndHeals() {
        Card hero = hero(0);
        // HP set to 50 so the heal has room to show; MP starts at 20.
        hero.setStat(3, 0, 50, true);
        open(3);
        assertEquals(3, list.getListIndex(list.depth));
        // 火球术 is greyed on the menu: OK keeps the list
        pick(1);
        assertEquals(3, list.getListIndex(list.depth));
        pick(0);
        assertEquals(5, list.getListIndex(list.depth));
        pick(0);
        assertEquals(20 - 8, hero.getStat(5, 0));
        // The heal adds 40 plus a quarter of attack: 50 + 40 + 30 / 4 = 97, by integer division.
        assertEquals(50 + 40 + hero.getEffectiveStat(6) / 4, hero.getStat(3, 0));
        assertEquals(3, list.getListIndex(list.depth));
        // With 7 MP against a cost of 8 the spell is greyed when the page opens again, which
        // nextList -1 shows.
        hero.setStat(5, 0, 7, true);
        h.press(7);
        open(3);
        assertEquals("MP short: greyed", -1, Assets.getItem(40).nextList);
    }

    @Test
    public void e_itemsUsedOnTheirTargets() {
        Card hero = hero(0);
        // From 10 HP a potion adds 50, giving 60.
        hero.setStat(3, 0, 10, true);
        open(4);
        assertEquals(2, list.getListIndex(list.depth));
        int potions = Assets.getItem(1).count;
        pick(0);
        pick(0);
        assertEquals(60, hero.getStat(3, 0));
        assertEquals(potions - 1, Assets.getItem(1).count);
        // 还魂丹 with nobody dead: the menu steps back to the list
        pick(row(4));
        assertEquals(2, list.getListIndex(list.depth));
        assertEquals(1, Assets.getItem(4).count);
        // the equipment tab: greyed rows, OK on one keeps the list
        h.press(5);
        pick(0);
        assertEquals(2, list.getListIndex(list.depth));
        h.press(4);
        h.press(7);
    }

    @Test
    public void f_saveAndLoadRoundTrip() throws Exception {
        Card hero = hero(0);
        // Saved before saving, so the load below can be checked against these values.
        int gold = g.gold, hp = hero.getStat(3, 0), potions = Assets.getItem(1).count;
        int log = g.history.size();
        Actor player = g.getActor(0);
        int x = player.column, y = player.row, scene = g.sceneId;
        open(5);
        pick(0);
        assertEquals(6, list.getListIndex(list.depth));
        pick(0);
        assertEquals("存档成功", message());
        // The save sets counters[0] to 1 and counters[1] above 0.
        assertEquals(1, g.counters[0]);
        assertTrue(g.counters[1] > 0);
        free(h);
        // slot 2 is locked (hintsOn): saving there offers the paid unlock, 否 leaves it locked
        pick(1);
        assertFalse(UpgradeManager.isIdle());
        free(h);
        assertFalse(UpgradeManager.isFlagSet(0));
        h.press(7);

        // Every value the save holds is changed here, so each assert after the load shows it was
        // restored from the record.
        g.gold = 1;
        hero.setStat(3, 0, 1, true);
        hero.equipItem(Assets.getItem(10), false);
        Assets.addItem(1, -potions);
        g.history.removeAllElements();
        open(6);
        pick(0);
        pick(0);
        h.waitUntil("the field", () -> g.screenId == 4, 16);
        hero = hero(0);
        assertEquals(gold, g.gold);
        assertEquals(hp, hero.getStat(3, 0));
        assertEquals(10, hero.equipped[0]);
        assertEquals(30, hero.getEffectiveStat(6));
        assertEquals(1, Assets.getItem(10).wornCount);
        assertEquals(potions, Assets.getItem(1).count);
        assertEquals(log, g.history.size());
        assertEquals(2, g.cards.size());
        assertEquals(scene, g.sceneId);
        assertEquals(x, g.getActor(0).column);
        assertEquals(y, g.getActor(0).row);
        assertNotNull(GameUtils.loadRecord("slots"));
    }

    @Test
    public void g_volume() {
        open(7);
        assertEquals(10, list.getListIndex(list.depth));
        pick(0);
        // Level 0 stops the music; level 2 plays the scene's bgm again.
        assertEquals(0, GameCanvas2.volumeLevel);
        assertNull(SoundPlayer.getCurrent());
        open(7);
        pick(2);
        assertEquals(2, GameCanvas2.volumeLevel);
        assertEquals(g.bgmId, SoundPlayer.getCurrent());
    }

    @Test
    public void h_exitConfirmAndBack() {
        open(8);
        // Row 0 of the exit page goes back to the field; back from the reopened menu does the
        // same.
        pick(0);
        assertEquals(4, g.screenId);
        h.press(1);
        h.waitUntil("the pause menu", () -> g.screenId == 1, 16);
        h.press(7);
        assertEquals(4, g.screenId);
    }

    @Test
    public void i_statArithmetic() {
        Card c = Card.create();
        c.setStat(6, 0, 40, true);
        c.setStat(6, 1, 10, false);
        c.setStat(6, 2, 20, false);
        // Index 1 adds a flat 10 and index 2 a percent: (40 + 10) * 120 / 100 = 60.
        assertEquals((40 + 10) * 120 / 100, c.getEffectiveStat(6));
        c.setStat(2, 0, 100, true);
        c.setStat(3, 0, 500, true);
        assertEquals("HP stops at its maximum", 100, c.getStat(3, 0));
        c.setStat(3, 0, -150, false);
        // Adding -150 to 100 stops at 0 rather than going negative.
        assertEquals(0, c.getStat(3, 0));
        c.setStat(3, 0, 80, true);
        c.setStat(2, 1, -50, false);
        // Max HP 100 - 50 = 50 pulls the 80 HP down to 50.
        assertEquals("a lower maximum lowers HP", 50, c.getStat(3, 0));
    }

    @Test
    public void j_equipBonusesAndItemAndSpellEffects() {
        Card c = Card.create();
        c.setStat(2, 0, 100, true);
        c.setStat(3, 0, 100, true);
        c.setStat(6, 0, 20, true);
        // By the asserts, wearing this mail gives stat 8 a bonus of 8 and max HP 10 more, to 110.
        Item mail = new Item(90, (byte) 11, "", "", (short) 0, new short[]{0, 0, 0, 8, 1, 8, 2, 2, 10}, null);
        c.equipItem(mail, true);
        assertEquals(8, c.getEffectiveStat(8));
        assertEquals(110, c.getEffectiveStat(2));
        assertEquals(1, mail.wornCount);
        c.setStat(3, 0, 110, true);
        c.equipItem(mail, false);
        assertEquals(0, c.getEffectiveStat(8));
        // Taking the mail off drops max HP to 100, which clamps the 110 HP to 100.
        assertEquals(100, c.getStat(3, 0));
        assertEquals(0, c.equipped[1]);

        Item heal = new Item(91, (byte) 20, "", "", (short) 0, new short[]{0, 11, 8, 3, 0, 40}, null);
        Item fire = new Item(92, (byte) 24, "", "", (short) 0, new short[]{0, 13, 10, 3, 0, -50}, null);
        c.setStat(3, 0, 10, true);
        c.applyItem(heal);
        assertEquals("an item adds its amount", 50, c.getStat(3, 0));
        c.applyItemTo(c, heal);
        // A spell adds its 40 plus a quarter of the caster's attack of 20: 50 + 40 + 5 = 95.
        assertEquals("a spell adds a quarter of the caster's attack", 95, c.getStat(3, 0));
        c.applyItemTo(c, fire);
        // The fire spell's -50 also takes the quarter of attack, -55 in all, leaving 40.
        assertEquals(95 - 55, c.getStat(3, 0));
        c.setStat(3, 0, 0, true);
        c.dead = true;
        c.applyItem(heal);
        assertFalse("HP back above 0 revives", c.dead);
    }

    /**
     * The new game's party in the wilds: grass fights with the auto key until a hero has fallen in
     * a fight the party went on to win (the dice seeded, so the same fights every run), then
     * 还魂丹 from the menu on the fallen hero.
     */
    @Test
    public void k_aHeroFallenInAWonFightIsRevivedFromTheMenu() {
        // A fixed seed makes every roll, and so every fight below, the same on each run.
        Harness.dice(new java.util.Random(2));
        free(h);
        // Walks up until scene 2, the wilds, where meetMonsters finds grass fights.
        h.walkUntil(2, () -> g.sceneId == 2);
        Card down = null;
        for (int fights = 0; down == null; fights++) {
            assertTrue("a hero fell within ten fights", fights < 10);
            h.meetMonsters();
            h.fightOut(8);
            free(h);
            assertEquals("the party won", 1, g.result);
            for (int i = 0; i < 2; i++) {
                // Keeps the last dead hero of the two; down stays null, and the loop goes on,
                // while both live.
                down = hero(i).dead ? hero(i) : down;
            }
        }
        assertEquals(0, down.getStat(3, 0));
        open(4);
        pick(row(4));
        assertEquals(5, list.getListIndex(list.depth));
        // The revive item lists only dead heroes, so the one fallen hero is the only target.
        assertEquals("dead heroes only", 1, list.getList(list.depth).size());
        pick(0);
        assertFalse(down.dead);
        assertEquals(60, down.getStat(3, 0));
        assertEquals(0, Assets.getItem(4).count);
        h.press(7);
    }

    @Test
    public void z_aFailedLoadShowsItsMessageThenResets() throws Exception {
        // With the store of slot 1 gone, the load finds no save, shows 没有存档 and then resets the
        // game.
        RecordStore.deleteRecordStore("record1");
        open(6);
        pick(0);
        pick(0);
        assertEquals("没有存档", message());
        assertTrue("the reset waits for the message", h.game() == g && !g.dialog.isClosed());
        // The reset makes a new game object, which is how the wait sees that it has happened.
        h.waitUntil("the reset", () -> h.game() != g, 64);
    }
}
