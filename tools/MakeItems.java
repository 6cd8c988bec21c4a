import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

/**
 * Writes the item data (/item.bin), the new-game party (/hero.bin) and the blank placeholder
 * images of the pause menu and the shop into src/main/resources. Run from the repository root:
 * java tools/MakeItems.java
 *
 * Item.effects: [0] icon tile in "itemicon", [1] effect id in /effect.bin (usable items and
 * spells: 10 heal one, 11 heal spell, 12 revive one, 13 hit one monster, 14 hit all, 15 heal
 * all, 16 revive all, as tools/MakeBattle.java makes them) or the owner card.slot (equipment, 0 = anyone), [2] MP cost (spells), then
 * (stat, column, amount) triples: amount is added to statRows[stat][column] (column 0 base,
 * 1 bonus, 2 percent). Kinds: 0 one hero, 1 all heroes, 2 one dead hero, 3 all dead heroes,
 * 4 one monster, 5 all monsters; 10 weapon, 11 armour, 12 accessory; 20-25 spells (kind - 20 as
 * the item kinds); 30 key items.
 */
public final class MakeItems {
    static final String OUT = "src/main/resources";

    // stat rows: 0 level, 1 exp, 2 max HP, 3 HP, 4 max MP, 5 MP, 6 attack, 7 accuracy,
    // 8 defence, 10 speed, 11 critical, 12 evasion, 13 flee
    static final Object[][] ITEMS = {
        {1, 0, "金创药", "恢复50点生命", 30, new int[]{0, 10, 0, 3, 0, 50}},
        {2, 0, "回气丹", "恢复30点法力", 40, new int[]{1, 10, 0, 5, 0, 30}},
        {3, 1, "大还丹", "全体恢复80点生命", 200, new int[]{2, 15, 0, 3, 0, 80}},
        {4, 2, "还魂丹", "复活一人", 300, new int[]{3, 12, 0, 3, 0, 60}},
        {5, 3, "凤凰羽", "全体复活", 800, new int[]{4, 16, 0, 3, 0, 100}},
        {6, 4, "霹雳弹", "对一个敌人造成60点伤害", 60, new int[]{5, 13, 0, 3, 0, -60}},
        {7, 5, "火雷珠", "对全体敌人造成40点伤害", 150, new int[]{6, 14, 0, 3, 0, -40}},
        {10, 10, "铁剑", "攻击+10", 100, new int[]{7, 0, 0, 6, 1, 10}},
        {11, 10, "青钢剑", "攻击+25 暴击+5", 300, new int[]{7, 0, 0, 6, 1, 25, 11, 1, 5}},
        {12, 11, "布衣", "防御+8 生命上限+20", 80, new int[]{8, 0, 0, 8, 1, 8, 2, 1, 20}},
        {13, 11, "锁子甲", "防御+20 速度-3", 260, new int[]{8, 0, 0, 8, 1, 20, 10, 1, -3}},
        {14, 12, "护身符", "闪避+5 法力上限+15", 150, new int[]{9, 0, 0, 12, 1, 5, 4, 1, 15}},
        {15, 12, "疾风靴", "速度+20%", 200, new int[]{9, 0, 0, 10, 2, 20}},
        {26, 30, "复活凭证", "复活时所得", 0, new int[]{10, 0, 0}},
        {30, 30, "旧地图", "一张旧地图", 0, new int[]{10, 0, 0}},
        {40, 20, "回春术", "恢复一人生命", 0, new int[]{11, 11, 8, 3, 0, 40}},
        {41, 21, "普济术", "恢复全体生命", 0, new int[]{11, 15, 20, 3, 0, 30}},
        {42, 22, "回魂术", "复活一人", 0, new int[]{12, 12, 30, 3, 0, 50}},
        {44, 24, "火球术", "对一个敌人施放火球", 0, new int[]{13, 13, 10, 3, 0, -50}},
        {45, 25, "雷暴术", "对全体敌人施放雷电", 0, new int[]{14, 14, 25, 3, 0, -35}},
    };

    // new game: gold, then the bag (id, count pairs); a hero's worn items join with the hero
    static final int GOLD = 500;
    static final int[] BAG = {1, 5, 2, 3, 4, 1, 10, 1};

    // name, sprite, portrait, classIndex, actions, equipped, base stats (rows 0..13)
    static final Object[][] HEROES = {
        {"李逍遥", "fighter_1", 0, 1, new int[]{40, 44}, new int[]{10, 12, 0},
            new int[]{1, 100, 120, 120, 20, 20, 20, 10, 10, 0, 12, 5, 8, 50}},
        {"赵灵儿", "fighter_2", 1, 2, new int[]{40, 41, 42, 45}, new int[]{0, 0, 14},
            new int[]{1, 100, 90, 90, 60, 60, 12, 8, 6, 0, 10, 3, 10, 50}},
    };

    // menu and shop art: /other/N.png, width, height (sized for the tiles the screens cut)
    static final int[][] IMAGES = {
        {18, 14, 14}, {21, 112, 16}, {22, 38, 119}, {28, 64, 30}, {29, 29, 28}, {30, 14, 8},
        {31, 64, 16}, {33, 10, 10}, {34, 60, 9}, {35, 60, 62}, {39, 68, 180}, {41, 66, 8},
        {47, 20, 16}, {51, 180, 30}, {53, 38, 38},
    };

    public static void main(String[] args) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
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
            out.writeShort((Integer) item[4]);
            writeShorts(out, (int[]) item[5]);
        }
        write("/item.bin", bytes.toByteArray());

        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        out.writeInt(GOLD);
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
            int[] base = (int[]) hero[6];
            out.writeInt(base.length);
            for (int v : base) {
                out.writeInt(v);
            }
        }
        write("/hero.bin", bytes.toByteArray());

        for (int[] image : IMAGES) {
            File file = new File(OUT + "/other/" + image[0] + ".png");
            file.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(image[1], image[2], BufferedImage.TYPE_INT_ARGB), "png", file);
        }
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
