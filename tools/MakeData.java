import java.awt.Color;
import java.awt.Font;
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
 * Writes the game's data and placeholder art into src/main/resources. Run from the repository
 * root: java tools/MakeData.java
 *
 * One nested class a domain, run in this order (no two of them write the same file):
 * {@link Start} the device and the config (/device.bin, /cfg.bin, the start's images, the blank
 * music), {@link Field} the triggers, scenes and maps, {@link Items} the items and the new-game
 * party, {@link Battle} the effects and the monsters. The helpers they share are at the end.
 */
public final class MakeData {
    static final String OUT = "src/main/resources";

    public static void main(String[] args) throws Exception {
        // Each make writes its own files and reads nothing another one writes, so moving a call
        // changes only the order of the printed lines.
        Start.make();
        Field.make();
        Items.make();
        Battle.make();
    }

    // ======== device and config ========

    /**
     * The start's data: /device.bin (Screen.load), /cfg.bin (GameConfig.load), the intro, title
     * and shared UI placeholder images under /other, and the blank music tracks 0.mid..3.mid.
     *
     * Every field is written in the order its loader reads it: nothing in either file is tagged.
     */
    static final class Start {
        static void make() throws IOException {
            write("/device.bin", device());
            write("/cfg.bin", config());
            images();
            for (int i = 0; i <= 3; i++) {
                write("/" + i + ".mid", blankMidi());
            }
            System.out.println("wrote " + OUT + ": device.bin cfg.bin other/*.png 0..3.mid");
        }

        // ---- /device.bin: Screen.readKeyConfig, readScreenLayout, readFont ----

        /**
         * MicroEmulator's key codes (its default and resizable devices): soft keys -6 / -7,
         * arrows -1 up, -2 down, -3 left, -4 right, select -5, digits 48..57, '*' 42, '#' 35, and
         * -8 for the clear/back-space key. On a PC keyboard F1 and F2 are the soft keys, Enter is select.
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
            // keyGroups, the count of codes an action. The codes follow with no count of their
            // own, so every KEYS row must hold exactly this many.
            out.writeByte(2);
            for (int[] codes : KEYS) {
                for (int code : codes) {
                    // writeByte keeps the low 8 bits, so -6 goes out as 0xFA and reads back as -6
                    // through readByte. Every code must lie in -128..127.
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
            // Eight ints in this order; the reader takes them with no count, so none may be added
            // or dropped alone.
            for (int v : new int[] {240, 320, 176, 208, 0, 0, 240, 320}) {
                out.writeInt(v); // screen w h, content w h, offset x y, bound right bottom
            }
            // font: 1 = large system font; ascii cell 8 px wide, glyph height 16, wide glyph 15 px
            out.writeByte(1);
            out.writeByte(8);
            out.writeByte(16);
            out.writeByte(15);
            out.writeByte(0); // read only to keep the stream aligned
            out.writeBoolean(true); // not the low frame rate: 16 frames a second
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
            out.writeInt(2);              // versionCode: the price in 元 of one SMS (the cost 2 / this = SMS count)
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

            // The title carousel: name, entryLists (the list the entry opens: 1 save slots, 2 help
            // text, 3 volume, -1 none) and entryActions (what it does). The order is the order of the
            // tiles in /other/8.png.
            Object[][] entries = {
                {"新的游戏", -1, 1},
                {"读取进度", 1, 2},
                {"声音设置", 3, 3},
                {"游戏帮助", 2, 9},
                {"离开游戏", -1, 10},
                {"直接退出", -1, 11},
            };
            // The entry count comes first; each entry is then the name, the list and the action,
            // in that order.
            out.writeInt(entries.length);
            for (Object[] e : entries) {
                out.writeUTF((String) e[0]);
                out.writeInt((Integer) e[1]);
                out.writeInt((Integer) e[2]);
            }
            // helpText: the help scroll panel ('|' breaks a line, '(' ')' highlight)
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

            // ---- soundNames, the texts UpgradeManager shows by index (0, 1, 6, 7, 8,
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

            // ---- shortTable, 1-based by classIndex, (level, skill id) pairs a class
            // learns (spell ids of Items below) ----
            short[][] shortTable = {{2, 41, 6, 45}, {2, 44}};
            // Pairs flat in one row: {2, 41, 6, 45} reads as skill 41 at level 2, then skill 45 at
            // level 6. Every row's length must therefore be even.
            out.writeInt(shortTable.length);
            for (short[] row : shortTable) {
                out.writeInt(row.length);
                for (short v : row) {
                    out.writeShort(v);
                }
            }

            // ---- dialogLines, 1-based texts for scripts (Field's triggers below name
            // them by number); '(' ')' highlight, '|' breaks ----
            String[] dialogLines = {
                "很久以前，山中有座小村。",               // 1-3 the new game's narration, a column each
                "村东荒野，常有妖怪出没。",
                "少年与师妹苏晴岚同去历练。",
                "去问问长老有什么消息",                   // 4 quest log: open
                "村里的秘密",                             // 5 quest log: unknown (???)
                "好，出发吧！",                           // 6
                "(提示)：方向键走动，走到人面前可以对话，右软键打开菜单，左软键再看这条提示。", // 7 the hint key
                "东边荒野上有个武士拦路，你愿意去打败他吗？", // 8 the elder's question
                "(好孩子)，去吧，荒野的草丛里有妖怪，小心。", // 9
                "打败荒野上的武士",                       // 10 quest log
                "唉，那就算了。",                         // 11
                "欢迎光临，要买还是要卖？",               // 12 the shop keeper
                "欢迎下次再来。",                         // 13
                "村规",                                   // 14-15 the notice board
                "夜里不要出村",
                "想过去？先赢了我养的青蛙精再说！要打吗？", // 16 the warrior
                "看招！",                                 // 17 before the fight
                "好身手……",                             // 18 after it
                "你赢了，这条路你可以走了。",             // 19
                "哼，胆小鬼。",                           // 20
                "这片荒野归我石牙管，想过去先赢了我！要打吗？", // 21 the chief
                "不自量力！",                             // 22 before the fight
                "哼，回村里再练练吧。",                   // 23
            };
            // Written from index 0, but scripts count from 1: "say 0 6 1" shows dialogLines[5],
            // "好，出发吧！".
            out.writeInt(dialogLines.length);
            for (String s : dialogLines) {
                out.writeUTF(s);
            }

            // ---- intTable, 0-based by classIndex - 1: the base level, then 8 values a
            // level (BattleScreen.levelUp): the experience to the next level, then what the level
            // adds to max HP, max MP, attack, accuracy, defence, evasion and speed; levels 1 to 10
            // (the first row stands for the starting level, whose numbers the hero data holds).
            // A level is a large step for the swordsman, so that a party of level 2 beats the chief's
            // fight that a new one loses; the healer's HP and defence hardly grow, so that the wolves
            // on the grass may fell her in a fight the party wins. intList: the three level caps
            // UpgradeManager offers to lift (touchOn) ----
            int[][] growth = {
                {120, 10, 50, 2, 30, 2, 2}, // class 1: a swordsman
                {10, 20, 20, 2, 0, 2, 2}, // class 2: a healer
            };
            // One row a class, in classIndex order, so growth's row c is class c + 1.
            int[][] intTable = new int[growth.length][];
            for (int c = 0; c < intTable.length; c++) {
                // The base level in [0], then ten blocks of 8: 81 ints a row.
                intTable[c] = new int[1 + 10 * 8];
                intTable[c][0] = 1;
                for (int level = 1; level <= 10; level++) {
                    // Level 1's block starts at 1, level 3's at 17, level 10's at 73.
                    int at = (level - 1) * 8 + 1;
                    // The experience to the next level grows by 80 a level: 100 at level 1, 180 at
                    // level 2, 820 at level 10.
                    intTable[c][at] = 100 + (level - 1) * 80;
                    // Level 1 adds nothing, since its numbers are the hero data's; its seven gains
                    // stay 0.
                    for (int k = 0; level > 1 && k < 7; k++) {
                        intTable[c][at + 1 + k] = growth[c][k];
                    }
                }
            }
            out.writeInt(intTable.length);
            for (int[] row : intTable) {
                writeInts(out, row);
            }
            // The level caps follow the last intTable row, with no separating tag.
            writeInts(out, new int[] {2, 4, 6}); // intList: a new hero's first won fight reaches 2

            // GameConfig.load reads the length, then undoes a XOR with the repeating key "NewTang"
            byte[] data = bytes.toByteArray();
            // The key is 7 bytes, so body byte 7 is masked with key[0] again.
            byte[] key = "NewTang".getBytes("UTF-8");
            // The key's phase starts at the first byte after the length, not at the file's first
            // byte.
            for (int i = 0; i < data.length; i++) {
                data[i] ^= key[i % key.length];
            }
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            DataOutputStream fileOut = new DataOutputStream(file);
            // The length goes out unmasked and counts only the masked body, not its own 4 bytes.
            fileOut.writeInt(data.length);
            fileOut.write(data);
            return file.toByteArray();
        }

        // ---- placeholder images: the sizes the tile counts need, one flat colour each ----

        /**
         * /other/N.png: number, width, height, colour. 0-2 the intro pages (IntroScreen centres
         * each on the 240x320 screen); the title (TitleScreen.onStateChanged): 3 select bar,
         * 4 back, 5 and 7 the two title sprites, 6 birds (3 frames), 8 carousel items (2 tiles
         * an entry: selected, normal), 9 arrows (2), 12 and 13 clouds; the shared UI images
         * GameCanvas loads: 11 textborder (4 corners), 14 flag, 15 border (8 corners), 16 menub1
         * (bar), 17 menub2 (2 bar ends), 20 hookicon (2 soft-key icons), 24 itemicon (64 12x12
         * icons).
         */
        static final int[][] IMAGES = {
            {0, 96, 96, 0xd8e4f0}, {1, 96, 96, 0xe4f0d8}, {2, 96, 96, 0xf0e4d8},
            {3, 22, 40, 0xffd040}, {4, 240, 320, 0xb8d0e8}, {5, 150, 24, 0x806040},
            {6, 36, 8, 0x404040}, {7, 120, 18, 0x604080}, {8, 264, 22, 0x4070c0},
            {9, 16, 12, 0x2050a0}, {12, 70, 22, 0xffffff}, {13, 50, 16, 0xf0f0f0},
            {11, 32, 8, 0xc8d0e0}, {14, 10, 6, 0xffffff}, {15, 64, 8, 0x8394b8},
            {16, 100, 18, 0x3050a0}, {17, 8, 18, 0x90b0f0}, {20, 32, 16, 0x40a040},
            {24, 192, 48, 0xe0c080},
        };

        static void images() throws IOException {
            for (int[] image : IMAGES) {
                blank("/other/" + image[0] + ".png", image[1], image[2], image[3]);
            }
            // 10 ascii: glyphs 33..255 in 8x16 cells, 16 a row; GameUtils draws text with it
            BufferedImage ascii = image(128, 224);
            Graphics2D g = ascii.createGraphics();
            // With antialiasing off, a pixel is either one of the two colours or stays
            // transparent.
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 12));
            for (int c = 33; c <= 255; c++) {
                // Cell of glyph c: '2' (50) is glyph 17, so x = 8, y = 16.
                int x = (c - 33) % 16 * 8;
                int y = (c - 33) / 16 * 16;
                String s = String.valueOf((char) c);
                // The dark copy goes first, one pixel right and down, so the white one drawn next
                // sits over it as an outline.
                g.setColor(new Color(0x1a2d4d));
                g.drawString(s, x + 1, y + 13);
                g.setColor(Color.WHITE);
                g.drawString(s, x, y + 12);
            }
            png("/other/10.png", ascii);
        }

        /** A silent format-0 MIDI file: one track that rests 8 s (1536 ticks at 96 a beat), so a
         *  looping player does not spin. */
        static byte[] blankMidi() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBytes("MThd");
            // The header body is always 6 bytes: format, track count, ticks a beat.
            out.writeInt(6);
            out.writeShort(0);
            out.writeShort(1);
            // 96 ticks a quarter note. There is no tempo event, so MIDI's default of 120 beats a
            // minute applies.
            out.writeShort(96);
            out.writeBytes("MTrk");
            // The delta 0x8c 0x00 is a variable-length number: 0x0c << 7 = 1536 ticks, 16 beats at
            // 0.5 s = 8 s. Then FF 2F 00 ends the track.
            byte[] track = {(byte) 0x8c, 0x00, (byte) 0xff, 0x2f, 0x00};
            out.writeInt(track.length);
            out.write(track);
            return bytes.toByteArray();
        }
    }

    // ======== field ========

    /**
     * The field's data: the triggers (/trigger.bin), the scenes (/scene/N.sce), their maps
     * (/mapdata/N.map) and the placeholder art: the tile sheet (/tile/1.png), the actors' sheets
     * (/npc/N.png) and the speakers' faces (/face/N.png).
     *
     * Texts are GameConfig.dialogLines numbers (1-based), written by Start.config.
     * Strings are in GameUtils.readString's form: a length byte (255: then a byte-swapped 16-bit
     * length) and UTF-8; a record string is "field field;field;" as GameUtils.splitFields splits
     * it, each record ending in ';'.
     */
    static final class Field {
        // Trigger ids are places in this list. 0: the title's new game; 1: the hint key (action 0).
        static final String[] TRIGGERS = {
            // 0 new game: both heroes join here, the one trigger that runs once a game, so the
            // party never holds a hero twice; the village, a typed narration, the quest log, a word
            "join 1;join 2;scene 1 9 10 0;narrate 2 1 2 3;log 1 4;log 0 5;say 0 6 1;",
            // 1 hint
            "say -1 7;",
            // 2 the village's north door into the wilds; 3 the wilds' south door back
            "scene 2 9 17 0;",
            "scene 1 9 2 2;",
            // 4 the elder: a question whose answer decides what comes next
            "ask 2 8 12 是|否;if choice 0 say 2 9 12;if choice 0 log 1 10;if choice 1 say 2 11 12;",
            // 5 the shop keeper: buying or selling, and a word once the player leaves the shop
            "ask 3 12 13 买|卖;if choice 0 shop 1 1 2 4 6 10 12;if choice 1 shop 0;say 3 13 13;",
            // 6 the notice board: narration shown at once
            "narrate 0 14 15;",
            // 7 a random encounter on the wilds' grass, a frog spirit and two wolves ("battle MODE STAGE
            // BACKDROP ...", GameCanvas.startBattle)
            "battle 1 0 100 0 1 1;",
            // 8 the warrior: a scripted battle if the player takes it on. The answer is read
            // before the battle, whose unlock offers may ask questions of their own; what follows
            // the battle (9) is decided by its result alone
            "ask 1 16 15 是|否;if choice 1 say 1 20 15;if choice 0 trigger 9;",
            "battle 0 0 102 0 before 17 after 18;if result 1 log 2 10;if result 1 say 1 19 15;",
            // 10 the chief: a fight (11) that a new party loses (stage 1: the revive offer, then
            // the game end) and a party of level 2 wins, which ends the game as a completion
            "ask 2 21 16 是|否;if choice 1 say 2 23 16;if choice 0 trigger 11;",
            "battle 0 1 101 2 3 4 before 22;if result 1 stage 0 2;",
        };

        // Maps: '#' wall (tile 2, grid 7), '.' ground (tile 0), ',' grass: encounter ground
        // (tile 1, grid 1), 'D' door (tile 3), '~' water (tile 4, grid 7), 'h' house (tile 5, grid 7).
        static final String[] VILLAGE = {
            "####################",
            "#........D.........#",
            "#..................#",
            "#..hhhh......hhhh..#",
            "#..hhhh......hhhh..#",
            "#..hhhh......hhhh..#",
            "#..................#",
            "#..................#",
            "#......#...........#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#...~~~~.....hhh...#",
            "#...~~~~.....hhh...#",
            "#............hhh...#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#..................#",
            "####################",
        };
        static final String[] WILDS = {
            "####################",
            "#..................#",
            "#..................#",
            "#..................#",
            "#......,,,,,,,.....#",
            "#......,,,,,,,.....#",
            "#......,,,,,,,.....#",
            "#......,,,,,,,.....#",
            "#......,,,,,,,.....#",
            "#......,,,,,,,.....#",
            "#......,,,,,,,.....#",
            "#..................#",
            "#..................#",
            "#..~~~.............#",
            "#..~~~.............#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#........D.........#",
            "####################",
        };

        static void make() throws Exception {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // No count comes first: the file is the strings back to back. A trigger's id is its
            // place here, so inserting one renumbers every id that "trigger N", the scenes' cells,
            // their encounter triggers and the actors' talk fields name.
            for (String trigger : TRIGGERS) {
                string(out, trigger);
            }
            write("/trigger.bin", bytes.toByteArray());

            write("/mapdata/1.map", map(VILLAGE));
            write("/mapdata/2.map", map(WILDS));
            // scene: name, music, (map, tile sheet, encounter rate, encounter trigger, actor
            // count), the cell triggers (x y trigger...), then each actor
            write("/scene/1.sce", scene("青木村", "1.mid", new int[] {1, 1, 0, -1}, "9 1 2",
                // name, sprite, view; x y heading pose speed anim mode talk; script
                new Object[] {"村民", "npc_1", "4*2*2", "3 12 1 0 1 2 0 -1", "xmove 4;wait 16;xmove -4;wait 16;"},
                new Object[] {"长老", "npc_2", "4*2*2", "10 7 1 0 2 2 0 4", ""},
                new Object[] {"店主", "npc_3", "4*2*2", "15 7 2 0 2 2 0 5", ""},
                new Object[] {"告示牌", "npc_4", "1*1*1", "5 7 0 0 0 0 0 6", ""},
                new Object[] {"守卫", "npc_6", "4*2*2", "9 3 2 0 2 2 0 -1",
                    "cspeed 1;aspeed 1;pause;xmove 2;turn 2;state 0;action;wait 8;continue;cspeed 2;over;"}));
            write("/scene/2.sce", scene("东荒野", "2.mid", new int[] {2, 1, 6, 7}, "9 18 3",
                new Object[] {"武士", "npc_5", "4*2*2", "15 3 2 0 2 2 0 8", ""},
                new Object[] {"石牙首领", "npc_7", "4*2*2", "3 17 1 0 2 2 0 10", ""}));

            // the tile sheet: ground, grass, wall, door, water, house, 16 px each
            blank("/tile/1.png", 16 * 6, 16, 0xc8b890);
            // the actors' sheets, "4*2*2": a row per heading, four 16 px frames a row; 4 is the
            // notice board, "1*1*1"
            int[] colours = {0x3060d0, 0x40a040, 0xc0a030, 0xe07020, 0x806040, 0xc03030, 0x8040a0, 0x303030};
            // Sheet i is npc_i. Only 4, the notice board, is one 16 px frame; the rest are 64x64,
            // four frames by four headings.
            for (int i = 0; i < colours.length; i++) {
                blank("/npc/" + i + ".png", i == 4 ? 16 : 64, i == 4 ? 16 : 64, colours[i]);
            }
            // faces: 1..10 stand at the dialog box's left (the hero), 11 and up at its right;
            // 40 and 41 are the heroes' portraits in the pause menu (portrait + 40)
            blank("/face/1.png", 40, 40, colours[0]);
            // These faces are the third number of the say and ask lines of TRIGGERS. Their colour
            // is colours[i - 10], so face 12 takes colours[2]; a face above 17 would run past the
            // array.
            for (int i : new int[] {12, 13, 15, 16}) {
                blank("/face/" + i + ".png", 40, 40, colours[i - 10]);
            }
            blank("/face/40.png", 40, 40, colours[0]);
            blank("/face/41.png", 40, 40, colours[6]);
            System.out.println("wrote " + OUT + ": trigger.bin scene/ mapdata/ tile/ npc/ face/");
        }

        static byte[] scene(String name, String music, int[] head, String cells, Object[]... actors) throws Exception {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            string(out, name);
            string(out, music);
            // The actor count comes from the actors passed, so it always matches the actor records
            // that follow.
            string(out, head[0] + " " + head[1] + " " + head[2] + " " + head[3] + " " + actors.length + ";");
            // No cells gives an empty string, with no lone ';'.
            string(out, cells.isEmpty() ? "" : cells + ";");
            for (Object[] actor : actors) {
                string(out, (String) actor[0]);
                string(out, (String) actor[1]);
                string(out, (String) actor[2]);
                // Only the placement gets its ';' added here; the script goes out as given, ending
                // in its own ';' or empty.
                string(out, actor[3] + ";");
                string(out, (String) actor[4]);
            }
            return bytes.toByteArray();
        }

        static byte[] map(String[] rows) throws Exception {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The width is taken from the first row. A shorter row later throws at charAt, and a
            // longer one is cut.
            int columns = rows[0].length();
            out.writeInt(columns);
            out.writeInt(rows.length);
            // The cell count, 20 * 24 = 480 for the village, the number of shorts and of bytes
            // that follow.
            out.writeInt(columns * rows.length);
            // A char's place here is its tile in /tile/1.png, whose tiles are drawn in this order.
            String tileChars = ".,#D~h";
            for (String row : rows) {
                for (int x = 0; x < columns; x++) {
                    // A char missing from tileChars gives -1, written as 0xFFFF.
                    out.writeShort(tileChars.indexOf(row.charAt(x)));
                }
            }
            for (String row : rows) {
                for (int x = 0; x < columns; x++) {
                    char c = row.charAt(x);
                    // The grid layer follows all tiles, row by row. Doors and ground are 0, so a
                    // door cell can be stepped on.
                    out.writeByte(c == ',' ? 1 : c == '#' || c == '~' || c == 'h' ? 7 : 0);
                }
            }
            return bytes.toByteArray();
        }

        static void string(DataOutputStream out, String s) throws Exception {
            byte[] utf = s.getBytes("UTF-8");
            // The length counts UTF-8 bytes, not chars: a Chinese character takes 3. So "青木村"
            // gives a length of 9.
            if (utf.length < 255) {
                out.writeByte(utf.length);
            } else {
                // 255 marks the long form, so a string of exactly 255 bytes takes it too: 300
                // bytes go out as 255, 44, 1.
                out.writeByte(255);
                // Low byte first. Only 16 bits are kept, so a string of 65536 bytes or more gets a
                // wrong length.
                out.writeByte(utf.length & 255);
                out.writeByte(utf.length >> 8);
            }
            out.write(utf);
        }
    }

    // ======== items ========

    /**
     * The item data (/item.bin), the new-game party (/hero.bin) and the blank placeholder images
     * of the pause menu and the shop.
     *
     * Item.effects: [0] icon tile in "itemicon", [1] effect id in /effect.bin (usable items and
     * spells: 1 heal one, 8 heal spell, 9 revive one, 10 hit one monster, 11 hit all, 12 heal
     * all, 13 revive all, as Battle below makes them) or the owner card.slot (equipment, 0 =
     * anyone), [2] MP cost (spells), then (stat, column, amount) triples: amount is added to
     * statRows[stat][column] (column 0 base, 1 bonus, 2 percent). Kinds: 0 one hero, 1 all
     * heroes, 2 one dead hero, 3 all dead heroes, 4 one monster, 5 all monsters; 10 weapon,
     * 11 armour, 12 accessory; 20-25 spells (kind - 20 as the item kinds); 30 key items.
     */
    static final class Items {
        // stat rows: 0 level, 1 exp, 2 max HP, 3 HP, 4 max MP, 5 MP, 6 attack, 7 accuracy,
        // 8 defence, 10 speed, 11 critical, 12 evasion, 13 flee
        static final Object[][] ITEMS = {
            {1, 0, "金创药", "恢复50点生命", 30, new int[]{0, 1, 0, 3, 0, 50}},
            {2, 0, "回气丹", "恢复30点法力", 40, new int[]{1, 1, 0, 5, 0, 30}},
            {4, 2, "还魂丹", "复活一人", 300, new int[]{3, 9, 0, 3, 0, 60}},
            {5, 3, "凤凰羽", "全体复活", 800, new int[]{4, 13, 0, 3, 0, 100}},
            {6, 4, "霹雳弹", "对一个敌人造成60点伤害", 60, new int[]{5, 10, 0, 3, 0, -60}},
            {10, 10, "铁剑", "攻击+10", 100, new int[]{7, 0, 0, 6, 1, 10}},
            {12, 11, "布衣", "防御+8 生命上限+20", 80, new int[]{8, 0, 0, 8, 1, 8, 2, 1, 20}},
            {14, 12, "护身符", "闪避+5 法力上限+15", 150, new int[]{9, 0, 0, 12, 1, 5, 4, 1, 15}},
            {26, 30, "复活凭证", "复活时所得", 0, new int[]{10, 0, 0}},
            {40, 20, "回春术", "恢复一人生命", 0, new int[]{11, 8, 8, 3, 0, 40}},
            {41, 21, "普济术", "恢复全体生命", 0, new int[]{11, 12, 20, 3, 0, 30}},
            {42, 22, "回魂术", "复活一人", 0, new int[]{12, 9, 30, 3, 0, 50}},
            {44, 24, "火球术", "对一个敌人施放火球", 0, new int[]{13, 10, 10, 3, 0, -50}},
            {45, 25, "雷暴术", "对全体敌人施放雷电", 0, new int[]{14, 11, 25, 3, 0, -35}},
        };

        // new game: gold, then the bag (id, count pairs); a hero's worn items join with the hero
        static final int GOLD = 500;
        static final int[] BAG = {1, 5, 2, 3, 4, 1, 10, 1};

        // name, sprite, portrait, classIndex, actions, equipped, base stats (rows 0..13; 20
        // experience to level 2: one won fight)
        static final Object[][] HEROES = {
            {"林远舟", "fighter_1", 0, 1, new int[]{40, 44}, new int[]{10, 12, 0},
                new int[]{1, 20, 120, 120, 20, 20, 20, 10, 10, 0, 12, 5, 8, 50}},
            {"苏晴岚", "fighter_2", 1, 2, new int[]{40, 41, 42, 45}, new int[]{0, 0, 14},
                new int[]{1, 20, 90, 90, 60, 60, 12, 8, 6, 0, 10, 3, 10, 50}},
        };

        // menu and shop art: /other/N.png, width, height (sized for the tiles the screens cut)
        static final int[][] IMAGES = {
            {18, 14, 14}, {21, 112, 16}, {22, 38, 119}, {28, 64, 30}, {29, 29, 28}, {30, 14, 8},
            {31, 64, 16}, {33, 10, 10}, {34, 60, 9}, {35, 60, 62}, {39, 68, 180}, {41, 66, 8},
            {47, 20, 16}, {51, 180, 30}, {53, 38, 38},
        };

        static void make() throws Exception {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The largest id, 45 with ITEMS as they are, goes out next to the count of 14. The two
            // differ, since ids have gaps.
            int maxId = 0;
            for (Object[] item : ITEMS) {
                maxId = Math.max(maxId, (Integer) item[0]);
            }
            out.writeShort(ITEMS.length);
            out.writeShort(maxId);
            for (Object[] item : ITEMS) {
                out.writeShort((Integer) item[0]);
                out.writeByte((Integer) item[1]);
                out.writeUTF((String) item[2]);
                out.writeUTF((String) item[3]);
                // The price is a short, so it must stay below 32768.
                out.writeShort((Integer) item[4]);
                writeShorts(out, (int[]) item[5]);
            }
            write("/item.bin", bytes.toByteArray());

            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            out.writeInt(GOLD);
            // The bag is pairs: item 1 five times, item 2 three times, items 4 and 10 once each.
            writeShorts(out, BAG);
            out.writeInt(HEROES.length);
            for (Object[] hero : HEROES) {
                out.writeUTF((String) hero[0]);
                out.writeUTF((String) hero[1]);
                out.writeShort((Integer) hero[2]);
                out.writeShort((Integer) hero[3]);
                writeShorts(out, (int[]) hero[4]);
                writeShorts(out, (int[]) hero[5]);
                out.writeInt(-1);
                writeInts(out, (int[]) hero[6]);
            }
            write("/hero.bin", bytes.toByteArray());

            for (int[] image : IMAGES) {
                blank("/other/" + image[0] + ".png", image[1], image[2], -1);
            }
        }
    }

    // ======== battle ========

    /**
     * The battle data: /effect.bin (the effect images and the effects' frames), /monster.bin (the
     * monsters), and the blank placeholder images of the battle: /effect/N.png (effect images and
     * backdrops), /fighter/N.png (heroes and monsters), the heroes' battle faces
     * /face/20..22.png and the battle's UI under /other.
     *
     * /effect.bin: a short image count, then per image its name ("effect_N" for /effect/N.png)
     * and its number of tile columns (a byte); a short effect count, then per effect a short
     * length and that many bytes: kind (0 placed at the first target, 1 at the middle of its
     * side), target (0 around the target's picture, 1 at its spot), the frame count, then per
     * frame its event (above 0 a scene state of BattleScreen: 2 shake, 3-6 a one-frame overlay,
     * 7-10 a colour fill on/off, 11-12 hide the actor/its side on/off; below 0 the pose the
     * targets take), its entry count and 5 bytes an entry: image, tile, x, y, lane.
     */
    static final class Battle {
        // effect images: columns, tile width, tile height (the file is /effect/<index>.png)
        static final int[][] IMAGES = {
            {4, 48, 48}, // 0 slash
            {3, 40, 40}, // 1 claw
            {4, 48, 48}, // 2 fire
            {4, 32, 32}, // 3 sparkle
            {3, 96, 128}, // 4 thunder over a side
            {3, 32, 64}, // 5 column of light
            {2, 48, 48}, // 6 impact star
        };

        // backdrops: /effect/N.png of the whole 240x320 view, a plain colour each
        static final int[][] BACKDROPS = {{100, 0x2F4F2F}, {101, 0x302830}, {102, 0x401818}};

        // one frame: event, then entries of image, tile, x, y, lane
        static int[] f(int event, int... entries) {
            int[] frame = new int[entries.length + 1];
            frame[0] = event;
            System.arraycopy(entries, 0, frame, 1, entries.length);
            return frame;
        }

        // an effect: kind, target, frames
        static Object[] e(int kind, int target, int[]... frames) {
            return new Object[]{kind, target, frames};
        }

        // A hero's or monster's swing: image img over the target; a critical adds an overlay, the
        // star and a shake.
        static Object[] swing(int img, int tiles, boolean critical) {
            // A critical adds one frame at the end and replaces frame 2, so tiles must be at least
            // 3.
            int[][] frames = new int[tiles + (critical ? 1 : 0)][];
            for (int t = 0; t < tiles; t++) {
                // Frame 1 always sets the targets' pose (-1), the critical or not.
                int event = t == 1 ? -1 : 0;
                if (critical && t == 0) {
                    event = 5;
                }
                if (critical && t == 2) {
                    // The critical's frame 2 carries the shake (event 2) and a second entry, the
                    // star's tile 0 (image 6).
                    frames[t] = f(2, img, t, -24, -48, 1, 6, 0, -24, -56, 1);
                    continue;
                }
                frames[t] = f(event, img, t, -24, -48, 1);
            }
            if (critical) {
                // The star's tile 1 at the star's spot, with no event.
                frames[tiles] = f(0, 6, 1, -24, -56, 1);
            }
            return e(0, 1, frames);
        }

        static Object[] sparkle(int event, int img, int tiles, int x, int y) {
            int[][] frames = new int[tiles][];
            for (int t = 0; t < tiles; t++) {
                frames[t] = f(t == 1 ? event : 0, img, t, x, y, 1);
            }
            return e(0, 1, frames);
        }

        /**
         * Effect ids are places in this list, as Items' effects[1] names them. Effect 0 has no
         * frames, so its block is just kind, target and a frame count of 0.
         */
        static final Object[][] EFFECTS = {
            e(0, 1), // 0 none
            sparkle(-2, 3, 4, -16, -40), // 1 heal one (potions)
            swing(1, 3, false), // 2 a monster's attack
            swing(1, 3, true), // 3 a monster's critical
            swing(0, 4, false), // 4 class 1's attack
            swing(0, 4, true), // 5 class 1's critical
            swing(2, 4, false), // 6 class 2's attack
            swing(2, 4, true), // 7 class 2's critical
            e(0, 1, f(0, 3, 0, -16, -40, 1), f(-2, 3, 1, -16, -44, 1), f(0, 3, 2, -16, -48, 1),
                f(0, 3, 3, -16, -52, 1), f(0, 3, 3, -16, -56, 1)), // 8 heal spell on one
            e(0, 1, f(4, 5, 0, -16, -64, 1), f(-2, 5, 1, -16, -64, 1), f(0, 5, 2, -16, -64, 1)), // 9 revive one
            e(0, 1, f(0, 2, 0, -24, -48, 1), f(0, 2, 1, -24, -48, 1), f(-1, 2, 2, -24, -48, 1),
                f(3, 2, 3, -24, -48, 1)), // 10 fireball on one
            e(1, 1, f(8), f(8, 4, 0, -48, -100, 3), f(2, 4, 1, -48, -100, 3), f(-1, 4, 2, -48, -100, 3),
                f(0)), // 11 thunder on a side: a white fill on and off, then a shake
            e(1, 1, f(0, 3, 0, -16, -16, 3), f(-2, 3, 1, -16, -16, 3), f(0, 3, 2, -16, -16, 3),
                f(0, 3, 3, -16, -16, 3)), // 12 heal a side
            e(1, 1, f(4, 5, 0, -16, -40, 3), f(-2, 5, 1, -16, -40, 3), f(0, 5, 2, -16, -40, 3)), // 13 revive a side
        };

        // fighters: /fighter/N.png, columns, tile width, tile height (heroes 3 poses: stand, act,
        // down; monsters 2: stand, hurt)
        static final int[][] FIGHTERS = {
            {1, 3, 32, 48}, {2, 3, 32, 48},
            {10, 2, 40, 32}, {11, 2, 48, 40}, {12, 2, 40, 40}, {13, 2, 48, 48}, {14, 2, 64, 64},
        };

        // monsters in Card.read's form: name, sprite, actions (0 a plain attack, a spell id, -n
        // pick one of the next n, -1 flee), drops (id, chance in 100), then stat rows 0..18:
        // level, exp given, max HP, HP, max MP, MP, attack, accuracy, defence, -, speed,
        // critical, evasion, flee, -, -, -, -, gold given
        static final Object[][] MONSTERS = {
            {"青蛙精", "fighter_10", new int[]{0}, new int[]{1, 30},
                new int[]{1, 20, 40, 40, 0, 0, 16, 5, 4, 0, 8, 3, 5, 10, 0, 0, 0, 0, 15}},
            {"野狼", "fighter_11", new int[]{0, 0, -1}, new int[]{2, 20},
                new int[]{2, 30, 120, 120, 0, 0, 40, 10, 6, 0, 14, 10, 10, 20, 0, 0, 0, 0, 25}},
            {"蝙蝠精", "fighter_12", new int[]{-2, 0, 44}, new int[]{1, 40, 6, 10},
                new int[]{3, 40, 40, 40, 30, 30, 30, 10, 5, 0, 16, 5, 10, 10, 0, 0, 0, 0, 30}},
            {"蛇妖", "fighter_13", new int[]{0, 40}, new int[]{4, 15},
                new int[]{4, 60, 60, 60, 40, 40, 34, 10, 10, 0, 9, 5, 5, 5, 0, 0, 0, 0, 45}},
            {"石牙首领", "fighter_14", new int[]{0, 0, 45}, new int[]{5, 100},
                new int[]{8, 300, 240, 240, 30, 30, 50, 15, 14, 0, 11, 8, 5, 0, 0, 0, 0, 0, 300}},
        };

        // the battle's own UI under /other: number, width, height (tiles as BattleScreen cuts them)
        static final int[][] UI = {
            {19, 16, 10}, // cursor1, over the hero whose turn it is
            {23, 24, 12}, // cursor, 2 tiles: beside a target
            {36, 60, 8}, // fightnums, 10 digits
            {37, 72, 14}, // barback
            {38, 272, 19}, // menufont: 攻击 技能 物品 撤退, plain and chosen, 34x19 each
            {43, 70, 9}, {44, 70, 9}, {45, 70, 9}, {46, 70, 9}, // subhp addhp submp addmp digits
            {52, 24, 10}, // miss
        };

        static void make() throws Exception {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(IMAGES.length);
            // The name "effect_" + i ties entry i to /effect/i.png, written in the same pass.
            for (int i = 0; i < IMAGES.length; i++) {
                out.writeUTF("effect_" + i);
                out.writeByte(IMAGES[i][0]);
                // The picture is one row of tiles: effect 0 is 4 * 48 = 192 wide, 48 high.
                blank("/effect/" + i + ".png", IMAGES[i][0] * IMAGES[i][1], IMAGES[i][2], -1);
            }
            out.writeShort(EFFECTS.length);
            for (Object[] effect : EFFECTS) {
                ByteArrayOutputStream block = new ByteArrayOutputStream();
                int[][] frames = (int[][]) effect[2];
                // ByteArrayOutputStream.write keeps the low 8 bits: event -1 becomes 0xFF and x
                // -24 becomes 0xE8. Values must lie in -128..255.
                block.write((Integer) effect[0]);
                block.write((Integer) effect[1]);
                block.write(frames.length);
                for (int[] frame : frames) {
                    block.write(frame[0]);
                    // Entries must come in fives. The count is rounded down but every value is
                    // still written, so a stray value would shift the rest of the block.
                    block.write((frame.length - 1) / 5);
                    for (int i = 1; i < frame.length; i++) {
                        block.write(frame[i]);
                    }
                }
                // The block's length comes first, so a reader can step over an effect without
                // parsing it.
                out.writeShort(block.size());
                out.write(block.toByteArray());
            }
            write("/effect.bin", bytes.toByteArray());

            for (int[] backdrop : BACKDROPS) {
                blank("/effect/" + backdrop[0] + ".png", 240, 320, backdrop[1]);
            }
            for (int[] fighter : FIGHTERS) {
                blank("/fighter/" + fighter[0] + ".png", fighter[1] * fighter[2], fighter[3], -1);
            }
            for (int[] ui : UI) {
                blank("/other/" + ui[0] + ".png", ui[1], ui[2], -1);
            }
            // the heroes' faces in the battle's panel: portrait + 20
            for (int face = 20; face < 22; face++) {
                blank("/face/" + face + ".png", 28, 28, -1);
            }

            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            out.writeInt(MONSTERS.length);
            for (Object[] monster : MONSTERS) {
                out.writeUTF((String) monster[0]);
                out.writeUTF((String) monster[1]);
                out.writeShort(0);
                out.writeShort(0);
                writeShorts(out, (int[]) monster[2]);
                out.writeInt(-1);
                writeShorts(out, (int[]) monster[3]);
                writeInts(out, (int[]) monster[4]);
            }
            write("/monster.bin", bytes.toByteArray());
        }
    }

    // ======== shared helpers ========

    static BufferedImage image(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    // a blank picture of one flat colour; -1 picks a mid colour from the name, so that images
    // drawn over each other stay apart
    static void blank(String name, int width, int height, int colour) throws IOException {
        BufferedImage image = image(width, height);
        Graphics2D g = image.createGraphics();
        // For -1, each channel is 0x40 plus at most 0x7f, so 0x40..0xbf, with no carry between
        // channels. Color(int) drops the top byte, so the picture is opaque. Colour 0 is plain
        // black, since only a negative colour picks from the name.
        g.setColor(new Color(colour >= 0 ? colour : 0x404040 + (name.hashCode() & 0x7f7f7f)));
        g.fillRect(0, 0, width, height);
        g.dispose();
        png(name, image);
    }

    static void png(String name, BufferedImage image) throws IOException {
        File file = new File(OUT + name);
        // The folders under src/main/resources are made on demand, so a fresh checkout needs none
        // of them.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }

    // GameUtils.readPrefixedShorts: an int length, then the shorts
    static void writeShorts(DataOutputStream out, int[] values) throws IOException {
        // writeShort keeps the low 16 bits, so each value must fit a short.
        out.writeInt(values.length);
        for (int v : values) {
            out.writeShort(v);
        }
    }

    // an int length, then the ints
    static void writeInts(DataOutputStream out, int[] values) throws IOException {
        out.writeInt(values.length);
        for (int v : values) {
            out.writeInt(v);
        }
    }

    static void write(String name, byte[] data) throws IOException {
        File file = new File(OUT + name);
        file.getParentFile().mkdirs();
        // The file is replaced whole on every run, and the stream is closed even when the write
        // throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
