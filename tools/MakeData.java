import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the start's data into src/main/resources: /device.bin (Screen.load), /cfg.bin
 * (GameConfig.load), the intro, title and shared UI placeholder images under /other, and the
 * blank music tracks 0.mid..3.mid. Run from the repository root: java tools/MakeData.java
 *
 * Every field is written in the order its loader reads it: nothing in either file is tagged.
 */
public final class MakeData {
    static final String OUT = "src/main/resources";

    public static void main(String[] args) throws Exception {
        new File(OUT + "/other").mkdirs();
        write("device.bin", device());
        write("cfg.bin", config());
        images();
        for (int i = 0; i <= 3; i++) {
            write(i + ".mid", blankMidi());
        }
        System.out.println("wrote " + OUT + ": device.bin cfg.bin other/*.png 0..3.mid");
    }

    // ---- /device.bin: Screen.readKeyConfig, readScreenLayout, readFont ----

    /**
     * MicroEmulator's key codes (its default and resizable devices): soft keys -6 / -7, arrows -1
     * up, -2 down, -3 left, -4 right, select -5, digits 48..57, '*' 42, '#' 35, and -8 for the
     * clear/back-space key. On a PC keyboard F1 and F2 are the soft keys, Enter is select.
     * Two codes an action, listed action by action as Screen.containsKey reads them.
     */
    static final int[][] KEYS = {
        {-6, 42},  // 0 left soft key (the confirm soft key: leftHanded below), also '*'
        {-7, 35},  // 1 right soft key, also '#'
        {-1, 50},  // 2 up, also '2'
        {-2, 56},  // 3 down, also '8'
        {-3, 52},  // 4 left, also '4'
        {-4, 54},  // 5 right, also '6'
        {-5, 53},  // 6 fire / OK, also '5'
        {-8, 48},  // 7 back: the clear key, also '0'
        {49, 55},  // 8 battle auto toggle: '1' or '7'
        {51, 57},  // 9 battle flee toggle: '3' or '9'
    };

    static byte[] device() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // key config: not the digits-only layout, then keyGroups codes for each action
        out.writeBoolean(false);
        out.writeByte(2);
        for (int[] codes : KEYS) {
            for (int code : codes) {
                out.writeByte(code);
            }
        }
        // padding, spacing, gap, inset, borderSize, keyWidth, keyHeight (nothing draws by them)
        for (int b : new int[] {5, 2, 2, 2, 1, 16, 16}) {
            out.writeByte(b);
        }
        // leftHanded: action 0 is the left soft key, so the dialog's hint ("按(左软键)选择") and
        // the hook icons (tile 0 on the left) name the key that action 0 really is
        out.writeBoolean(true);
        // screen layout: not rotated; not fixedSize, but fullScreen: the view is the whole
        // 240x320 screen and the 176x208 content sits centred in it (the title and the pause
        // menu translate by the margins, the battle and the help panel use the whole view)
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeBoolean(true);
        for (int v : new int[] {240, 320, 176, 208, 0, 0, 240, 320}) {
            out.writeInt(v); // screen w h, content w h, offset x y, bound right bottom
        }
        // font: 1 = large system font; ascii cell 8 px wide, glyph height 16, wide glyph 15 px
        out.writeByte(1);
        out.writeByte(8);
        out.writeByte(16);
        out.writeByte(15);
        out.writeByte(0); // read only to keep the stream aligned
        out.writeBoolean(true); // not the small font: 16 frames a second
        out.writeBoolean(true); // not the compact layout
        out.writeBoolean(true); // outlined text
        return bytes.toByteArray();
    }

    // ---- /cfg.bin: GameConfig.load ----

    static byte[] config() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("unnamed");      // gameTitle (SMS address when vibrateOn is off)
        out.writeUTF("1.0");          // gameVersion
        out.writeInt(2);              // versionCode: the price in 元 of one SMS (E: cost 2 / this = SMS count)
        out.writeBoolean(true);       // soundOn
        out.writeBoolean(false);      // debugMode
        out.writeInt(1000);           // frameRate: the debug-mode purchase total
        out.writeUTF("商店");          // shopName
        out.writeUTF("0");            // saveKey
        out.writeUTF("0");            // logoPath
        out.writeBoolean(true);       // hintsOn
        out.writeBoolean(true);       // cheatsOn
        out.writeBoolean(true);       // touchOn
        out.writeBoolean(true);       // vibrateOn
        out.writeUTF("0");            // footerText
        out.writeInt(0);              // imageNames: none

        // The title carousel: name, entryMin (the list the entry opens: 1 save slots, 2 help
        // text, 3 volume, -1 none) and entryMax (what it does). The order is the order of the
        // tiles in /other/8.png.
        Object[][] entries = {
            {"新的游戏", -1, 1},
            {"读取进度", 1, 2},
            {"声音设置", 3, 3},
            {"游戏帮助", 2, 9},
            {"离开游戏", -1, 10},
            {"直接退出", -1, 11},
        };
        out.writeInt(entries.length);
        for (Object[] e : entries) {
            out.writeUTF((String) e[0]);
            out.writeInt((Integer) e[1]);
            out.writeInt((Integer) e[2]);
        }
        // introText: the help scroll panel ('|' breaks a line, '(' ')' highlight)
        out.writeUTF("(游戏帮助)||"
            + "(按键)|"
            + "方向键或2 4 6 8：移动、选择|"
            + "确定键或5：确认、对话|"
            + "左软键或*：对话中的选择|"
            + "右软键或#：菜单|"
            + "清除键或0：返回|"
            + "1或7：战斗中自动|"
            + "3或9：战斗中逃跑||"
            + "(地图)|"
            + "走到人物面前按确定键对话，走到出口进入别的地方。野外会遇到敌人。||"
            + "(菜单)|"
            + "查看队伍、装备、法术、物品和任务，也可以存档和调节音量。||"
            + "(战斗)|"
            + "选择攻击、法术、物品或防御。胜利得到经验和金钱，等级提升后学会新的法术。||"
            + "(存档)|"
            + "在菜单中可以存档，标题画面的读取进度可以读取存档。||"
            + "帮助中按上下键翻看，按确定键返回。");
        out.writeUTF("谢谢您的游玩，再见！"); // outroText

        // ---- helper E: soundNames, the texts UpgradeManager shows by index (0, 1, 6, 7, 8,
        // 11, 12 are read; the others are read by nothing). Each purchase costs 2 元
        // (SmsBilling.requestPurchase(2, ...)) ----
        String[] soundNames = {
            "(系统提示：)全军覆没！支付2元(以短信发送)即可全体原地复活，继续战斗。", // 0 revive (7)
            "(系统提示：)突破等级上限需支付2元(以短信发送)，突破后永久有效。", // 1 level cap (2-4)
            "", "", "", "",
            "(系统提示：)金钱已达上限，无法再获得金钱。", // 6 gold cap (mode 5)
            "(系统提示：)开启金钱上限需支付2元(以短信发送)，开启后永久有效，并获得本次金钱。", // 7
            "(系统提示：)金钱上限已开启，祝您游戏愉快！", // 8 gold cap lifted
            "", "",
            "(系统提示：)此存档位尚未开启，开启需支付2元(以短信发送)，开启后永久有效。", // 11 slots
            "(系统提示：)您的缴费已达上限，本次免费开启。", // 12 the paid total reached its limit
        };
        out.writeInt(soundNames.length);
        for (String s : soundNames) {
            out.writeUTF(s);
        }

        // ---- helper D: shortTable, 1-based by classIndex, (level, skill id) pairs a class
        // learns (spell ids of tools/MakeItems.java) ----
        short[][] shortTable = {{3, 41, 6, 45}, {3, 44}, {2, 40}};
        out.writeInt(shortTable.length);
        for (short[] row : shortTable) {
            out.writeInt(row.length);
            for (short v : row) {
                out.writeShort(v);
            }
        }

        // ---- helper B: dialogLines, 1-based texts for scripts (tools/MakeField.java's triggers
        // name them by number; D's battle texts from 40 on); '(' ')' highlight, '|' breaks ----
        String[] dialogLines = {
            "很久以前，山中有座小村。",               // 1-3 the new game's narration, a column each
            "村东荒野，常有妖怪出没。",
            "少年今日要出门历练了。",
            "去问问长老有什么消息",                   // 4 quest log: open
            "村里的秘密",                             // 5 quest log: unknown (???)
            "好，出发吧！",                           // 6
            "(提示)：方向键走动，走到人面前可以对话，右软键打开菜单，左软键再看这条提示。", // 7 the hint key
            "东边荒野上有个武士拦路，你愿意去打败他吗？", // 8 the elder's question
            "(好孩子)，去吧，荒野的草丛里有妖怪，小心。", // 9
            "打败荒野上的武士",                       // 10 quest log
            "唉，那就算了。",                         // 11
            "欢迎光临，看看需要什么。",               // 12 the shop keeper
            "欢迎下次再来。",                         // 13
            "村规",                                   // 14-15 the notice board
            "夜里不要出村",
            "想过去？先赢了我养的青蛙精再说！要打吗？", // 16 the warrior
            "看招！",                                 // 17 before the fight
            "好身手……",                             // 18 after it
            "你赢了，这条路你可以走了。",             // 19
            "哼，胆小鬼。",                           // 20
        };
        out.writeInt(dialogLines.length);
        for (String s : dialogLines) {
            out.writeUTF(s);
        }

        // ---- helper D: intTable, 0-based by classIndex - 1: the base level, then 8 values a
        // level (BattleScreen.levelUp): the experience to the next level, then what the level
        // adds to max HP, max MP, attack, accuracy, defence, evasion and speed; levels 1 to 10
        // (the first row stands for the starting level, whose numbers the hero data holds).
        // intList: the three level caps UpgradeManager offers to lift (touchOn) ----
        int[][] growth = {
            {24, 4, 4, 1, 2, 1, 1}, // class 1: a swordsman
            {16, 10, 2, 1, 1, 1, 1}, // class 2: a healer
            {20, 6, 3, 1, 2, 1, 2}, // class 3
        };
        int[][] intTable = new int[growth.length][];
        for (int c = 0; c < intTable.length; c++) {
            intTable[c] = new int[1 + 10 * 8];
            intTable[c][0] = 1;
            for (int level = 1; level <= 10; level++) {
                int at = (level - 1) * 8 + 1;
                intTable[c][at] = 100 + (level - 1) * 80;
                for (int k = 0; level > 1 && k < 7; k++) {
                    intTable[c][at + 1 + k] = growth[c][k];
                }
            }
        }
        out.writeInt(intTable.length);
        for (int[] row : intTable) {
            out.writeInt(row.length);
            for (int v : row) {
                out.writeInt(v);
            }
        }
        int[] intList = {5, 7, 9};
        out.writeInt(intList.length);
        for (int v : intList) {
            out.writeInt(v);
        }

        // GameConfig.load reads the length, then undoes a XOR with the repeating key "NewTang"
        byte[] data = bytes.toByteArray();
        byte[] key = "NewTang".getBytes("UTF-8");
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream fileOut = new DataOutputStream(file);
        fileOut.writeInt(data.length);
        fileOut.write(data);
        return file.toByteArray();
    }

    // ---- placeholder images: the sizes the tile counts need, plain shapes ----

    static void images() throws IOException {
        // intro pages (IntroScreen centres each on the 240x320 screen)
        int[] pageColours = {0xd8e4f0, 0xe4f0d8, 0xf0e4d8};
        for (int i = 0; i < 3; i++) {
            BufferedImage page = image(96, 96);
            Graphics2D g = page.createGraphics();
            g.setColor(new Color(pageColours[i]));
            g.fillRect(0, 0, 96, 96);
            g.setColor(Color.GRAY);
            g.drawRect(0, 0, 95, 95);
            label(g, (i + 1) + "/3", 0, 0, 96, 96, Color.DARK_GRAY, 20);
            png(i, page);
        }

        // title (TitleScreen.onStateChanged): 3 select bar, 4 back, 5 and 7 the two title
        // sprites, 6 birds (3 frames), 8 carousel items (2 tiles an entry: selected, normal),
        // 9 arrows (2), 12 and 13 clouds
        BufferedImage bar = image(22, 40);
        Graphics2D g = bar.createGraphics();
        g.setColor(new Color(0xffd040));
        g.setStroke(new BasicStroke(2));
        g.drawRect(1, 14, 20, 25);
        png(3, bar);
        BufferedImage back = image(240, 320);
        g = back.createGraphics();
        g.setColor(new Color(0x90b070));
        g.fillRect(0, 290, 240, 30);
        png(4, back);
        png(5, banner(150, 24, 0x806040, "UNNAMED"));
        png(7, banner(120, 18, 0x604080, "RPG"));
        BufferedImage birds = image(36, 8);
        g = birds.createGraphics();
        g.setColor(Color.DARK_GRAY);
        for (int f = 0; f < 3; f++) {
            int wing = f == 0 ? 0 : f == 1 ? 3 : 6;
            g.drawLine(f * 12 + 1, wing, f * 12 + 6, 4);
            g.drawLine(f * 12 + 6, 4, f * 12 + 11, wing);
        }
        png(6, birds);
        String[] itemLabels = {"NEW", "LOAD", "SND", "HELP", "BYE", "QUIT"};
        BufferedImage items = image(22 * 12, 22);
        g = items.createGraphics();
        for (int i = 0; i < itemLabels.length; i++) {
            for (int s = 0; s < 2; s++) {
                int x = (i * 2 + s) * 22;
                g.setColor(new Color(s == 0 ? 0x4070c0 : 0x405070));
                g.fillRect(x, 0, 22, 22);
                label(g, itemLabels[i], x, 0, 22, 22, s == 0 ? Color.WHITE : Color.LIGHT_GRAY, 8);
            }
        }
        png(8, items);
        BufferedImage arrows = image(16, 12);
        g = arrows.createGraphics();
        g.setColor(new Color(0x4070c0));
        g.fillPolygon(new int[] {7, 0, 7}, new int[] {0, 6, 12}, 3);
        g.fillPolygon(new int[] {8, 15, 8}, new int[] {0, 6, 12}, 3);
        png(9, arrows);
        png(12, cloud(70, 22));
        png(13, cloud(50, 16));

        // the shared UI images GameCanvas loads: 10 ascii (glyphs 33..255 in 8x16 cells, 16 a
        // row), 11 textborder (4 corners), 14 flag, 15 border (8 corners), 16 menub1 (bar),
        // 17 menub2 (2 bar ends), 20 hookicon (2 soft-key icons), 24 itemicon (64 12x12 icons)
        BufferedImage ascii = image(128, 224);
        g = ascii.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 12));
        for (int c = 33; c <= 255; c++) {
            int x = (c - 33) % 16 * 8;
            int y = (c - 33) / 16 * 16;
            String s = String.valueOf((char) c);
            g.setColor(new Color(0x1a2d4d));
            g.drawString(s, x + 1, y + 13);
            g.setColor(Color.WHITE);
            g.drawString(s, x, y + 12);
        }
        png(10, ascii);
        png(11, corners(4, 8, 0xc8d0e0));
        BufferedImage flag = image(10, 6);
        g = flag.createGraphics();
        g.setColor(Color.WHITE);
        g.fillPolygon(new int[] {0, 10, 5}, new int[] {0, 0, 6}, 3);
        png(14, flag);
        png(15, corners(8, 8, 0x8394b8));
        BufferedImage menub1 = image(100, 18);
        g = menub1.createGraphics();
        g.setColor(new Color(0x3050a0));
        g.fillRect(0, 0, 100, 18);
        png(16, menub1);
        BufferedImage menub2 = image(8, 18);
        g = menub2.createGraphics();
        g.setColor(new Color(0x90b0f0));
        g.fillRect(0, 0, 2, 18);
        g.fillRect(6, 0, 2, 18);
        png(17, menub2);
        BufferedImage hooks = image(32, 16);
        g = hooks.createGraphics();
        g.setColor(new Color(0x40a040));
        g.fillRect(1, 1, 14, 14);
        g.setColor(new Color(0xa04040));
        g.fillRect(17, 1, 14, 14);
        label(g, "OK", 0, 0, 16, 16, Color.WHITE, 8);
        label(g, "X", 16, 0, 16, 16, Color.WHITE, 8);
        png(20, hooks);
        BufferedImage icons = image(192, 48);
        g = icons.createGraphics();
        for (int i = 0; i < 64; i++) {
            g.setColor(new Color(Color.HSBtoRGB(i / 64f, 0.5f, 0.9f)));
            g.fillRect(i % 16 * 12 + 2, i / 16 * 12 + 2, 8, 8);
        }
        png(24, icons);
    }

    static BufferedImage image(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static BufferedImage banner(int w, int h, int colour, String text) {
        BufferedImage b = image(w, h);
        Graphics2D g = b.createGraphics();
        g.setColor(new Color(colour));
        g.fillRect(0, 0, w, h);
        label(g, text, 0, 0, w, h, Color.WHITE, h - 6);
        return b;
    }

    static BufferedImage cloud(int w, int h) {
        BufferedImage c = image(w, h);
        Graphics2D g = c.createGraphics();
        g.setColor(Color.WHITE);
        g.fillOval(0, h / 3, w, h * 2 / 3);
        g.fillOval(w / 4, 0, w / 2, h);
        return c;
    }

    /** count corner tiles of size x size in a row: an L of the colour in each corner's place. */
    static BufferedImage corners(int count, int size, int colour) {
        BufferedImage c = image(count * size, size);
        Graphics2D g = c.createGraphics();
        g.setColor(new Color(colour));
        for (int i = 0; i < count; i++) {
            int x = i * size;
            boolean right = i % 2 == 1;
            boolean bottom = i % 4 >= 2;
            g.fillRect(x, bottom ? size - 2 : 0, size, 2);
            g.fillRect(right ? x + size - 2 : x, 0, 2, size);
        }
        return c;
    }

    static void label(Graphics2D g, String text, int x, int y, int w, int h, Color colour, int size) {
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
        FontMetrics m = g.getFontMetrics();
        g.setColor(colour);
        g.drawString(text, x + (w - m.stringWidth(text)) / 2, y + (h + m.getAscent() - m.getDescent()) / 2);
    }

    static void png(int n, BufferedImage image) throws IOException {
        ImageIO.write(image, "png", new File(OUT + "/other/" + n + ".png"));
    }

    /** A silent format-0 MIDI file: one track that rests 8 s (1536 ticks at 96 a beat), so a
     *  looping player does not spin. */
    static byte[] blankMidi() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        byte[] track = {(byte) 0x8c, 0x00, (byte) 0xff, 0x2f, 0x00};
        out.writeInt(track.length);
        out.write(track);
        return bytes.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(OUT + "/" + name)) {
            f.write(data);
        }
    }
}
