package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

/**
 * A paid unlock lasts: the "kos" record a paid flow wrote (one byte a flag) is read at the start,
 * so an unlocked save slot opens with no offer.
 */
public class UpgradeKeptTest {
    @Test
    public void anUnlockKeptInTheRecordHoldsAfterAStart() {
        // The record has one byte per flag. Flag 0 is the one save slot 1 asks for, as
        // UpgradeTest's a_ shows.
        byte[] kos = new byte[20];
        kos[0] = 1;
        Harness h = Harness.start(Collections.singletonMap("kos", kos));
        UpgradeTest.h = h;
        UpgradeTest.g = MenuTest.toField(h);
        assertTrue(UpgradeManager.isFlagSet(0));
        assertFalse(UpgradeManager.isFlagSet(1));
        UpgradeTest.slot(1);
        ListMenu list = UpgradeTest.menuList();
        // List 6 is the slot's confirm list, reached with no flow running.
        assertEquals("the confirm list, no offer", 6, list.getListIndex(list.depth));
        assertTrue(UpgradeManager.isIdle());
    }
}
