package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

/**
 * The paid unlocks (UpgradeManager) from their callers, played from a new game with the shipped
 * triggers (a game end starts the next one): each flow's texts and questions in order, the
 * purchase failing on the emulator, which has no sms protocol, and passing only once the test
 * itself opens one (Connection.accept()). The battles are the warrior's and the chief's in the
 * wilds, fought with the auto key.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpgradeTest {
    /**
     * These are shared by the tests, which run in name order. Each test plays on from the state
     * the one before left.
     */
    static Harness h;
    static GameCanvas g;
    static final String FAILED = "短信发送失败", PAID = "成功缴费2元";
    /**
     * The flows' texts are read from GameConfig.soundNames, at the indexes the asserts use.
     */
    static String[] upgradeTexts;
    static final String CAP = "(系统提示: )角色已达到(2)等级上限";

    @BeforeClass
    public static void start() {
        h = Harness.start();
        g = MenuTest.toField(h);
        upgradeTexts = GameConfig.soundNames;
    }

    @After
    public void refuse() {
        // Putting sent back to null makes texts fail again. A test that needs a pass has to call
        // Connection.accept() itself.
        Connection.sent = null;
    }

    @Test
    public void a_lockedSaveSlotsAreOpenedOnlyByAPaidText() {
        // The serial goes up by one for each text tried, whether it fails or passes.
        int serial = GameUtils.loadInt("serial");
        slot(1);
        assertEquals(Arrays.asList(upgradeTexts[11], "是否开启?", FAILED), flow(0));
        assertFalse(UpgradeManager.isFlagSet(0));
        assertNull("no flag kept", GameUtils.loadRecord("kos"));
        assertEquals("nothing paid", 0, GameUtils.loadInt("limit"));
        assertEquals("the serial counts the try", serial + 1, GameUtils.loadInt("serial"));
        assertEquals("the menu holds again", 0, g.inputLockCount);

        Connection.accept();
        slot(2);
        assertEquals(Arrays.asList(upgradeTexts[11], "是否开启?", PAID, "存档开启"), flow(0));
        assertTrue(UpgradeManager.isFlagSet(1));
        assertFalse(UpgradeManager.isFlagSet(0));
        assertEquals(1, GameUtils.loadRecord("kos")[1]);
        assertEquals(2, GameUtils.loadInt("limit"));
        assertEquals(serial + 2, GameUtils.loadInt("serial"));
        // the SMS parameters come from the MIDlet's properties (Harness's JAD)
        assertEquals(1, Connection.sent.size());
        assertEquals("sms://10660000", Connection.sent.get(0)[0]);
        // The serial that was just used, serial + 2, is carried in the text.
        assertEquals("BUY 42 " + GameConfig.footerText + " Z600 c1 c2 ic t1 10001 09 0" + (serial + 2) + " Z600",
                Connection.sent.get(0)[1]);
        // the slot now opens its confirm list, without the flow
        slot(2);
        ListMenu list = menuList();
        assertEquals(6, list.getListIndex(list.depth));
        assertTrue(UpgradeManager.isIdle());
        // Key 7 backs out until the field (screen 4) shows.
        while (g.screenId != 4) {
            h.press(7);
        }
    }

    @Test
    public void b_aNewPartyLosesToTheChiefIsOfferedAReviveThenTheGameEnds() {
        // a_ left the new game's party as it was: to the wilds, then left along the wall to the chief
        h.walkUntil(2, () -> g.sceneId == 2);
        challenge(4);
        assertEquals("a defeat offers the revive", 1, g.stage);
        Connection.accept();
        flowStarts();
        assertEquals(Arrays.asList(upgradeTexts[0], "是否复活?", PAID), flow(0));
        h.waitUntil("revived", () -> !((Card) g.cards.elementAt(0)).dead, 64);
        assertEquals("the battle goes on", 3, g.screenId);
        assertEquals(1, Connection.sent.size());
        // beaten again, unpaid: the loss ends the game
        Connection.sent = null;
        flowStarts();
        assertEquals(Arrays.asList(upgradeTexts[0], "是否复活?", FAILED), flow(0));
        // Presses OK up to 32 times while the battle screen (3) lasts.
        for (int i = 0; i < 32 && g.screenId == 3; i++) {
            h.press(6);
        }
        // A result of 0 is a game over, and 1 a cleared game, as in c_.
        assertEquals("游戏结束", 0, Harness.field(Harness.field(g.screens[0], "current"), "result"));
        newGame();
    }

    @Test
    public void c_aPartyOfLevel2BeatsTheChiefAndCompletesTheGame() {
        warrior();
        h.walk(3, 15, 17);
        challenge(4);
        flowStarts();
        // at the cap: the breakthrough offer, 否, then the script's end
        assertEquals(Arrays.asList(CAP, "是否突破?"), flow(1));
        fight(() -> g.screenId == 0);
        assertEquals("游戏通关", 1, Harness.field(Harness.field(g.screens[0], "current"), "result"));
        newGame();
    }

    @Test
    public void d_theLevelCapIsBrokenOnlyByAPaidText() {
        warrior();
        // 否 to the first question ends it: nothing is sent
        int serial = GameUtils.loadInt("serial");
        challenge(2);
        flowStarts();
        assertEquals(Arrays.asList(CAP, "是否突破?"), flow(1));
        assertEquals(serial, GameUtils.loadInt("serial"));
        toField();

        challenge(2);
        flowStarts();
        // This answers 是 to both questions, which leads to a text. The text fails because nothing
        // was accepted.
        assertEquals(Arrays.asList(CAP, "是否突破?", upgradeTexts[1], "是否突破?", FAILED), flow(0, 0));
        assertFalse(UpgradeManager.isFlagSet(2));
        toField();

        Connection.accept();
        challenge(2);
        flowStarts();
        assertEquals(Arrays.asList(CAP, "是否突破?", upgradeTexts[1], "是否突破?", PAID,
                "(系统提示：)您已经永久突破2级上限，祝您游戏愉快！"), flow(0, 0));
        assertTrue(UpgradeManager.isFlagSet(2));
        assertEquals(1, GameUtils.loadRecord("kos")[2]);
        toField();
    }

    // ---- playing ----

    /**
     * Plays the running unlock flow to its end, answering its questions in turn (0 是, 1 否), and
     * gives the texts it showed.
     */
    static List<String> flow(int... answers) {
        // Allows up to 30 seconds for a flow to begin.
        h.waitUntil("the flow", () -> !UpgradeManager.isIdle(), 16 * 30);
        List<String> seen = new ArrayList<>();
        Object last = null;
        int answered = 0;
        // This loop is also bounded at 30 seconds, and stops as soon as the flow is idle.
        for (int i = 0; i < 16 * 30 && !UpgradeManager.isIdle(); i++) {
            h.frames(1);
            DialogBox d = g.dialog;
            Object text = Harness.field(d, "text");
            if (d.isClosed()) {
                continue;
            }
            // Texts are compared by reference, so each text the dialog is given is recorded once
            // while it stays.
            if (text != last) {
                // The soft-key hint is removed so the lists compare against the bare texts.
                seen.add(((String) text).replace("按(左软键)选择", ""));
                last = text;
            }
            // Keys wait while a text is timed, which closes by itself, or still revealing.
            if (!(Boolean) Harness.field(d, "timed") && !(Boolean) Harness.field(d, "revealing")) {
                if (Harness.field(d, "options") == null) {
                    h.press(6);
                } else {
                    // Answers are taken in order. A flow that asks more questions than were given
                    // fails here on the array index.
                    if (answers[answered++] == 1) {
                        // Key 5 moves the cursor to 否 before key 0 confirms.
                        h.press(5);
                    }
                    h.press(0);
                }
            }
        }
        assertTrue("the flow ended", UpgradeManager.isIdle());
        // A flow that asks fewer questions than were given fails here.
        assertEquals("every question answered", answers.length, answered);
        return seen;
    }

    /** Picks save slot row (0 to 2) on the pause menu's save page. */
    static void slot(int row) {
        // Opens the pause menu with key 1 unless it is already showing.
        if (g.screenId != 1) {
            h.press(1);
            h.waitUntil("the pause menu", () -> g.screenId == 1, 16);
        }
        ListMenu list = menuList();
        // Backs out to the top level so that item 5, the save page, can be reached.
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

    /** After a game end: the intro, the title, and a new game's field. */
    static void newGame() {
        GameCanvas last = g;
        // A game end brings a new GameCanvas. The wait lasts up to 4 seconds for one other than
        // the last.
        h.waitUntil("a new game", () -> h.game() != last && h.game() != null, 16 * 4);
        g = MenuTest.toField(h);
    }

    /** Walks into an actor with the key and takes on its fight (是). */
    static void challenge(int key) {
        h.walkUntil(key, () -> !g.dialog.isClosed());
        h.readPages(0);
        h.press(0);
        h.waitUntil("the battle", () -> g.screenId == 3, 32);
    }

    /** From the village's start: the wilds, and the warrior's fight won, which gives level 2. */
    static void warrior() {
        h.walkUntil(2, () -> g.sceneId == 2);
        h.walk(5, 15, 17);
        challenge(2);
        toField();
        // The warrior's win leaves the first card at 2, the first cap.
        assertEquals("the first cap", 2, ((Card) g.cards.elementAt(0)).getStat(0, 0));
    }

    /** Fights with the auto key, reading the battle's texts and notices, until the condition holds. */
    static void fight(BooleanSupplier until) {
        // This is bounded at 60 seconds of frames, and the assert below fails if the condition
        // never holds.
        for (int i = 0; i < 16 * 60 && !until.getAsBoolean(); i++) {
            // OK moves through open texts and pending notices. Otherwise key 8 fights, but only
            // outside menuMode 1 and when there is a target.
            if (!g.dialog.isClosed() || ((RingBuffer) Harness.field(g.battle, "notices")).size > 0) {
                h.press(6);
            } else if ((Integer) Harness.field(g.battle, "menuMode") != 1
                    && Harness.field(g.battle, "activeTarget") != null) {
                h.press(8);
            }
            h.frames(1);
        }
        assertTrue("the fight went on too long", until.getAsBoolean());
    }

    static void flowStarts() {
        // Fights until an unlock flow begins, which is where the offers appear.
        fight(() -> !UpgradeManager.isIdle());
    }

    /** Plays out the battle and what follows it until the field is free. */
    static void toField() {
        fight(() -> g.screenId == 4);
        MenuTest.free(h);
    }
}
