/*
 * Starts the program once with no records and runs the title's tests in name order. The tests
 * share the harness and the title's menu, so each leaves the menu back at depth 0 for the next
 * one. choose rotates the carousel to the entry with a given action code. level reads
 * SoundPlayer's private level, which is volumeLevel times 33.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The title's jobs on a first start (no records), one game played in order: the sound prompt,
 * help, volume, loading an empty slot, and leaving with the farewell text, which saves the
 * settings.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    static Harness h;
    /**
     * Set in test a, after the sound prompt has been answered, and used by every later test.
     */
    static ListMenu menu;

    @BeforeClass
    public static void start() {
        h = Harness.start();
    }

    static int level() {
        return (Integer) Harness.staticField(SoundPlayer.class, "level");
    }

    /** Moves the carousel to the entry with that entryActions code, presses OK. */
    static void choose(int code) {
        // Key 5 turns the top level of the carousel until the entry's action code matches.
        while (GameConfig.entryActions[menu.getItemIndex(0)] != code) {
            h.press(5);
        }
        h.press(6);
        h.frames(2);
    }

    @Test
    public void a_soundOnSetsTheLevelAndStartsTheMusic() {
        assertEquals("first start", 2, GameCanvas2.volumeLevel);
        h.answerSoundPrompt(0);
        // Level 2 becomes 2 * 33 = 66.
        assertEquals(2 * 33, level());
        assertEquals("0.mid", SoundPlayer.getCurrent());
        menu = (ListMenu) Harness.field(h.title(), "menu");
        h.frames(2);
        assertEquals("no save: the cursor on the first entry", 0, menu.getItemIndex(0));
    }

    @Test
    public void b_helpScrollsAndOkGoesBack() {
        choose(9);
        assertEquals(2, menu.getListIndex(menu.depth));
        TitleScreen title = h.title();
        h.hold(3, 12);
        int down = (Integer) Harness.field(title, "scrollOffset");
        assertTrue("down scrolls the text up", down < 0);
        // Holding up for 30 frames, longer than the 12 frames down, shows that the offset stops at
        // 0.
        h.hold(2, 30);
        assertEquals(0, Harness.field(title, "scrollOffset"));
        h.press(6);
        assertEquals(0, menu.depth);
    }

    @Test
    public void c_volumeSetsLevelAndRestartsMusic() {
        choose(3);
        assertEquals(3, menu.getListIndex(menu.depth));
        assertEquals("the cursor on the level now", 2, menu.getItemIndex(menu.depth));
        // The cursor starts on level 2, so one press of key 2 moves it to 1. OK then sets 1 * 33 =
        // 33.
        h.press(2);
        h.press(6);
        assertEquals(33, level());
        assertEquals(1, GameCanvas2.volumeLevel);
        assertEquals("0.mid", SoundPlayer.getCurrent());
        assertEquals(0, menu.depth);
    }

    @Test
    public void d_anEmptySlotShowsTheLoadMessage() {
        choose(2);
        assertEquals(1, menu.getListIndex(menu.depth));
        h.press(6);
        assertFalse("a message", h.game().dialog.isClosed());
        // The dialog's text must equal what loadSlot returns for the empty slot 1.
        assertEquals("what loading says", h.game().loadSlot(1, null), Harness.field(h.game().dialog, "text"));
        h.waitUntil("the message closes by itself", () -> h.game().dialog.isClosed(), 40);
        assertEquals("still on the title", 0, h.game().screenId);
        h.press(7);
        assertEquals(0, menu.depth);
    }

    @Test
    public void e_exitShowsTheFarewellQuitsAndSavesSettings() {
        choose(10);
        h.waitUntil("the program quits", h::ended, 60);
        assertEquals(GameConfig.outroText, Harness.field(h.game().dialog, "text"));
        // The first byte is volumeLevel, which test c left at 1. The second is the sound flag from
        // 开启声音.
        assertArrayEquals("volumeLevel, sound flag", new byte[] {1, 1}, GameUtils.loadRecord("config"));
    }

    @Test
    public void f_slotLabelsShowHoursAndMinutes() {
        assertEquals("under a minute shows a minute", "0:1", GameUtils.formatTime(59000L));
        // 3725 s is 1 h 2 min 5 s, so the seconds are dropped and it shows "1:2".
        assertEquals("1:2", GameUtils.formatTime((3600L + 125L) * 1000L));
        assertEquals("minutes wrap at the hour", "2:0", GameUtils.formatTime(7200000L));
        // 150 h is shown as 99.
        assertEquals("hours stop at 99", "99:0", GameUtils.formatTime(150L * 3600000L));
    }
}
