/*
 * Plays one new game's shop in a fixed order. The tests run by name (a_ to f_) and share the
 * harness, the canvas and the shop's list as static fields, so each test starts where the one
 * before it stopped. sell walks to the shop keeper and opens the selling list, and shop opens the
 * buying list the way a field script does. pick steps the cursor to a row and presses OK, and row
 * finds an item's position in the top list.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

/**
 * The shop, one game played in order from a new game: the shop keeper's selling (60% of the
 * price, the list rebuilt, the gold cap), then buying as a field script opens it (the price, the
 * gold check, the 99 cap) and back to the field.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    /**
     * These are set once in start and shared by every test, so the tests depend on the name order.
     */
    static Harness h;
    static GameCanvas g;
    static ListMenu list;

    @BeforeClass
    public static void start() {
        h = Harness.start();
        g = MenuTest.toField(h);
        // The shop's list is a private field, so it is read through Harness.field.
        list = (ListMenu) Harness.field(g.shop, "menu");
    }

    /** Runs the shop command as a field trigger would. */
    static void shop(String... command) {
        // The new game's field is already showing, so the scene change goes straight to the shop,
        // screen 2, within 16 frames.
        g.changeScene(command, true);
        h.waitUntil("the shop", () -> g.screenId == 2, 16);
        h.frames(2);
    }

    /** OK on a row of the list showing, after the cursor is moved there. */
    static void pick(int row) {
        // The row is a position in the list at the current depth. Key 3 steps the cursor down.
        while (list.getItemIndex(list.depth) != row) {
            h.press(3);
        }
        h.press(6);
        h.frames(2);
    }

    /**
     * Gives the item's position in the top-level list, or -1 once the item is gone, which is how a
     * sold-out item is checked.
     */
    static int row(int id) {
        Vector items = list.getList(0);
        for (int i = 0; i < items.size(); i++) {
            if (((ItemRef) items.elementAt(i)).id == id) {
                return i;
            }
        }
        return -1;
    }

    static String message() {
        return (String) Harness.field(g.dialog, "text");
    }

    @Test
    public void a_theShopKeeperBuysAtSixtyPercent() {
        sell(1);
        assertEquals("卖出 or 取消", 2, list.getListIndex(list.depth));
        pick(0);
        // 500 gold at the start plus 60% of the item's price of 30 gives 500 + 18 = 518.
        assertEquals(500 + 30 * 60 / 100, g.gold);
        assertEquals(4, Assets.getItem(1).count);
        // Key 7 leaves the shop, and the keeper's closing word shows on the field, screen 4.
        h.press(7);
        h.waitUntil("the word after", () -> g.screenId == 4 && !g.dialog.isClosed(), 16);
        assertEquals("(店主：)欢迎下次再来。", message());
        MenuTest.free(h);
    }

    @Test
    public void b_aSalePastTheGoldCapIsPaidInOnlyAfterAPaidText() {
        // UpgradeTest.flow drives the dialog through UpgradeTest's own static h and g, so both
        // must point at this game.
        UpgradeTest.h = h;
        UpgradeTest.g = g;
        String[] upgradeTexts = GameConfig.soundNames;
        sell(4);
        pick(0);
        assertEquals(Arrays.asList(upgradeTexts[6], "是否开启?", upgradeTexts[7], "是否开启?", UpgradeTest.FAILED), UpgradeTest.flow(0, 0));
        // The failed flow keeps 518: nothing was paid in, yet the item is gone.
        assertEquals("nothing paid in", 518, g.gold);
        assertEquals("sold all the same: off the list", -1, row(4));
        assertFalse(UpgradeManager.isFlagSet(5));

        // the bag's 铁剑; the worn one stays, off the list
        Connection.accept();
        pick(row(10));
        pick(0);
        assertEquals(Arrays.asList(upgradeTexts[6], "是否开启?", upgradeTexts[7], "是否开启?", UpgradeTest.PAID, upgradeTexts[8]), UpgradeTest.flow(0, 0));
        // The accepted text pays the 60 in.
        assertEquals("the sale paid in", 518 + 60, g.gold);
        assertTrue(UpgradeManager.isFlagSet(5));
        assertEquals(1, Assets.getItem(10).count);
        assertEquals(-1, row(10));
        assertEquals(10, ((Card) g.cards.elementAt(0)).equipped[0]);
        // Clears the messages recorded after Connection.accept(), as UpgradeTest's @After does.
        Connection.sent = null;
        h.press(7);
        MenuTest.free(h);
    }

    /** Walks into the shop keeper from the new game's start, takes 卖 and picks the item. */
    static void sell(int id) {
        // The first call starts from the new game's spot. The second finds the party already
        // beside the keeper, at column 15.
        if (g.getActor(0).column != 15) {
            h.walk(5, 15, 10);
        }
        // Key 2 walks into the keeper until the keeper's dialog opens.
        h.walkUntil(2, () -> !g.dialog.isClosed());
        h.readPages(0);
        h.press(5);
        h.press(0); // 卖
        h.waitUntil("the shop", () -> g.screenId == 2, 16);
        assertFalse(g.shop.buying);
        h.frames(2);
        // The list is rebuilt after each sale, so the row is looked up by id each time.
        pick(row(id));
    }

    @Test
    public void c_buyTakesThePriceAndAddsOne() {
        shop("shop", "1", "1", "2", "10");
        assertEquals(3, list.getList(0).size());
        int gold = g.gold, count = Assets.getItem(1).count;
        pick(0);
        // The first pick only opens the confirm list. The second pick buys.
        assertEquals("购买 or 取消", 1, list.getListIndex(list.depth));
        pick(0);
        assertEquals(gold - 30, g.gold);
        assertEquals(count + 1, Assets.getItem(1).count);
        // After buying, the cursor returns to the item list, depth 0.
        assertEquals(0, list.depth);
        pick(0);
        pick(1);
        assertEquals("取消 buys nothing", gold - 30, g.gold);
        assertEquals(0, list.depth);
    }

    @Test
    public void d_shortGoldBuysNothing() {
        // 29 is one under the 30 that test c took.
        g.gold = 29;
        int count = Assets.getItem(1).count;
        // A single pick is enough: the gold check comes when the row is chosen, before the 购买
        // list.
        pick(0);
        assertEquals("余额不足", message());
        MenuTest.free(h);
        h.frames(2);
        assertEquals(0, list.depth);
        assertEquals(29, g.gold);
        assertEquals(count, Assets.getItem(1).count);
    }

    @Test
    public void e_the99CapBuysNothing() {
        // 500 gold, so only the cap can stop this purchase.
        g.gold = 500;
        Assets.addItem(2, 200);
        assertEquals("counts stop at 99", 99, Assets.getItem(2).count);
        pick(1);
        assertEquals("已达该物品上限", message());
        MenuTest.free(h);
        h.frames(2);
        assertEquals(0, list.depth);
        assertEquals(500, g.gold);
    }

    @Test
    public void f_backReturnsToTheField() {
        h.press(7);
        assertEquals(4, g.screenId);
    }
}
