/*
 * Loads the game's settings from the /cfg.bin resource into static fields that the rest of the
 * program reads. load takes a length-prefixed blob, undoes a byte-wise XOR, then reads the fields
 * through a DataInputStream in one fixed order. So load must run before any field is used, and the
 * read sequence must match the file exactly: moving or dropping one read shifts every later value.
 * Short or malformed data ends in an exception thrown out of load, leaving earlier fields set and
 * later ones untouched.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class GameConfig {
   public static String[] entryNames;
   public static int[] entryLists;
   public static int[] entryActions;
   public static String helpText;
   public static String outroText;
   public static String gameTitle;
   public static String gameVersion;
   public static int versionCode;
   public static boolean soundOn;
   public static boolean hintsOn;
   public static boolean cheatsOn;
   public static boolean touchOn;
   public static boolean vibrateOn;
   public static String footerText;
   public static String shopName;
   public static String saveKey;
   public static String logoPath;
   public static short[][] shortTable;
   public static String[] dialogLines;
   public static int[][] intTable;
   public static int[] intList;
   public static String[] soundNames;
   public static String[] imageNames;
   public static boolean debugMode;
   public static int frameRate;

   public static void load() throws Exception {
      byte[] key = "NewTang".getBytes();
      GameUtils.openResource("/cfg.bin", -1);
      // The resource starts with an int byte count, and the whole payload is read into memory
      // before decoding; readFully throws if the stream ends early.
      byte[] data = new byte[GameUtils.input.readInt()];
      GameUtils.input.readFully(data);
      GameUtils.input.close();
      int length = data.length;
      int keyLength = key.length;

      // the config data is XOR-ed with a repeating key
      int keyIndex = 0;
      for(int i = 0; i < length; ++i) {
         data[i] ^= key[keyIndex];
         ++keyIndex;
         if(keyIndex == keyLength) {
            keyIndex = 0;
         }
      }

      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      gameTitle = in.readUTF();
      gameVersion = in.readUTF();
      versionCode = in.readInt();
      soundOn = in.readBoolean();
      debugMode = in.readBoolean();
      frameRate = in.readInt();
      shopName = in.readUTF();
      saveKey = in.readUTF();
      logoPath = in.readUTF();
      hintsOn = in.readBoolean();
      cheatsOn = in.readBoolean();
      touchOn = in.readBoolean();
      vibrateOn = in.readBoolean();
      footerText = in.readUTF();
      int count;
      // Each list is an int count followed by that many entries; readUTF reads a two-byte length,
      // then modified UTF-8 text.
      imageNames = new String[count = in.readInt()];

      for(int i = 0; i < count; ++i) {
         imageNames[i] = in.readUTF();
      }

      entryNames = new String[count = in.readInt()];
      // entryNames, entryLists and entryActions are parallel: index i of each comes from the same
      // record of a name, an int and an int.
      entryLists = new int[count];
      entryActions = new int[count];

      for(int i = 0; i < count; ++i) {
         entryNames[i] = in.readUTF();
         entryLists[i] = in.readInt();
         entryActions[i] = in.readInt();
      }

      helpText = in.readUTF();
      outroText = in.readUTF();
      soundNames = new String[count = in.readInt()];

      for(int i = 0; i < count; ++i) {
         soundNames[i] = in.readUTF();
      }

      // index 0 of shortTable and dialogLines is left empty
      shortTable = new short[count = in.readInt() + 1][];

      // The stored count excludes the empty slot: a count of 3 gives an array of length 4 with
      // rows at 1, 2 and 3. Each row is its own int length followed by that many shorts.
      for(int i = 1; i < count; ++i) {
         short[] row = new short[in.readInt()];

         for(int j = 0; j < row.length; ++j) {
            row[j] = in.readShort();
         }

         shortTable[i] = row;
      }

      dialogLines = new String[count = in.readInt() + 1];

      for(int i = 1; i < count; ++i) {
         dialogLines[i] = in.readUTF();
      }

      // intTable and intList fill from index 0, unlike the two tables above.
      intTable = new int[count = in.readInt()][];

      for(int i = 0; i < count; ++i) {
         int[] row = new int[in.readInt()];

         for(int j = 0; j < row.length; ++j) {
            row[j] = in.readInt();
         }

         intTable[i] = row;
      }

      intList = new int[count = in.readInt()];

      for(int i = 0; i < count; ++i) {
         intList[i] = in.readInt();
      }
   }
}
