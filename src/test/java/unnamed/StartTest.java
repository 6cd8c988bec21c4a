/*
 * Starts the program once and follows it from loading to the title's sound prompt. While waiting,
 * the test records the frame on which each intro page first appears, so it can check that the
 * pages are timed. It then loads a PNG through a stream that returns at most 100 bytes per read,
 * and compares the pixels with the same image loaded as a sprite.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The start: the MIDlet loads the device and the config, shows "读取中", the three intro pages
 * (2 s, 2 s, 4 s at 16 frames a second) and then the title's sound prompt.
 */
public class StartTest {
    @Test
    public void startShowsTheIntroPagesThenTheSoundPrompt() throws Exception {
        Harness h = Harness.start();
        GameCanvas game = h.game();
        assertEquals(240, Screen.viewWidth);
        assertEquals(320, Screen.viewHeight);
        assertEquals("device.bin: 16 frames a second", 16, Screen.fps);
        assertTrue("the cfg.bin flags", GameConfig.vibrateOn && GameConfig.hintsOn && GameConfig.touchOn
                && GameConfig.cheatsOn && !GameConfig.debugMode);
        assertEquals("the MIDlet's own property", "1.0.0", engine.GameMIDlet.getProperty("MIDlet-Version"));

        // seen counts the frames during which each page was current. firstAt keeps the frame count
        // when that page first appeared.
        int[] seen = new int[3];
        int[] firstAt = new int[3];
        h.waitUntil("the title", () -> {
            // The title holder's current screen is private, so it is read through reflection on
            // every frame.
            Object current = Harness.field(game.screens[0], "current");
            if (current instanceof IntroScreen) {
                int page = (Integer) Harness.field(current, "page");
                // The post-increment is 0 only the first time, so firstAt keeps the earliest
                // frame.
                if (seen[page]++ == 0) {
                    firstAt[page] = h.frameCount();
                }
            }
            return h.title() != null;
        }, 16 * 12);
        assertTrue("each intro page was shown", seen[0] > 0 && seen[1] > 0 && seen[2] > 0);
        // the second page stays 2 s: 32 frames and the one that turns the page
        assertEquals(33, firstAt[2] - firstAt[1], 2);
        assertFalse("no choice made yet", TitleScreen.musicStarted);
        h.frames(2);
        ListMenu prompt = (ListMenu) Harness.field(h.title(), "soundMenu");
        assertEquals("开启声音", ((Item) prompt.getList(0).elementAt(0)).name);
        assertEquals("关闭声音", ((Item) prompt.getList(0).elementAt(1)).name);
        assertNotNull(h.screen());

        // an image whose stream hands out its bytes a few at a time still loads whole
        byte[] png = Files.readAllBytes(Paths.get("src/main/resources/other/4.png"));
        // Reading in 100-byte pieces means the loader must keep reading until it has png.length
        // bytes. A single read would get only the first 100.
        InputStream trickle = new ByteArrayInputStream(png) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 100));
            }
        };
        Image image = new TiledImage(new DataInputStream(trickle), png.length).image;
        Image whole = Assets.getSprite("titleBack").image;
        int[] got = new int[image.getWidth() * image.getHeight()];
        int[] want = new int[whole.getWidth() * whole.getHeight()];
        // getRGB fills the array row by row in ARGB, with the scan length equal to the width.
        // Equal arrays therefore mean an equal size and equal pixels.
        image.getRGB(got, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        whole.getRGB(want, 0, whole.getWidth(), 0, 0, whole.getWidth(), whole.getHeight());
        assertArrayEquals(want, got);
    }
}
