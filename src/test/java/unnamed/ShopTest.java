package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The shop a field script opens, one game played in order from a new game: buying (the price,
 * the gold check, the 99 cap), back to the field, selling (60% of the price, the list rebuilt,
 * the gold cap).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    static Harness h;
    static GameCanvas g;
    static ListMenu list;

    @BeforeClass
    public static void start() {
        h = Harness.start();
        g = MenuTest.toField(h);
        list = (ListMenu) Harness.field(g.shop, "menu");
    }

    /** Runs the shop command as a field trigger would. */
    static void shop(String... command) {
        g.changeScene(command, true);
        h.waitUntil("the shop", () -> g.screenId == 2, 16);
        h.frames(2);
    }

    /** OK on a row of the list showing, after the cursor is moved there. */
    static void pick(int row) {
        while (list.getItemIndex(list.depth) != row) {
            h.press(3);
        }
        h.press(6);
        h.frames(2);
    }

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
    public void a_buyTakesThePriceAndAddsOne() {
        shop("shop", "1", "1", "2", "10");
        assertEquals(3, list.getList(0).size());
        int gold = g.gold, count = Assets.getItem(1).count;
        pick(0);
        assertEquals("购买 or 取消", 1, list.getListIndex(list.depth));
        pick(0);
        assertEquals(gold - 30, g.gold);
        assertEquals(count + 1, Assets.getItem(1).count);
        assertEquals(0, list.depth);
        pick(0);
        pick(1);
        assertEquals("取消 buys nothing", gold - 30, g.gold);
        assertEquals(0, list.depth);
    }

    @Test
    public void b_shortGoldBuysNothing() {
        g.gold = 29;
        int count = Assets.getItem(1).count;
        pick(0);
        assertEquals("余额不足", message());
        MenuTest.free(h);
        h.frames(2);
        assertEquals(0, list.depth);
        assertEquals(29, g.gold);
        assertEquals(count, Assets.getItem(1).count);
    }

    @Test
    public void c_the99CapBuysNothing() {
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
    public void d_backReturnsToTheField() {
        h.press(7);
        assertEquals(4, g.screenId);
    }

    @Test
    public void e_sellPaysSixtyPercentAndRebuildsTheList() {
        // two 铁剑, one of them worn: one can be sold
        Card li = (Card) g.cards.elementAt(0);
        assertEquals(10, li.equipped[0]);
        Assets.addItem(10, 1);
        shop("shop", "0");
        assertEquals(2, Assets.getItem(10).count - Assets.getItem(10).maxCount);
        int gold = g.gold;
        pick(row(4));
        assertEquals("卖出 or 取消", 2, list.getListIndex(list.depth));
        pick(0);
        assertEquals(gold + 300 * 60 / 100, g.gold);
        assertEquals(0, Assets.getItem(4).count);
        assertEquals("none left: off the list", -1, row(4));
        pick(row(10));
        pick(0);
        pick(row(10));
        pick(0);
        assertEquals(gold + 180 + 60 + 60, g.gold);
        assertEquals("the worn one stays", 1, Assets.getItem(10).count);
        assertEquals("only a worn one left: off the list", -1, row(10));
        assertEquals(10, li.equipped[0]);
    }

    @Test
    public void f_pastTheGoldCapTheUnlockIsOffered() {
        g.gold = GameCanvas.GOLD_CAP - 10;
        int count = Assets.getItem(1).count;
        pick(row(1));
        pick(0);
        assertFalse("mode 5 runs", UpgradeManager.isIdle());
        assertEquals(count - 1, Assets.getItem(1).count);
        MenuTest.free(h);
        assertEquals("否: the gold stays as it was", GameCanvas.GOLD_CAP - 10, g.gold);
        assertFalse(UpgradeManager.isFlagSet(5));
        assertTrue(g.spendGold(10));
        assertFalse(g.spendGold(1));
    }
}
