package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

import engine.GameMIDlet;

/**
 * Runs the game's own MIDlet in MicroEmulator without a window, as org.microemu.app.Headless
 * does, on its 240x320 resizable device with records in memory, and plays it as a player would:
 * keys go through the emulator's key events, time goes by in frames the game paints.
 *
 * One game a JVM (the emulator is a set of statics; surefire forks a JVM per test class).
 */
public final class Harness {
    /**
     * The one game this JVM has started; set even when the start goes on to fail, so a second
     * start always throws.
     */
    private static Harness running;

    private final Common emulator;
    private final NoUiDisplayComponent display = new NoUiDisplayComponent();
    private volatile int frames;
    private volatile BufferedImage screen;
    private GameMIDlet midlet;
    private GameCanvas2 canvas;
    // GameCanvas2's thread
    private Thread loop;

    private Harness() {
        final J2SEInputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        // One-element array because the context must exist before J2SEDeviceDisplay can be built
        // from it, and the anonymous class can only read a final local; getDeviceDisplay returns
        // null until the next statement fills it.
        final J2SEDeviceDisplay[] deviceDisplay = new J2SEDeviceDisplay[1];
        final EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay[0];
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public java.io.InputStream getResourceAsStream(String name) {
                // Resources are looked up through the class of the MIDlet current at the call, so
                // this holds only while a MIDlet is running.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                // No URL is ever opened; the game gets false for every platform request.
                return false;
            }
        };
        deviceDisplay[0] = new J2SEDeviceDisplay(context);
        this.emulator = new Common(context);
        // every paint of the game's frame counts one frame, and keeps the picture
        this.display.addDisplayRepaintListener(image -> {
            this.screen = (BufferedImage) ((J2SEMutableImage) image).getImage();
            this.frames++;
        });
    }

    /** Starts the game with no records. */
    public static Harness start() {
        return start(new Hashtable<>());
    }

    /**
     * Starts the game with these records (name to the bytes of its record 1) already stored, as
     * a phone that ran it before would have them.
     */
    public static Harness start(Map<String, byte[]> records) {
        if (running != null) {
            throw new IllegalStateException("one game a JVM");
        }
        // Set before anything can fail, so a failed start still counts as the JVM's one game.
        Harness h = running = new Harness();
        List<String> args = new ArrayList<>();
        for (String a : new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad",
                jad(), "--resizableDevice", "240", "320", GameMIDlet.class.getName()}) {
            args.add(a);
        }
        // After initParams, which picks the in-memory record store from "--rms memory", and before
        // initMIDlet, so the records are in place when the game starts.
        h.emulator.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        for (Map.Entry<String, byte[]> r : records.entrySet()) {
            if (!GameUtils.saveRecord(r.getKey(), r.getValue(), r.getValue().length)) {
                throw new IllegalStateException("record " + r.getKey());
            }
        }
        h.emulator.initMIDlet(true);
        if (!(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet)) {
            throw new IllegalStateException("the MIDlet did not start: see the emulator's log above");
        }
        h.midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        // Up to 200 frames: the canvas becomes current only after startApp, and the game object
        // only once GameCanvas2's thread has made it.
        h.waitUntil("the game canvas", () -> h.game() != null, 200);
        // Finds the game loop's thread by a stack frame in GameCanvas2.run; if none matches, loop
        // stays null and ended() stays false.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement e : t.getValue()) {
                if (e.getClassName().equals(GameCanvas2.class.getName()) && e.getMethodName().equals("run")) {
                    h.loop = t.getKey();
                }
            }
        }
        return h;
    }

    /** The MIDlet's properties, as the jar's manifest has them. */
    private static String jad() {
        try {
            // Deleted when the JVM exits; the emulator reads it by path, so it must outlive this
            // method.
            File f = File.createTempFile("unnamed", ".jad");
            f.deleteOnExit();
            try (FileWriter w = new FileWriter(f)) {
                w.write("MIDlet-Name: unnamed\nMIDlet-Vendor: unnamed\nMIDlet-Version: 1.0.0\n"
                        + "MIDlet-1: unnamed,,engine.GameMIDlet\nMicroEdition-Profile: MIDP-2.0\n"
                        + "MicroEdition-Configuration: CLDC-1.1\n"
                        // the SMS parameters com.qq.sms.QQSMS reads (a publisher's JAD gives
                        // them); test values, sent nowhere unless a test opens the sms protocol
                        + "QQSMS-Command: BUY\nQQSMS-Number: 10660000\nQQSMS-Channel-First: c1\n"
                        + "QQSMS-Channel-Second: c2\nQQSMS-Inter-Channel: ic\nQQSMS-Term: t1\n"
                        + "QQSMS-QQ: 10001\n");
            }
            return f.getPath();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public MIDlet midlet() {
        return this.midlet;
    }

    public GameCanvas2 canvas() {
        // Cached only once non-null, so calls before the canvas is current keep asking the
        // Display.
        if (this.canvas == null) {
            // set current a moment after startApp
            this.canvas = (GameCanvas2) Display.getDisplay(this.midlet).getCurrent();
        }
        return this.canvas;
    }

    /** The running game, or null before GameCanvas2's thread has made it. */
    public GameCanvas game() {
        return canvas() == null ? null : (GameCanvas) field(canvas(), "game");
    }

    /** The screen as last painted, 240x320. */
    public BufferedImage screen() {
        return this.screen;
    }

    /** Writes the screen to a PNG, for a person to look at. */
    public void saveScreen(String path) {
        try {
            ImageIO.write(this.screen, "png", new File(path));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** True once the game has quit: its loop has ended and the MIDlet is destroyed. */
    public boolean ended() {
        // False while the loop thread is unknown, so a game whose loop was never found never
        // counts as ended.
        return this.loop != null && !this.loop.isAlive();
    }

    // ---- time ----

    /** The frames painted so far. */
    public int frameCount() {
        return this.frames;
    }

    /** Waits until the game has painted n more frames (16 a second), or has quit. */
    public void frames(int n) {
        // Counted from the frames painted at the call, not from zero.
        int until = this.frames + n;
        // Wide slack at 16 frames a second: n = 2 needs about 125 ms, and the deadline is 7000 ms.
        long deadline = System.currentTimeMillis() + n * 1000L + 5000L;
        // A game that has quit returns here early, having painted fewer than n frames.
        while (this.frames < until && !ended()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the game painted no frame for long (ended: " + ended() + ")");
            }
            sleep(5);
        }
    }

    /** Waits, a frame at a time, until the condition holds; fails after maxFrames. */
    public void waitUntil(String what, BooleanSupplier condition, int maxFrames) {
        // The condition is checked before any frame passes, so one that already holds returns at
        // once, and maxFrames 0 fails at once on one that does not.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i >= maxFrames) {
                // GameCanvas2.run ends the game on any exception, silently
                throw new AssertionError("not reached in " + maxFrames + " frames: " + what
                        + (ended() ? " (the game has quit)" : ""));
            }
            frames(1);
        }
    }

    // ---- keys: actions 0 left soft, 1 right soft, 2 up, 3 down, 4 left, 5 right, 6 OK, 7 back,
    // 8, 9; the device's first code for the action goes through the emulator ----

    public static int code(int action) {
        // keyCodes holds keyGroups codes for each action in turn; if keyGroups were 2, action 3
        // would read index 6.
        return Screen.keyCodes[action * Screen.keyGroups];
    }

    public void down(int action) {
        DisplayAccess display = display();
        // With no MIDlet the key is dropped without an error.
        if (display != null) {
            display.keyPressed(code(action));
        }
    }

    public void up(int action) {
        DisplayAccess display = display();
        if (display != null) {
            display.keyReleased(code(action));
        }
    }

    /** Where the emulator's key events go; null once the MIDlet is gone. */
    private DisplayAccess display() {
        MIDletContext context = MIDletBridge.getMIDletContext(this.midlet);
        return context == null || context.getMIDletAccess() == null ? null
                : context.getMIDletAccess().getDisplayAccess();
    }

    /** Presses the key for two frames, then lets it go for two. */
    public void press(int action) {
        // Four frames in all, a quarter second at 16 a second.
        hold(action, 2);
        frames(2);
    }

    public void hold(int action, int n) {
        down(action);
        frames(n);
        up(action);
    }

    // ---- the start ----

    /** From the start, waits through "读取中" and the three intro pages to the title's prompt. */
    public void toSoundPrompt() {
        waitUntil("the title screen", () -> title() != null, 16 * 12);
    }

    /** Answers the sound prompt: row 0 开启声音, row 1 关闭声音. */
    public void answerSoundPrompt(int row) {
        toSoundPrompt();
        frames(2);
        // Counts from the row the sound menu's cursor is on; down raises the row, up lowers it.
        int now = ((ListMenu) field(title(), "soundMenu")).getItemIndex(0);
        for (; now < row; now++) {
            press(3);
        }
        for (; now > row; now--) {
            press(2);
        }
        press(6);
        waitUntil("the sound choice", () -> TitleScreen.musicStarted, 16);
    }

    /** The title screen when the switcher shows it, else null. */
    public TitleScreen title() {
        GameCanvas g = game();
        if (g == null || g.screenId != 0) {
            return null;
        }
        Object current = field(g.screens[0], "current");
        return current instanceof TitleScreen ? (TitleScreen) current : null;
    }

    // ---- the field ----

    /** Holds the key until the player is on cell (x, y), or off the field, then lets it go. */
    public void walk(int action, int x, int y) {
        GameCanvas g = game();
        down(action);
        // Leaving the field (screenId 4), for a battle or a new scene, ends the walk too; reaching
        // the cell can happen mid-step.
        waitUntil("cell " + x + "," + y, () -> g.getActor(0).column == x && g.getActor(0).row == y || g.screenId != 4, 64);
        up(action);
        // Then waits for the actor to settle on the cell at 16 pixels a cell, e.g. cell 9 is pixel
        // 144.
        waitUntil("standing", () -> g.getActor(0).pixelX == x * 16 && g.getActor(0).pixelY == y * 16 || g.screenId != 4, 8);
        frames(1);
    }

    /** Walks up and down column 9 of the wilds' grass, to the end further off, until a battle. */
    public void meetMonsters() {
        GameCanvas g = game();
        // At most eight walks; a battle ends the loop early by leaving screenId 4.
        for (int i = 0; i < 8 && g.screenId == 4; i++) {
            // Below row 7 heads up to row 5, otherwise down to row 10, so each walk crosses the
            // grass.
            int y = g.getActor(0).row > 7 ? 5 : 10;
            walk(y == 5 ? 2 : 3, 9, y);
        }
        waitUntil("a battle", () -> g.screenId == 3, 16);
    }

    /** Holds the key until the player meets what the condition waits for. */
    public void walkUntil(int action, BooleanSupplier what) {
        down(action);
        waitUntil("the player met something", what, 96);
        up(action);
    }

    // ---- the dialog box ----

    /** The text the dialog box shows (speaker included). */
    public String dialogText() {
        return (String) field(game().dialog, "text");
    }

    /** Turns the pages with the key until the last one is shown in full. */
    public void readPages(int key) {
        DialogBox box = game().dialog;
        for (int i = 0; i < 8; i++) {
            // A page still revealing takes no key; charPos equal to the text's length means the
            // last page is fully shown.
            waitUntil("a page", () -> !(Boolean) field(box, "revealing"), 32);
            if ((Integer) field(box, "charPos") == dialogText().length()) {
                return;
            }
            press(key);
        }
    }

    /** OK, or the left soft key (是) while a question is open, since OK answers none. */
    public void pressOkOrYes() {
        // The left soft key when the box is open with options, else OK.
        press(!game().dialog.isClosed() && field(game().dialog, "options") != null ? 0 : 6);
    }

    /**
     * Fights with the auto key on (8 attacks, 9 flees), reading the battle's texts and notices
     * with OK (是 to the offer a win at the level cap asks), until the field is back.
     */
    public void fightOut(int autoKey) {
        GameCanvas g = game();
        for (int i = 0; i < 600 && g.screenId == 3; i++) {
            // The auto key only while the battle menu is at its top and no notices are queued; OK
            // reads everything else.
            if ((Integer) field(g.battle, "menuMode") == 0 && ((RingBuffer) field(g.battle, "notices")).size == 0) {
                press(autoKey);
            }
            pressOkOrYes();
        }
        waitUntil("the field", () -> g.screenId == 4, 16);
    }

    /** Reads every page with OK and closes the box. */
    public void closeDialog() {
        for (int i = 0; i < 8 && !game().dialog.isClosed(); i++) {
            readPages(6);
            press(6);
        }
        if (!game().dialog.isClosed()) {
            throw new AssertionError("the dialog box stays open");
        }
    }

    // ---- reading the game's private state (tests only) ----

    public static Object field(Object owner, String name) {
        // Searches the class, then each superclass; the first declaration found wins, so a field a
        // subclass redeclares hides the superclass's.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + owner.getClass());
    }

    /** Puts these dice in GameUtils, whose randomInt every roll of the game goes through. */
    public static void dice(java.util.Random dice) {
        try {
            Field f = GameUtils.class.getDeclaredField("random");
            f.setAccessible(true);
            // Static field, hence the null receiver; the dice stay for the rest of this JVM's
            // game.
            f.set(null, dice);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object staticField(Class<?> owner, String name) {
        try {
            // The class itself only; inherited static fields are not found.
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new IllegalArgumentException("no static " + name + " in " + owner, e);
        }
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
