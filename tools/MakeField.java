import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import javax.imageio.ImageIO;

/**
 * Writes the field's data into src/main/resources: the triggers (/trigger.bin), the scenes
 * (/scene/N.sce), their maps (/mapdata/N.map) and the placeholder art: the tile sheet
 * (/tile/1.png), the actors' sheets (/npc/N.png) and the speakers' faces (/face/N.png). Run from
 * the repository root: java tools/MakeField.java
 *
 * Texts are GameConfig.dialogLines numbers (1-based), written by tools/MakeData.java ("helper B").
 * Strings are in GameUtils.readString's form: a length byte (255: then a byte-swapped 16-bit
 * length) and UTF-8; a record string is "field field;field;" as GameUtils.splitFields splits it,
 * each record ending in ';'.
 */
public final class MakeField {
    static final String OUT = "src/main/resources";

    // Trigger ids are places in this list. 0: the title's new game; 1: the hint key (action 0).
    static final String[] TRIGGERS = {
        // 0 new game: the hero joins, the village, a typed narration, the quest log, a word
        "join 1;scene 1 9 10 0;narrate 2 1 2 3;log 1 4;log 0 5;say 0 6 1;",
        // 1 hint
        "say -1 7;",
        // 2 the village's north door into the wilds; 3 the wilds' south door back
        "scene 2 9 17 0;",
        "scene 1 9 2 2;",
        // 4 the elder: a question whose answer decides what comes next
        "ask 2 8 12 是|否;if choice 0 say 2 9 12;if choice 0 log 1 10;if choice 1 say 2 11 12;",
        // 5 the shop keeper: the shop, and a word once the player leaves it
        "say 3 12 13;shop 1 1 2 4 6 10 12;say 3 13 13;",
        // 6 the notice board: narration shown at once
        "narrate 0 14 15;",
        // 7 a random encounter on the wilds' grass (helper D's battle form)
        "battle 1 0 100 0 1;",
        // 8 the warrior: a scripted battle if the player takes it on
        "ask 1 16 15 是|否;if choice 0 battle 0 0 102 0 before 17 after 18;if choice 0 if result 1 log 2 10;"
            + "if choice 0 if result 1 say 1 19 15;if choice 1 say 1 20 15;",
    };

    // Maps: '#' wall (tile 2, grid 7), '.' ground (tile 0), ',' grass: encounter ground (tile 1,
    // grid 1), 'D' door (tile 3), '~' water (tile 4, grid 7), 'h' house (tile 5, grid 7).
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

    public static void main(String[] args) throws Exception {
        for (String dir : new String[] {"scene", "mapdata", "tile", "npc", "face"}) {
            new File(OUT + "/" + dir).mkdirs();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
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
            new Object[] {"武士", "npc_5", "4*2*2", "15 3 2 0 2 2 0 8", ""}));

        tiles();
        int[] colours = {0x3060d0, 0x40a040, 0xc0a030, 0xe07020, 0x806040, 0xc03030, 0x8040a0};
        for (int i = 0; i < colours.length; i++) {
            png("/npc/" + i + ".png", i == 4 ? board() : sheet(colours[i]));
        }
        // faces: 1..10 stand at the dialog box's left (the hero), 11 and up at its right
        png("/face/1.png", face(colours[0]));
        for (int i = 12; i <= 15; i++) {
            png("/face/" + i + ".png", face(colours[i - 10]));
        }
        System.out.println("wrote " + OUT + ": trigger.bin scene/ mapdata/ tile/ npc/ face/");
    }

    static byte[] scene(String name, String music, int[] head, String cells, Object[]... actors) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        string(out, name);
        string(out, music);
        string(out, head[0] + " " + head[1] + " " + head[2] + " " + head[3] + " " + actors.length + ";");
        string(out, cells.isEmpty() ? "" : cells + ";");
        for (Object[] actor : actors) {
            string(out, (String) actor[0]);
            string(out, (String) actor[1]);
            string(out, (String) actor[2]);
            string(out, actor[3] + ";");
            string(out, (String) actor[4]);
        }
        return bytes.toByteArray();
    }

    static byte[] map(String[] rows) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int columns = rows[0].length();
        out.writeInt(columns);
        out.writeInt(rows.length);
        out.writeInt(columns * rows.length);
        String tileChars = ".,#D~h";
        for (String row : rows) {
            for (int x = 0; x < columns; x++) {
                out.writeShort(tileChars.indexOf(row.charAt(x)));
            }
        }
        for (String row : rows) {
            for (int x = 0; x < columns; x++) {
                char c = row.charAt(x);
                out.writeByte(c == ',' ? 1 : c == '#' || c == '~' || c == 'h' ? 7 : 0);
            }
        }
        return bytes.toByteArray();
    }

    static void string(DataOutputStream out, String s) throws Exception {
        byte[] utf = s.getBytes("UTF-8");
        if (utf.length < 255) {
            out.writeByte(utf.length);
        } else {
            out.writeByte(255);
            out.writeByte(utf.length & 255);
            out.writeByte(utf.length >> 8);
        }
        out.write(utf);
    }

    // ground, grass, wall, door, water, house: 16 px each
    static void tiles() throws Exception {
        int[] colours = {0xc8b890, 0x70b050, 0x505058, 0x8a5a2a, 0x3070c0, 0xa06050};
        BufferedImage image = new BufferedImage(16 * colours.length, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        for (int i = 0; i < colours.length; i++) {
            g.setColor(new Color(colours[i]));
            g.fillRect(i * 16, 0, 16, 16);
            g.setColor(new Color(colours[i]).darker());
            g.drawRect(i * 16, 0, 15, 15);
        }
        png("/tile/1.png", image);
    }

    // "4*2*2": a row per heading (up, right, down, left), standing then walking, two frames each
    static BufferedImage sheet(int colour) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        int[][] eye = {{6, 2}, {10, 6}, {6, 10}, {2, 6}};
        for (int heading = 0; heading < 4; heading++) {
            for (int column = 0; column < 4; column++) {
                int x = column * 16;
                int y = heading * 16;
                int bob = column >= 2 && column % 2 == 1 ? 1 : 0;
                g.setColor(new Color(colour));
                g.fillOval(x + 2, y + 1 + bob, 12, 14);
                g.setColor(Color.WHITE);
                g.fillRect(x + eye[heading][0], y + eye[heading][1] + bob, 4, 4);
            }
        }
        return image;
    }

    static BufferedImage board() {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x806040));
        g.fillRect(7, 8, 2, 8);
        g.fillRect(1, 2, 14, 8);
        return image;
    }

    static BufferedImage face(int colour) {
        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(colour));
        g.fillOval(4, 2, 32, 36);
        g.setColor(Color.WHITE);
        g.fillRect(12, 14, 5, 5);
        g.fillRect(23, 14, 5, 5);
        return image;
    }

    static void png(String name, BufferedImage image) throws Exception {
        ImageIO.write(image, "png", new File(OUT + name));
    }

    static void write(String name, byte[] data) throws Exception {
        try (FileOutputStream file = new FileOutputStream(OUT + name)) {
            file.write(data);
        }
    }
}
