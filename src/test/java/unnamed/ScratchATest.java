package unnamed;
import org.junit.Test;
public class ScratchATest {
    @Test public void shots() {
        Harness h = Harness.start();
        h.frames(3); h.saveScreen("/tmp/a-load.png");
        h.frames(20); h.saveScreen("/tmp/a-intro0.png");
        h.toSoundPrompt(); h.frames(3); h.saveScreen("/tmp/a-prompt.png");
        h.answerSoundPrompt(0);
        h.frames(40); h.saveScreen("/tmp/a-title.png");
        h.press(3); h.frames(10); h.saveScreen("/tmp/a-title2.png");
        for (int i=0;i<2;i++) h.press(3);
        h.press(6); h.frames(5); h.saveScreen("/tmp/a-help.png");
        h.hold(3, 20); h.saveScreen("/tmp/a-help2.png");
        h.press(6); h.frames(5); h.press(2); h.press(2); h.press(6); h.frames(5); h.saveScreen("/tmp/a-load-list.png");
        h.press(6); h.frames(3); h.saveScreen("/tmp/a-empty-msg.png");
    }
}
