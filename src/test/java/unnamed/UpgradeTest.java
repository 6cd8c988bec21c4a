package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

/**
 * The paid unlocks (UpgradeManager) from their callers, one game for the class: each flow's
 * texts and questions in order, the purchase failing on the emulator, which has no sms protocol,
 * and passing only once the test itself opens one (Connection.accept()).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpgradeTest {
    static Harness h;
    static GameCanvas g;
    static final String FAILED = "短信发送失败", PAID = "成功缴费2元";
    static String[] S;

    @BeforeClass
    public static void start() {
        h = Harness.start();
        g = MenuTest.toField(h);
        S = GameConfig.soundNames;
    }

    @After
    public void refuse() {
        Connection.sent = null;
    }

    @Test
    public void a_lockedSaveSlotsAreOpenedOnlyByAPaidText() {
        int serial = GameUtils.loadInt("serial");
        slot(1);
        assertEquals(Arrays.asList(S[11], "是否开启?", FAILED), flow(0));
        assertFalse(UpgradeManager.isFlagSet(0));
        assertNull("no flag kept", GameUtils.loadRecord("kos"));
        assertEquals("nothing paid", 0, GameUtils.loadInt("limit"));
        assertEquals("the serial counts the try", serial + 1, GameUtils.loadInt("serial"));
        assertEquals("the menu holds again", 0, g.inputLockCount);

        Connection.accept();
        slot(2);
        assertEquals(Arrays.asList(S[11], "是否开启?", PAID, "存档开启"), flow(0));
        assertTrue(UpgradeManager.isFlagSet(1));
        assertFalse(UpgradeManager.isFlagSet(0));
        assertEquals(1, GameUtils.loadRecord("kos")[1]);
        assertEquals(2, GameUtils.loadInt("limit"));
        assertEquals(serial + 2, GameUtils.loadInt("serial"));
        // the SMS parameters come from the MIDlet's properties (Harness's JAD)
        assertEquals(1, Connection.sent.size());
        assertEquals("sms://10660000", Connection.sent.get(0)[0]);
        assertEquals("BUY 42 " + GameConfig.footerText + " Z600 c1 c2 ic t1 10001 09 0" + (serial + 2) + " Z600",
                Connection.sent.get(0)[1]);
        // the slot now opens its confirm list, without the flow
        slot(2);
        ListMenu list = menuList();
        assertEquals(6, list.getListIndex(list.depth));
        assertTrue(UpgradeManager.isIdle());
        while (g.screenId != 4) {
            h.press(7);
        }
    }

    @Test
    public void b_theLevelCapIsBrokenOnlyByAPaidText() {
        Card hero = party();
        hero.setStat(0, 0, GameConfig.intList[0], true);
        String cap = "(系统提示: )角色已达到(" + GameConfig.intList[0] + ")等级上限";
        win("battle 0 0 100 0");
        // 否 to the first question ends it: nothing is sent
        int serial = GameUtils.loadInt("serial");
        assertEquals(Arrays.asList(cap, "是否突破?"), flow(1));
        assertEquals(serial, GameUtils.loadInt("serial"));
        toField();

        win("battle 0 0 100 0");
        assertEquals(Arrays.asList(cap, "是否突破?", S[1], "是否突破?", FAILED), flow(0, 0));
        assertFalse(UpgradeManager.isFlagSet(2));
        toField();

        Connection.accept();
        win("battle 0 0 100 0");
        assertEquals(Arrays.asList(cap, "是否突破?", S[1], "是否突破?", PAID,
                "(系统提示：)您已经永久突破" + GameConfig.intList[0] + "级上限，祝您游戏愉快！"), flow(0, 0));
        assertTrue(UpgradeManager.isFlagSet(2));
        assertEquals(1, GameUtils.loadRecord("kos")[2]);
        toField();
    }

    @Test
    public void c_goldOverTheCapIsPaidInOnlyAfterAPaidText() {
        party();
        g.gold = GameCanvas.GOLD_CAP - 5;
        win("battle 0 0 100 0");
        List<String> texts = Arrays.asList(S[6], "是否开启?", S[7], "是否开启?", FAILED);
        assertEquals(texts, flow(0, 0));
        assertEquals("nothing paid in", GameCanvas.GOLD_CAP - 5, g.gold);
        assertFalse(UpgradeManager.isFlagSet(5));
        toField();

        Connection.accept();
        win("battle 0 0 100 0");
        texts = Arrays.asList(S[6], "是否开启?", S[7], "是否开启?", PAID, S[8]);
        assertEquals(texts, flow(0, 0));
        assertEquals("the battle's 15 paid in", GameCanvas.GOLD_CAP + 10, g.gold);
        assertTrue(UpgradeManager.isFlagSet(5));
        toField();
    }

    @Test
    public void d_aLostBattleIsRevivedOnlyByAPaidText() {
        Card hero = party();
        Connection.accept();
        fall("battle 0 1 100 2");
        assertEquals(Arrays.asList(S[0], "是否复活?", PAID), flow(0));
        h.waitUntil("revived", () -> !hero.dead && hero.getStat(3, 0) > 0, 64);
        assertEquals("the battle goes on", 3, g.screenId);
        assertEquals(1, Connection.sent.size());
        // the monster wins again: unpaid, the loss ends the game
        Connection.sent = null;
        hero.setStat(3, 0, 1, true);
        fall(null);
        assertEquals(Arrays.asList(S[0], "是否复活?", FAILED), flow(0));
        for (int i = 0; i < 32 && g.screenId == 3; i++) {
            h.press(6);
        }
        assertEquals("the game end", 0, g.screenId);
    }

    // ---- playing ----

    /**
     * Plays the running unlock flow to its end, answering its questions in turn (0 是, 1 否), and
     * gives the texts it showed.
     */
    static List<String> flow(int... answers) {
        h.waitUntil("the flow", () -> !UpgradeManager.isIdle(), 16 * 30);
        List<String> seen = new ArrayList<>();
        Object last = null;
        int q = 0;
        for (int i = 0; i < 16 * 30 && !UpgradeManager.isIdle(); i++) {
            h.frames(1);
            DialogBox d = g.dialog;
            Object text = Harness.field(d, "text");
            if (d.isClosed()) {
                continue;
            }
            if (text != last) {
                seen.add(((String) text).replace("按(左软键)选择", ""));
                last = text;
            }
            if (!(Boolean) Harness.field(d, "timed") && !(Boolean) Harness.field(d, "awaitingInput")) {
                if (Harness.field(d, "options") == null) {
                    h.press(6);
                } else {
                    if (answers[q++] == 1) {
                        h.press(5);
                    }
                    h.press(0);
                }
            }
        }
        assertTrue("the flow ended", UpgradeManager.isIdle());
        assertEquals("every question answered", answers.length, q);
        return seen;
    }

    /** Picks save slot row (0 to 2) on the pause menu's save page. */
    static void slot(int row) {
        if (g.screenId != 1) {
            h.press(1);
            h.waitUntil("the pause menu", () -> g.screenId == 1, 16);
        }
        ListMenu list = menuList();
        while (list.depth > 0) {
            h.press(7);
        }
        while (list.getItemIndex(0) != 5) {
            h.press(3);
        }
        h.press(6);
        while (list.getItemIndex(list.depth) != row) {
            h.press(3);
        }
        h.press(6);
        h.frames(2);
    }

    static ListMenu menuList() {
        return (ListMenu) Harness.field(g.pauseMenu, "menuState");
    }

    /** A one-hero party, as a new game's "join 1" makes it. */
    static Card party() {
        g.cards.removeAllElements();
        g.changeScene(new String[] {"join", "1"}, true);
        h.waitUntil("the hero", () -> g.cards.size() == 1, 16);
        return (Card) g.cards.elementAt(0);
    }

    static void battle(String command) {
        if (command != null) {
            g.changeScene(command.split(" "), true);
            h.waitUntil("the battle", () -> g.screenId == 3, 32);
        }
        h.waitUntil("the fighters", () -> ((RingBuffer) Harness.field(g.battle, "combatants")).size > 1, 32);
    }

    /** Monsters of 1 HP that cannot dodge, beaten by the auto key. */
    static void win(String command) {
        battle(command);
        RingBuffer all = (RingBuffer) Harness.field(g.battle, "combatants");
        for (int i = 0; i < all.size; i++) {
            Card c = (Card) all.getAt(i);
            if (c.ally) {
                c.setStat(3, 0, 1, true);
                c.setStat(12, 0, 0, true);
            }
        }
        pressUntilFlow(true);
    }

    /** Every hero down once a monster acts. */
    static void fall(String command) {
        battle(command);
        h.waitUntil("a monster's turn", () -> {
            Card c = (Card) Harness.field(g.battle, "actingCombatant");
            if (g.dialog.isClosed() && c == null) {
                h.press(6);
            }
            return c != null && c.ally;
        }, 16 * 20);
        for (int i = 0; i < g.cards.size(); i++) {
            Card c = (Card) g.cards.elementAt(i);
            c.setStat(3, 0, 0, true);
            c.dead = true;
        }
        pressUntilFlow(false);
    }

    /** Reads the battle's notices (and turns auto fight on) until an unlock flow starts. */
    static void pressUntilFlow(boolean auto) {
        for (int i = 0; i < 16 * 20 && UpgradeManager.isIdle(); i++) {
            if (g.dialog.isClosed() && ((RingBuffer) Harness.field(g.battle, "notices")).size > 0) {
                h.press(6);
            } else if (auto && (Integer) Harness.field(g.battle, "menuMode") != 1
                    && Harness.field(g.battle, "activeTarget") != null) {
                h.press(8);
            }
            h.frames(1);
        }
    }

    static void toField() {
        for (int i = 0; i < 16 * 10 && g.screenId != 4; i++) {
            h.press(6);
        }
        h.waitUntil("the field", () -> g.screenId == 4 && g.dialog.isClosed(), 32);
    }
}
