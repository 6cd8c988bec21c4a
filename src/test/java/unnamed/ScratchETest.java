package unnamed;

import org.junit.Test;

public class ScratchETest {
    static void walk(Harness h, GameCanvas g, String tag) {
        String last = null;
        for (int i = 0; i < 16 * 40 && !(UpgradeManager.isIdle() && last != null && g.screenId == 4); i++) {
            h.frames(1);
            Object t = g.dialog.isClosed() ? null : Harness.field(g.dialog, "text");
            if (t != null && !t.equals(last)) { System.out.println("E: " + tag + " f" + i + " scr " + g.screenId + " idle " + UpgradeManager.isIdle() + ": " + t); last = (String) t; h.saveScreen("/tmp/eshots/" + tag + i + ".png"); }
            if (i % 8 == 0 && !g.dialog.isClosed()) { h.press(Harness.field(g.dialog, "options") != null ? 0 : 6); }
        }
    }

    @Test
    public void run() throws Exception {
        Harness h = Harness.start();
        h.answerSoundPrompt(1);
        h.frames(4);
        h.press(6);
        GameCanvas g = h.game();
        h.waitUntil("the field", () -> g.screenId == 4, 64);
        h.waitUntil("narration over", () -> !g.typing, 16 * 12);
        for (int i = 0; i < 20 && g.modalCount > 0; i++) { h.press(6); h.frames(10); }
        Card hero = (Card) g.cards.elementAt(0);
        hero.setStat(0, 0, 5, true);
        g.changeScene(new String[] {"battle", "0", "1", "100", "0"}, true);
        h.frames(20);
        h.press(8);
        walk(h, g, "cap");
        System.out.println("E: flags " + UpgradeManager.isFlagSet(2) + " level " + hero.getStat(0, 0) + " screen " + g.screenId);
        hero.setStat(3, 0, 1, true);
        g.changeScene(new String[] {"battle", "0", "1", "102", "4"}, true);
        h.frames(20);
        h.press(8);
        walk(h, g, "rev");
        System.out.println("E: screen " + g.screenId + " dead " + hero.dead + " hp " + hero.getStat(3, 0));
    }
}
