package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * A start after earlier plays: the settings come from the "config" record, the cursor starts on
 * the second entry since a save exists, and the save slot list shows the slot's play time and
 * loads it into the field.
 */
public class TitleSavedTest {
    @Test
    public void settingsAndASaveFromAnEarlierPlay() throws Exception {
        Map<String, byte[]> records = new HashMap<>();
        // This holds volume level 0 and sound flag 1, so the prompt opens on 关闭声音.
        records.put("config", new byte[] {0, 1});
        ByteArrayOutputStream slots = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(slots);
        // Slot 1 was used last. Slot one's time is 3720000 ms, which is 1 h 2 min and is shown as
        // "1:2".
        for (long counter : new long[] {1, 3720000L, 0, 0}) {
            out.writeLong(counter); // [0] last slot used, [1..3] play time
        }
        records.put("slots", slots.toByteArray());
        ByteArrayOutputStream save = new ByteArrayOutputStream();
        out = new DataOutputStream(save);
        out.writeLong(3720000L);
        out.writeInt(50); // gold
        GameUtils.writeIntArray(out, new int[] {1, 9, 10, 0}); // scene 1, cell (9, 10), facing up
        out.writeInt(0); // cards
        out.writeInt(0); // bag
        out.writeInt(0); // quest log
        // This is the save for slot 1, the slot that counter [0] names.
        records.put("record1", save.toByteArray());
        Harness h = Harness.start(records);

        h.toSoundPrompt();
        h.frames(2);
        ListMenu prompt = (ListMenu) Harness.field(h.title(), "soundMenu");
        assertEquals("level 0 read: 关闭声音 preselected", 1, prompt.getItemIndex(0));
        h.answerSoundPrompt(0);
        assertEquals("开启声音 raises level 0 to 1", 1, GameCanvas2.volumeLevel);
        // The player's level is 33 for each volume step, so step 1 gives 33.
        assertEquals(33, Harness.staticField(SoundPlayer.class, "level"));

        TitleScreen title = h.title();
        ListMenu menu = (ListMenu) Harness.field(title, "menu");
        assertEquals("a save: the cursor on the second entry", 1, menu.getItemIndex(0));
        h.press(6);
        h.frames(2);
        assertEquals("the slot list", 1, menu.getListIndex(menu.depth));
        // Slot 1 is row 0, because the rows count from 0.
        assertEquals("on the slot used last", 0, menu.getItemIndex(menu.depth));
        assertEquals("1:2", ((String[]) Harness.field(title, "slotTimes"))[0]);
        h.press(6);
        h.waitUntil("the field", () -> h.game().screenId == 4, 32);
        assertEquals(50, h.game().gold);
    }
}
