import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

/**
 * Writes the battle data into src/main/resources: /effect.bin (the effect images and the
 * effects' frames), /monster.bin (the monsters), and the blank placeholder images of the battle:
 * /effect/N.png (effect images and backdrops), /fighter/N.png (heroes and monsters), the
 * heroes' battle faces /face/20..22.png and the battle's UI under /other. Run from the repository root: java tools/MakeBattle.java
 *
 * /effect.bin: a short image count, then per image its name ("effect_N" for /effect/N.png) and
 * its number of tile columns (a byte); a short effect count, then per effect a short length and
 * that many bytes: kind (0 placed at the first target, 1 at the middle of its side), target
 * (0 around the target's picture, 1 at its spot), the frame count, then per frame its event
 * (above 0 a scene state of BattleScreen: 2 shake, 3-6 a one-frame overlay, 7-10 a colour fill
 * on/off, 11-12 hide the actor/its side on/off; below 0 the pose the targets take), its entry
 * count and 5 bytes an entry: image, tile, x, y, lane.
 */
public final class MakeBattle {
    static final String OUT = "src/main/resources";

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
        int[][] frames = new int[tiles + (critical ? 1 : 0)][];
        for (int t = 0; t < tiles; t++) {
            int event = t == 1 ? -1 : 0;
            if (critical && t == 0) {
                event = 5;
            }
            if (critical && t == 2) {
                frames[t] = f(2, img, t, -24, -48, 1, 6, 0, -24, -56, 1);
                continue;
            }
            frames[t] = f(event, img, t, -24, -48, 1);
        }
        if (critical) {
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

    static final Object[][] EFFECTS = {
        e(0, 1), // 0 none
        sparkle(-2, 3, 4, -16, -40), // 1 a plain sparkle
        swing(1, 3, false), // 2 a monster's attack
        swing(1, 3, true), // 3 a monster's critical
        swing(0, 4, false), // 4 class 1's attack
        swing(0, 4, true), // 5 class 1's critical
        swing(2, 4, false), // 6 class 2's attack
        swing(2, 4, true), // 7 class 2's critical
        swing(0, 4, false), // 8 class 3's attack
        swing(0, 4, true), // 9 class 3's critical
        sparkle(-2, 3, 4, -16, -40), // 10 heal one (potions)
        e(0, 1, f(0, 3, 0, -16, -40, 1), f(-2, 3, 1, -16, -44, 1), f(0, 3, 2, -16, -48, 1),
            f(0, 3, 3, -16, -52, 1), f(0, 3, 3, -16, -56, 1)), // 11 heal spell on one
        e(0, 1, f(4, 5, 0, -16, -64, 1), f(-2, 5, 1, -16, -64, 1), f(0, 5, 2, -16, -64, 1)), // 12 revive one
        e(0, 1, f(0, 2, 0, -24, -48, 1), f(0, 2, 1, -24, -48, 1), f(-1, 2, 2, -24, -48, 1),
            f(3, 2, 3, -24, -48, 1)), // 13 fireball on one
        e(1, 1, f(8), f(8, 4, 0, -48, -100, 3), f(2, 4, 1, -48, -100, 3), f(-1, 4, 2, -48, -100, 3),
            f(0)), // 14 thunder on a side: a white fill on and off, then a shake
        e(1, 1, f(0, 3, 0, -16, -16, 3), f(-2, 3, 1, -16, -16, 3), f(0, 3, 2, -16, -16, 3),
            f(0, 3, 3, -16, -16, 3)), // 15 heal a side
        e(1, 1, f(4, 5, 0, -16, -40, 3), f(-2, 5, 1, -16, -40, 3), f(0, 5, 2, -16, -40, 3)), // 16 revive a side
    };

    // fighters: /fighter/N.png, columns, tile width, tile height (heroes 3 poses: stand, act,
    // down; monsters 2: stand, hurt)
    static final int[][] FIGHTERS = {
        {1, 3, 32, 48}, {2, 3, 32, 48}, {3, 3, 32, 48},
        {10, 2, 40, 32}, {11, 2, 48, 40}, {12, 2, 40, 40}, {13, 2, 48, 48}, {14, 2, 64, 64},
    };

    // monsters in Card.read's form: name, sprite, actions (0 a plain attack, a spell id, -n pick
    // one of the next n, -1 flee), drops (id, chance in 100), then stat rows 0..18: level, exp
    // given, max HP, HP, max MP, MP, attack, accuracy, defence, -, speed, critical, evasion,
    // flee, -, -, -, -, gold given
    static final Object[][] MONSTERS = {
        {"青蛙精", "fighter_10", new int[]{0}, new int[]{1, 30},
            new int[]{1, 20, 40, 40, 0, 0, 16, 5, 4, 0, 8, 3, 5, 10, 0, 0, 0, 0, 15}},
        {"野狼", "fighter_11", new int[]{0, 0, -1}, new int[]{2, 20},
            new int[]{2, 30, 60, 60, 0, 0, 20, 10, 6, 0, 14, 10, 10, 20, 0, 0, 0, 0, 25}},
        {"蝙蝠精", "fighter_12", new int[]{-2, 0, 44}, new int[]{1, 40, 6, 10},
            new int[]{3, 40, 50, 50, 30, 30, 18, 10, 5, 0, 16, 5, 15, 10, 0, 0, 0, 0, 30}},
        {"蛇妖", "fighter_13", new int[]{0, 40}, new int[]{4, 15},
            new int[]{4, 60, 90, 90, 40, 40, 24, 10, 10, 0, 9, 5, 5, 5, 0, 0, 0, 0, 45}},
        {"黑苗首领", "fighter_14", new int[]{0, 44, -2, 0, 45}, new int[]{5, 100},
            new int[]{8, 300, 400, 400, 120, 120, 30, 15, 14, 0, 11, 8, 5, 0, 0, 0, 0, 0, 300}},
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

    public static void main(String[] args) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(IMAGES.length);
        for (int i = 0; i < IMAGES.length; i++) {
            out.writeUTF("effect_" + i);
            out.writeByte(IMAGES[i][0]);
            image("/effect/" + i + ".png", IMAGES[i][0] * IMAGES[i][1], IMAGES[i][2], -1);
        }
        out.writeShort(EFFECTS.length);
        for (Object[] effect : EFFECTS) {
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            int[][] frames = (int[][]) effect[2];
            block.write((Integer) effect[0]);
            block.write((Integer) effect[1]);
            block.write(frames.length);
            for (int[] frame : frames) {
                block.write(frame[0]);
                block.write((frame.length - 1) / 5);
                for (int i = 1; i < frame.length; i++) {
                    block.write(frame[i]);
                }
            }
            out.writeShort(block.size());
            out.write(block.toByteArray());
        }
        write("/effect.bin", bytes.toByteArray());

        for (int[] backdrop : BACKDROPS) {
            image("/effect/" + backdrop[0] + ".png", 240, 320, backdrop[1]);
        }
        for (int[] fighter : FIGHTERS) {
            image("/fighter/" + fighter[0] + ".png", fighter[1] * fighter[2], fighter[3], -1);
        }
        for (int[] ui : UI) {
            image("/other/" + ui[0] + ".png", ui[1], ui[2], -1);
        }
        // the heroes' faces in the battle's panel: portrait + 20
        for (int face = 20; face < 23; face++) {
            image("/face/" + face + ".png", 28, 28, -1);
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
            int[] base = (int[]) monster[4];
            out.writeInt(base.length);
            for (int v : base) {
                out.writeInt(v);
            }
        }
        write("/monster.bin", bytes.toByteArray());
    }

    // a blank picture; colour -1 leaves it transparent
    static void image(String name, int width, int height, int colour) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        if (colour >= 0) {
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(colour));
            g.fillRect(0, 0, width, height);
            g.dispose();
        }
        File file = new File(OUT + name);
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }

    // GameUtils.readPrefixedShorts: an int length, then the shorts
    static void writeShorts(DataOutputStream out, int[] values) throws Exception {
        out.writeInt(values.length);
        for (int v : values) {
            out.writeShort(v);
        }
    }

    static void write(String name, byte[] data) throws Exception {
        File file = new File(OUT + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
