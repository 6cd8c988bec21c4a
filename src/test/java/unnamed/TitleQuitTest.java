package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * 关闭声音 sets the level to 0: the title's music is asked for and plays nothing; the quit entry
 * ends the program at once and saves the settings.
 */
public class TitleQuitTest {
    @Test
    public void soundOffThenQuit() {
        Harness h = Harness.start();
        h.answerSoundPrompt(1);
        assertEquals(0, GameCanvas2.volumeLevel);
        assertEquals(0, Harness.staticField(SoundPlayer.class, "level"));
        assertEquals("0.mid", SoundPlayer.getCurrent());
        // At level 0 no player is made, even though a tune is named as current.
        assertNull("no player at level 0", Harness.staticField(SoundPlayer.class, "player"));

        ListMenu menu = (ListMenu) Harness.field(h.title(), "menu");
        h.frames(2);
        // Key 4 cycles the entries until one reaches the one whose action code is 11, the quit.
        while (GameConfig.entryActions[menu.getItemIndex(0)] != 11) {
            h.press(4);
        }
        h.press(6);
        h.waitUntil("the program quits", h::ended, 8);
        assertTrue("no farewell text", h.game().dialog.isClosed());
        // The record holds volumeLevel 0 and then the sound flag 1.
        assertArrayEquals(new byte[] {0, 1}, GameUtils.loadRecord("config"));
    }
}
