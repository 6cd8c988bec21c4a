package unnamed;

import org.junit.Test;

public class ScratchCTest {
    @Test
    public void explore() {
        Harness h = Harness.start();
        h.answerSoundPrompt(1);
        h.frames(4);
        h.press(6);
        GameCanvas g = h.game();
        h.waitUntil("the field", () -> g.screenId == 4, 64);
        h.waitUntil("narration over", () -> !g.typing, 16 * 12);
        for (int i = 0; i < 10 && (g.modalCount > 0 || !g.dialog.isClosed()); i++) { h.press(6); h.frames(4); }
        System.out.println("party " + g.cards.size() + " gold " + g.gold + " modal " + g.modalCount + " lock " + g.inputLockCount + " scene " + g.sceneId);
        h.saveScreen("/tmp/cshots/field.png");
        System.out.println("pause " + g.pauseCount + " typing " + g.typing);
        for (int i = 0; i < 300 && g.pauseCount > 0; i++) { h.frames(1); if (!g.dialog.isClosed()) h.press(6); }
        System.out.println("pause " + g.pauseCount + " typing " + g.typing);
        h.hold(1, 8);
        h.frames(4);
        System.out.println("screen " + g.screenId);
        h.saveScreen("/tmp/cshots/menu.png");
        h.press(3); h.press(6); h.frames(3);
        h.saveScreen("/tmp/cshots/status.png");
        h.press(7); h.press(3); h.press(6); h.frames(3);
        h.saveScreen("/tmp/cshots/equip.png");
        h.press(6); h.frames(3);
        h.saveScreen("/tmp/cshots/equip2.png");
        h.press(7); h.press(7); h.press(3); h.press(6); h.frames(3);
        h.saveScreen("/tmp/cshots/magic.png");
        h.press(7); h.press(3); h.press(6); h.frames(3);
        h.saveScreen("/tmp/cshots/items.png");
        h.press(6); h.frames(3);
        h.saveScreen("/tmp/cshots/items2.png");
    }
}
