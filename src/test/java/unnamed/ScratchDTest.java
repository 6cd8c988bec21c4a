package unnamed;

import org.junit.Test;

public class ScratchDTest {
    @Test
    public void run() throws Exception {
        Harness h = Harness.start();
        GameCanvas game = h.game();
        h.answerSoundPrompt(0);
        h.frames(2);
        game.changeScene(new String[]{"join", "1"}, true); game.changeScene(new String[]{"join", "2"}, true);
        h.frames(3);
        System.out.println("party " + game.cards.size() + " lock " + game.inputLockCount);
        game.changeScene(new String[]{"battle", "1", "0", "100", "0", "1"}, true);
        h.waitUntil("battle", () -> game.screenId == 3, 50);
        h.frames(3);
        h.saveScreen("/tmp/d/b0.png");
        System.out.println("notices " + ((RingBuffer) Harness.field(game.battle, "notices")).size + " dialog closed " + game.dialog.isClosed() + " pending " + game.battle.pendingDialogs.size);
        for (int i = 0; i < 400 && game.screenId == 3; i++) {
            h.press(6);
            if (i % 10 == 0) h.saveScreen("/tmp/d/b" + i + ".png");
        }
        System.out.println("screen " + game.screenId + " result " + game.result + " lock " + game.inputLockCount + " modal " + game.modalCount);
        for (int i = 0; i < game.cards.size(); i++) {
            Card c = (Card) game.cards.elementAt(i);
            System.out.println(c.displayName + " lv " + c.getStat(0,0) + " exp " + c.getStat(1,4) + "/" + c.getStat(1,0) + " hp " + c.getStat(3,0) + " dead " + c.dead);
        }
    }
}
