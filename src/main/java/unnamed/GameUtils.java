/*
 * Static helpers shared by the game's code: reading length-prefixed UTF-8 strings from resource
 * streams and splitting them into records and fields, drawing numbers, wrapped markup text, bars
 * and frames, keeping values in single-record stores, and reference-counted loading of effect
 * sprites. openResource fills the shared static input stream, callers read from it with readString
 * and its wrappers, and closeInput releases it. The string parsing reuses static scratch objects
 * (readBuffer, splitIndexes, fieldIndexes, digitBuffer), so each call must finish before another
 * starts. The effect loader keeps its bookkeeping in loadState, loadedCount and loadedFlags, which
 * loadEffect, unloadEffect and unloadUnused update together and reset discards. Most drawing
 * helpers finish by setting the clip back to the full view.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUtils {
    /**
     * Two off-screen images the size of the view, with their Graphics in bufferGraphics at the
     * same index; both are empty until initBuffers runs.
     */
    public static Image[] buffers = new Image[2];
    public static Graphics[] bufferGraphics = new Graphics[2];
    /**
     * Scratch space for readString, so one encoded string can be at most this many bytes long.
     */
    public static byte[] readBuffer = new byte[40960];
    /**
     * Stream opened by openResource and read by the read helpers; it is null after a failed open
     * or after closeInput.
     */
    public static DataInputStream input;
    public static int inputMode;
    private static Random random = new Random(System.currentTimeMillis());
    private static IntList splitIndexes = new IntList(300);
    private static IntList fieldIndexes = new IntList(300);
    /**
     * Digits of the number being drawn, least significant first, plus an optional sign slot; nine
     * entries limit the digits plus sign.
     */
    private static byte[] digitBuffer = new byte[9];
    /**
     * Added to Screen.lineHeight by drawText at every line break.
     */
    public static int extraLineSpacing = 0;
    private static long startTime;
    private static long elapsedBase;
    private static boolean unreservedChars[];

    /**
     * Screen.viewWidth, Screen.viewHeight and Screen.font must already be set, because both
     * buffers copy them once here.
     */
    public static void initBuffers() {
        buffers[0] = Image.createImage(Screen.viewWidth, Screen.viewHeight);
        buffers[1] = Image.createImage(Screen.viewWidth, Screen.viewHeight);
        bufferGraphics[0] = buffers[0].getGraphics();
        bufferGraphics[1] = buffers[1].getGraphics();
        bufferGraphics[0].setFont(Screen.font);
        bufferGraphics[1].setFont(Screen.font);
    }
    static {
        // Flags for character codes 0 to 255: ASCII letters and digits are true and every other
        // code is false.
        unreservedChars = new boolean[256];
        for (int i = 'a'; i <= 'z'; i++)
            unreservedChars[i] = true;
        for (int i = 'A'; i <= 'Z'; i++)
            unreservedChars[i] = true;
        for (int i = '0'; i <= '9'; i++)
            unreservedChars[i] = true;
    }
    private GameUtils() {
    }

    /**
     * Result lies in 0 to bound - 1, and bound must not be zero, or the modulo throws
     * ArithmeticException.
     */
    public static int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * The sign follows the raw random value, so the result lies between -(bound - 1) and bound -
     * 1.
     */
    public static int randomSignedInt(int bound) {
        return random.nextInt() % bound;
    }

    /**
     * Fills output with the boundaries of each token in input from start to end, and returns the
     * token count. With "a;b", separator ';', start 0 and end 3, the list becomes [-1, 1, 3] and
     * the result is 2.
     */
    private static int findSeparators(String input, char separator, int start, int end, IntList output) {
        // inQuotes is 1 outside a quoted section and 0 inside it, so separators count only while
        // it is nonzero.
        int inQuotes = 1;
        output.clear();
        // The virtual separator at start - 1 lets every token begin at boundary + 1, the first one
        // included.
        output.add(start - 1);
        for (int i = start; i < end; ++i) {
            char c = input.charAt(i);
            // quoted sections are only honoured when splitting on spaces
            if (separator == ' ' && c == '"') inQuotes = (inQuotes == 0) ? 1 : 0;
            if ((inQuotes != 0) && c == separator) output.add(i);
        }
        output.add(end);
        // There is one more boundary than there are tokens.
        return output.size - 1;
    }

    /**
     * Returns one String[] per ';'-separated record, splitting each record again on
     * fieldSeparator. Two separate IntLists are needed because the record boundaries must survive
     * while each record's fields are found.
     */
    public static Object[] splitFields(String input, char separator, char fieldSeparator) {
        // The segment after the last separator gets no record, so "1 2;3 4;" gives two records,
        // [1, 2] and [3, 4].
        Object[] result = new Object[findSeparators(input, separator, 0, input.length(), splitIndexes) - 1];
        for (int i = 0; i < result.length; ++i) {
            // The record's own range is passed to findSeparators, so field boundaries are absolute
            // positions within input.
            String[] fields = new String[findSeparators(input, fieldSeparator, splitIndexes.get(i) + 1, splitIndexes.get(i + 1), fieldIndexes)];
            for (int j = 0; j < fields.length; ++j) {
                int token0 = fieldIndexes.get(j) + 1;
                // One leading and one trailing quote are dropped, so "\"a b\" c" split on spaces
                // gives the fields a b and c.
                if (input.charAt(token0) == '"') ++token0;
                int token1 = fieldIndexes.get(j + 1);
                if (input.charAt(token1 - 1) == '"') --token1;
                fields[j] = input.substring(token0, token1);
            }
            result[i] = fields;
        }
        return result;
    }

    /**
     * Reads one string: a length byte, an optional extended length, then that many UTF-8 bytes.
     * Any failure, including end of stream or a string longer than readBuffer, returns null.
     */
    public static String readString(DataInputStream dis) {
        try {
            int length;
            // A zero length byte stands for a missing string, not an empty one.
            if ((length = dis.readUnsignedByte()) <= 0) return null;
            // a length byte of 255 is followed by a byte-swapped 16-bit length
            if (length == 255) {
                int temp;
                // The bytes 0x2C 0x01 are read as 0x2C01 and swapped to 0x012C, a length of 300.
                length = (temp = dis.readUnsignedShort()) >> 8 | (temp & 255) << 8;
            }
            dis.readFully(readBuffer, 0, length);
            if (length < readBuffer.length) readBuffer[length] = '\0';
            return new String(readBuffer, 0, length, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null for a missing or empty string; otherwise each element is a String[] of the
     * space-separated fields in one ';' record.
     */
    public static Object[] readRecordArray(DataInputStream dis) {
        String str;
        if ((str = readString(dis)) != null && str.length() > 0) return splitFields(str, ';', ' ');
        return null;
    }

    public static RingBuffer readRecord(DataInputStream dis) {
        String str;
        if ((str = readString(dis)) != null && str.length() > 0)
            return new RingBuffer(splitFields(str, ';', ' '));
        return null;
    }

    /**
     * Only the first record is converted. A field that is not a decimal number throws
     * NumberFormatException to the caller, and the value is truncated to 16 bits.
     */
    public static short[] readShortArray(DataInputStream dis) {
        Object[] obj;
        if ((obj = readRecordArray(dis)) != null) {
            short[] data = new short[((String[]) obj[0]).length];
            for (int i = 0; i < ((String[]) obj[0]).length; i++)
                data[i] = (short) Integer.parseInt(((String[]) obj[0])[i]);
            return data;
        }
        return null;
    }

    public static int[] readIntArray(DataInputStream dis) {
        Object[] obj;
        if ((obj = readRecordArray(dis)) != null) {
            int[] data = new int[((String[]) obj[0]).length];
            for (int i = 0; i < ((String[]) obj[0]).length; i++)
                data[i] = Integer.parseInt(((String[]) obj[0])[i]);
            return data;
        }
        return null;
    }
    public static void openResource(String path, int mode) {
        // A class of the game finds the MIDlet's resources on every host; String's class, on a Java
        // SE host, looks only in the runtime's own module.
        if (mode == -1) {
            InputStream stream;
            if ((stream = GameUtils.class.getResourceAsStream(path)) != null) {
                input = new DataInputStream(stream);
                inputMode = -1;
            } else input = null;
        } else {
            InputStream stream;
            if ((stream = GameUtils.class.getResourceAsStream(buildResourcePath(path, mode))) != null)
                input = new DataInputStream(stream);
            else input = null;
            inputMode = -1;
        }
    }

    /**
     * The field is cleared only when close succeeds; after an IOException the stream stays
     * referenced.
     */
    public static void closeInput() {
        if (input != null) {
            try {
                input.close();
                input = null;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Builds the folder path from the text before the first '.', so path must contain a '.'.
     * "/mapdata.bin" with mode 3 gives "/mapdata/3.map"; "mapdata" is checked before "scene", and
     * any other name gets ".png".
     */
    private static String buildResourcePath(String path, int mode) {
        StringBuffer sb;
        (sb = new StringBuffer(79)).append(path.substring(0, path.indexOf("."))).append('/').append(mode);
        if (path.indexOf("mapdata") > -1) sb.append(".map");
        else if (path.indexOf("scene") > -1) sb.append(".sce");
        else sb.append(".png");
        return sb.toString();

    }
    /**
     * Parses the characters from first up to last, exclusive, as a decimal number with an optional
     * leading '-'. There is no digit check, so other characters add their offset from '0'. An
     * empty range gives 0.
     */
    public static int parseIntRange(String str, int first, int last) {
        int sign = 1;
        if (first < last && str.charAt(first) == '-') {
            sign = -1;
            ++first;
        }
        int result = 0;
        int column = 1;
        // Walks from the last digit back, so with "x_-42", first 2 and last 5 the sign is taken,
        // then 2 * 1 + 4 * 10 gives 42 and the result is -42.
        for (int j = last; j-- > first;) {
            result += (str.charAt(j) - '0') * column;
            column *= 10;
        }
        return result * sign;
    }

    public static int charWidth(char c) {
        // Characters above 256 are measured as wide glyphs using Screen.fontWidth. Everything else
        // uses the fixed cell width Screen.asciiWidth.
        if (c > 256) return Screen.fontWidth;
        return Screen.asciiWidth;
    }

    /**
     * Skips '|', '(' and ')', which drawText treats as a line break and colour switches, so the
     * result is the drawn width of single-line text. A null text has width 0.
     */
    public static int textWidth(String text) {
        if (text == null) return 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c;
            if ((c = text.charAt(i)) != '|' && c != ')' && c != '(') width += charWidth(c);
        }
        return width;
    }

    /**
     * Null text has 0 lines and the empty string has 1; parentheses add no width, and each '|'
     * starts a new line.
     */
    public static int countLines(String text, int width) {
        if (text == null) return 0;
        int lines = 1;
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c;
            // This wraps at each '|' and when the running width first exceeds the limit. The
            // overflowing character is not carried onto the new line, so the count can differ
            // from drawText's wrapping.
            if ((c = text.charAt(i)) == '|' || c != ')' && c != '(' && (lineWidth += charWidth(c)) > width) {
                ++lines;
                lineWidth = 0;
            }
        }
        return lines;
    }

    /**
     * Draws with the "ascii" sprite and does nothing when it is missing. Alignment 1 centres the
     * number on x, 2 ends it at x, and any other value starts it at x. With asciiWidth 6, 123
     * right-aligned at x 100 draws 1, 2 and 3 at 82, 88 and 94.
     */
    public static void drawNumber(int number, boolean showSign, int alignment, Graphics g, int x, int y) {
        TiledImage asciiFont;
        if ((asciiFont = Assets.getSprite("ascii")) == null) return;
        // Zero counts as non-positive here.
        int sign = number > 0 ? 1 : 0;
        number = Math.abs(number);
        int digitCount = 0;
        if (number == 0) digitBuffer[digitCount++] = 0;
        else {
            while (number > 0) {
                digitBuffer[digitCount++] = (byte) (number % 10);
                number /= 10;
            }
        }
        // The sign is stored last, so the reversed drawing loop puts it first. Positive numbers
        // get 10 and all others 11, drawn as the two characters that follow '9'.
        if (showSign) digitBuffer[digitCount++] = (byte) ((sign != 0) ? 10 : 11);
        int offsetX = x;
        if (alignment == 1) offsetX = x - Screen.asciiWidth * digitCount / 2;
        else if (alignment == 2) offsetX = x - Screen.asciiWidth * digitCount;
        for (int i = digitCount - 1; i >= 0; i--) {
            GraphicsUtil.drawAsciiChar((char) (digitBuffer[i] + '0'), g, offsetX, y + 1);
            offsetX += Screen.asciiWidth;
        }
        g.setClip(0, 0, Screen.viewWidth, Screen.viewHeight);
    }

    /**
     * Draws only the magnitude, using tiles 0 to 9 of text as the digits; alignment works as in
     * drawNumber.
     */
    public static void drawSpriteNumber(int number, int alignment, TiledImage text, Graphics g, int x, int y) {
        number = Math.abs(number);
        int digitCount = 0;
        if (number == 0) digitBuffer[digitCount++] = 0;
        else {
            while (number > 0) {
                digitBuffer[digitCount++] = (byte) (number % 10);
                number /= 10;
            }
        }
        // Each digit advances one pixel less than the tile width, so neighbouring digits overlap
        // by one column.
        int charWidth = text.getWidth() - 1;
        int offsetX = x;
        if (alignment == 1) offsetX = x - charWidth * digitCount / 2;
        else if (alignment == 2) offsetX = x - charWidth * digitCount;
        for (int i = digitCount - 1; i >= 0; i--) {
            text.drawTile(g, digitBuffer[i], offsetX, y);
            offsetX += charWidth;
        }
        g.setClip(0, 0, Screen.viewWidth, Screen.viewHeight);
    }

    public static int drawText(String text, int lineWidth, int lineOffset, int lineCount, Graphics g, int x, int y) {
        int lines = 0;
        int lineX = x;
        // Zero means no limit for width or line count: 999 is used instead.
        if (lineWidth == 0) lineWidth = 999;
        if (lineCount == 0) lineCount = 999;
        g.setColor(16777215);
        // '(' , ')' and '[' change the colour and '|' forces a break; none of them take width.
        // Colour changes also apply on hidden lines, so they carry into the visible ones.
        for (int i = 0; i < text.length(); i++) {
            char c;
            switch (c = text.charAt(i)) {
                case 40:
                    g.setColor(16773250);
                    break;

                case 41:
                    g.setColor(16777215);
                    break;

                case 91:
                    g.setColor(12303291);
                    break;

                case 124:
                    lineX = x;
                    // y moves only once the break leaves a visible line, which keeps the first
                    // visible line at the given y.
                    if (lines >= lineOffset) y += Screen.lineHeight + extraLineSpacing;
                    lines++;
                    break;

                default:
                    // Unlike countLines, the character that overflows moves to the new line and is
                    // drawn there.
                    if (lineX + charWidth(c) > x + lineWidth) {
                        lineX = x;
                        if (lines >= lineOffset) y += Screen.lineHeight + extraLineSpacing;
                        lines++;
                    }
                    // Spaces only advance the pen. Glyphs that drawAsciiChar cannot draw fall back
                    // to drawCharacter, which uses Screen.outlinedText.
                    if (lines >= lineOffset && lines <= lineOffset + lineCount - 1 && c != ' ' && !GraphicsUtil.drawAsciiChar(c, g, lineX, y))
                        GraphicsUtil.drawCharacter(g, c, lineX, y, Screen.outlinedText);
                    lineX += charWidth(c);
                    break;
            }
        }
        g.setClip(0, 0, Screen.viewWidth, Screen.viewHeight);
        // The count is breaks plus one, so text without breaks reports one line.
        return lines + 1;
    }

    /**
     * Replaces the contents of items with one Item per label. values and metadata may be null;
     * otherwise they need at least labels.length entries. Without metadata, nextList is -1.
     */
    public static void fillMenuItems(Vector items, String[] labels, String[] values, int[] metadata) {
        items.removeAllElements();
        for (int i = 0; i < labels.length; i++) {
            Item item = new Item(0, (byte) 0, labels[i], (values == null) ? "" : values[i], (short) 0, null, null);
            item.nextList = (byte) ((metadata == null) ? -1 : metadata[i]);
            items.addElement(item);
        }
    }

    public static int sign(int value) {
        if (value > 0) return 1;
        if (value < 0) return -1;
        return 0;
    }

    /**
     * Parses the text after the first '_', so "level_12" gives 12; text without '_' gives -1.
     */
    public static int parseSuffixInt(String text) {
        int index;
        if ((index = text.indexOf('_', 0)) < 0) return -1;
        return parseIntRange(text, index + 1, text.length());
    }

    /**
     * Limits value to 0 to limit; a negative limit makes every non-negative value return limit.
     */
    public static int clamp(int value, int limit) {
        if (value < 0) return 0;
        if (value > limit) return limit;
        return value;
    }

    /**
     * The outline skips its four corner pixels, and the fill covers the interior, so the shape
     * spans width + 1 by height + 1 pixels with the corners cut.
     */
    public static void drawFrameRect(Graphics g, int x, int y, int width, int height) {
        int right = x + width;
        int bottom = y + height;
        g.drawLine(x + 1, y, right - 1, y);
        g.drawLine(x + 1, bottom, right - 1, bottom);
        g.drawLine(x, y + 1, x, bottom - 1);
        g.drawLine(right, y + 1, right, bottom - 1);
        g.fillRect(x + 1, y + 1, width - 1, height - 1);
    }

    /**
     * Writes the first size bytes of data. The first record added to a new RecordStore gets id 1,
     * which is the id setRecord and loadRecord later use.
     */
    public static boolean saveRecord(String recordName, byte[] data, int size) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(recordName, true);
            // Each store holds a single record with id 1. It is created on first save and
            // overwritten after that. Any failure returns false, with the store closed.
            try {
                if (recordStore.getNumRecords() == 0)
                    recordStore.addRecord(data, 0, size);
                else recordStore.setRecord(1, data, 0, size);
            } finally {
                recordStore.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns record 1 of the named store, or null when the store does not exist or cannot be
     * read; the store is not created here.
     */
    public static byte[] loadRecord(String recordName) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(recordName, false);
            try {
                return recordStore.getRecord(1);
            } finally {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Starts a play-time clock that continues from baseTime, counted in milliseconds.
     */
    public static void setElapsedTime(long baseTime) {
        elapsedBase = baseTime;
        startTime = System.currentTimeMillis();
    }

    /**
     * With base 5000 and 2000 ms since setElapsedTime, the result is 7000. Before any call the
     * start is 0, so the current wall-clock time plus the base is returned.
     */
    public static long getElapsedTime() {
        return System.currentTimeMillis() - startTime + elapsedBase;
    }

    /**
     * Writes the element count as an int, then each value; null is stored as count -1 and an empty
     * array as 0. readPrefixedShorts reads this format back.
     */
    public static void writeShortArray(DataOutputStream dos, short[] data) throws Exception {
        if (data == null) dos.writeInt(-1);
        else {
            dos.writeInt(data.length);
            for (int i = 0; i < data.length; i++) dos.writeShort(data[i]);
        }
    }

    /**
     * A negative count gives null, which restores what writeShortArray stored for a null array.
     */
    public static short[] readPrefixedShorts(DataInputStream dis) throws Exception {
        int length;
        if ((length = dis.readInt()) < 0) return null;
        short[] data = new short[length];
        for (int i = 0; i < data.length; i++) data[i] = dis.readShort();
        return data;
    }

    public static void writeIntArray(DataOutputStream dos, int[] data) throws Exception {
        if (data == null) dos.writeInt(-1);
        else {
            dos.writeInt(data.length);
            for (int i = 0; i < data.length; i++) dos.writeInt(data[i]);
        }
    }

    public static int[] readPrefixedInts(DataInputStream dis) throws Exception {
        int length;
        if ((length = dis.readInt()) < 0) return null;
        int[] data = new int[length];
        for (int i = 0; i < data.length; i++) data[i] = dis.readInt();
        return data;
    }

    /**
     * A failure in writeUTF is ignored, and whatever bytes were written are still saved.
     */
    private static void saveString(String recordName, String value) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(64);
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(value);
        } catch (Exception e) {
        }
        byte[] data = baos.toByteArray();
        saveRecord(recordName, data, data.length);
    }

    /**
     * A missing record or bytes that are not a writeUTF string end in the catch and return the
     * empty string.
     */
    public static String loadString(String recordName) {
        byte[] data = loadRecord(recordName);
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            return dis.readUTF();
        } catch (Exception e) {
            return "";
        }
    }

    public static void saveInt(String recordName, int value) {
        saveString(recordName, String.valueOf(value));
    }

    /**
     * Returns 0 both for a missing record and for a stored 0; a stored value that is not a number
     * throws NumberFormatException.
     */
    public static int loadInt(String recordName) {
        String data;
        if (!(data = loadString(recordName)).equals("")) return Integer.parseInt(data);
        return 0;
    }

    /**
     * Treats actor.pixels as a row-major grid of actor.width by actor.height cells; coordinates
     * outside it return false, and cells with a value of 7 or more block.
     */
    public static boolean isWalkable(Actor actor, int x, int y) {
        if (x >= 0 && x <= actor.width - 1 && y >= 0 && y <= actor.height - 1) {
            int index;
            if ((index = y * actor.width + x) < 0 && index >= actor.pixels.length || actor.pixels[index] >= 7) return false;
            return true;
        }
        return false;
    }

    /**
     * Draws a bar whose width is current scaled to width by total. Values 30 of 100 over 50 pixels
     * give 15; 1 of 100 gives 0, raised to 1. Two one-pixel lines are drawn, then, when height
     * exceeds 1, a fill of height - 1 rows from y + 2.
     */
    public static void drawBar(Card player, boolean useAttackDeck, Graphics g, int x, int y, int width, int height) {
        int current, total, currentColor, totalColor, fillColor;
        if (useAttackDeck) {
            current = player.getStat(3, 0);
            total = player.getStat(2, 3);
            currentColor = 14288128;
            totalColor = 16730112;
            fillColor = 14288128;
        } else {
            current = player.getStat(5, 0);
            total = player.getStat(4, 3);
            currentColor = 4085133;
            totalColor = 3968500;
            fillColor = 2701405;
        }
        g.setClip(0, 0, Screen.viewWidth, Screen.viewHeight);
        int barWidth = 0;
        // A nonzero value never renders narrower than one pixel. total must not be zero. The null
        // test on player comes after getStat has already used player.
        if (player != null && (barWidth = current * width / total) < 1 && current != 0) barWidth = 1;
        g.setColor(currentColor);
        g.drawLine(x, y, x + barWidth - 1, y);
        g.setColor(totalColor);
        g.drawLine(x, y + 1, x + barWidth - 1, y + 1);
        // With height 1 only the two top lines are drawn.
        if (height > 1) {
            g.setColor(fillColor);
            g.fillRect(x, y + 2, barWidth, height - 1);
        }
    }

    /**
     * Uses the same width rule as drawBar with the attack-deck values; the lower rectangle is one
     * pixel wider than the top line.
     */
    public static void drawThinBar(Card player, Graphics g, int x, int y, int width, int height) {
        int current = player.getStat(3, 0);
        int total = player.getStat(2, 3);
        int colorTop = 16170510;
        int colorBottom = 16170510;
        g.setClip(0, 0, Screen.viewWidth, Screen.viewHeight);
        int barWidth = 0;
        if (player != null && (barWidth = current * width / total) < 1 && current != 0) barWidth = 1;
        g.setColor(colorTop);
        g.fillRect(x, y, barWidth, 1);
        g.setColor(colorBottom);
        g.fillRect(x, y + 1, barWidth + 1, height);
    }

    /**
     * Draws current in the statIcons digit tiles. Only when showDash is false does it also draw
     * tile 10 after four digit cells and total from the fifth cell on, so current should fit in
     * four digits.
     */
    public static void drawStatWithIcon(Card player, boolean useAttackDeck, boolean showDash, Graphics g, TiledImage statIcons, int x, int y) {
        int current, total;
        if (useAttackDeck) {
            current = player.getStat(3, 0);
            total = player.getStat(2, 3);
        } else {
            current = player.getStat(5, 0);
            total = player.getStat(4, 3);
        }
        drawSpriteNumber(current, 0, statIcons, g, x, y);
        if (!showDash) {
            int charWidth = statIcons.getWidth() - 1;
            statIcons.drawTile(g, 10, x + charWidth * 4 - 1, y);
            drawSpriteNumber(total, 0, statIcons, g, x + charWidth * 5, y);
        }
    }

    /**
     * Fills a 15 by 15 checkerboard of 26-pixel cells, 390 pixels square, whose colour depends on
     * whether row + col is even. The clip is set to the cached screen size and left that way.
     */
    public static void drawGrid(Graphics g, int x, int y) {
        g.setClip(0, 0, Screen.cachedWidth, Screen.cachedHeight);
        for (int row = 0; row < 15; row++) {
            for (int col = 0; col < 15; col++) {
                g.setColor(((col + row) % 2 == 0) ? 3486305 : 4210554);
                g.fillRect(col * 26 + x, row * 26 + y, 26, 26);
            }
        }
    }

    /**
     * Formats hours and minutes as "h:m" with no zero padding and seconds dropped. 3,725,000 ms is
     * 3725 seconds, giving "1:2". Anything under one minute shows "0:1", and hours stop at 99.
     */
    public static String formatTime(long timeMs) {
        int totalSeconds = (int) (timeMs / 1000L);
        int minutes = totalSeconds / 60 % 60;
        int hours = totalSeconds / 3600;
        if (minutes == 0 && hours == 0) minutes = 1;
        hours = clamp(hours, 99);
        return (new StringBuffer()).append(hours).append(":").append(minutes).toString();
    }

    /**
     * Fills the padded background, then draws one line per borderColors entry on each side, each
     * one a pixel further inward, so the outer border is three lines thick.
     */
    public static void drawPanel(Graphics g, int x, int y, int width, int height, int margin) {
        int margin2x = margin * 2;
        g.setColor(5136000);
        g.fillRect(x - margin - 1, y - margin + 1, width + margin2x + 2, height + margin2x);
        for (int i = 0; i < borderColors.length; i++) {
            g.setColor(borderColors[i]);
            g.drawLine(x, y - margin - 2 + i, x + width, y - margin - 2 + i);
            g.drawLine(x, y + height + margin + 2 - i, x + width, y + height + margin + 2 - i);
            g.drawLine(x - 4 - margin + i, y, x - 4 - margin + i, y + height);
            g.drawLine(x + width + 3 + margin - i, y, x + width + 3 + margin - i, y + height);
        }
    }
    /**
     * The "border" sprite must be loaded, because it is used without a null check. Corner tiles
     * sit four pixels outside the padding horizontally; the top corners are two pixels above it,
     * and the bottom corners end three pixels below it.
     */
    public static void drawFancyBorder(Graphics g, int x, int y, int width, int height, int padding, int style) {
        TiledImage borderSprite, sprite;
        int tl, tr, bl, br, cornerWidth, cornerHeight;
        borderSprite = Assets.getSprite("border");
        cornerWidth = borderSprite.getWidth();
        cornerHeight = borderSprite.getHeight();
        // Style 0 draws only corners 4 to 7; style 1 adds four lines above and below with corners
        // 0 to 3; style 3 adds tiles 2 and 3 centred above the top edge; any other style draws
        // lines only on top, with corners 0, 1, 6 and 7.
        switch (style) {
            case 0:
                tl = 4;
                tr = 5;
                bl = 6;
                br = 7;
                break;

            case 1:
                tl = 0;
                tr = 1;
                bl = 2;
                br = 3;
                g.setClip(0, 0, Screen.viewWidth, Screen.viewHeight);
                for (int i = 0; i < 4; i++) {
                    g.setColor(frameColors[i]);
                    g.drawLine(x - padding, y - padding - 2 + i, x + width + padding, y - padding - 2 + i);
                    g.drawLine(x - padding, y + height + padding + 2 - i, x + width + padding, y + height + padding + 2 - i);
                }
                break;

            case 3:
                tl = 4;
                tr = 5;
                bl = 6;
                br = 7;
                g.setClip(0, 0, Screen.viewWidth, Screen.viewHeight);
                if ((sprite = Assets.getSprite("border")) != null) {
                    sprite.drawTile(g, 2, x + width / 2 - sprite.getWidth(), y - 8);
                    sprite.drawTile(g, 3, x + width / 2, y - 8);
                }
                break;

            default:
                tl = 0;
                tr = 1;
                bl = 6;
                br = 7;
                g.setClip(0, 0, Screen.viewWidth, Screen.viewHeight);
                for (int i = 0; i < 4; i++) {
                    g.setColor(frameColors[i]);
                    g.drawLine(x - padding, y - padding - 2 + i, x + width + padding, y - padding - 2 + i);
                }
                break;
        }
        borderSprite.drawTile(g, tl, x - padding - 4, y - padding - 2);
        borderSprite.drawTile(g, tr, x + width + padding + 4 - cornerWidth, y - padding - 2);
        borderSprite.drawTile(g, bl, x - padding - 4, y + height + 3 + padding - cornerHeight);
        borderSprite.drawTile(g, br, x + width + padding + 4 - cornerWidth, y + height + 3 + padding - cornerHeight);
        g.setClip(0, 0, Screen.viewWidth, Screen.viewHeight);
    }

    /**
     * The clip keeps the bar to 20 rows and width + 3 columns, which cuts off the two copies of
     * the left image at the right cap. Tiles 0 and 1 of "menub2" are the caps at x - 1 and x +
     * width.
     */
    public static void drawMenuBar(Graphics g, int x, int y, int width) {
        TiledImage left = Assets.getSprite("menub1");
        TiledImage right = Assets.getSprite("menub2");
        g.setClip(x - 1, y, width + 3, 20);
        g.drawImage(left.image, x, y, 0);
        g.drawImage(left.image, x + left.getWidth(), y, 0);
        right.drawTile(g, 0, x - 1, y);
        right.drawTile(g, 1, x + width, y);
        g.setClip(0, 0, Screen.viewWidth, Screen.viewHeight);
    }

    /**
     * Matches the fully qualified runtime class name against each entry in ClassNamesHolder.names;
     * null returns false.
     */
    public static boolean isListedClass(Object candidate) {
        if (candidate != null)
            for (int i = 0; i < ClassNamesHolder.names.length; i++)
                if (candidate.getClass().getName().equals(ClassNamesHolder.names[i])) return true;
        return false;
    }

    // true if any listed class exists, even when it cannot be instantiated
    public static boolean probeClasses() {
        // Names that cannot be found are skipped. The first class found ends the scan, whether it
        // is instantiated or throws InstantiationException or IllegalAccessException; other
        // exceptions from its constructor reach the caller.
        boolean found = false;
        try {
            for (int i = 0; i < ClassNamesHolder.names.length; i++) {
                Class cls;
                try {
                    cls = Class.forName(ClassNamesHolder.names[i]);
                } catch (ClassNotFoundException cnfe) {
                    continue;
                }
                cls.newInstance();
                found = true;
                break;
            }
        } catch (InstantiationException ie) {
            found = true;
        } catch (IllegalAccessException iae) {
            found = true;
        }
        return found;
    }

    /**
     * Tiles 0 and 1 swap sides when Screen.leftHanded is set; both icons sit with their bottom
     * edge on baseline. Nothing is drawn without the "hookicon" sprite.
     */
    public static void drawHookIcons(Graphics g, int baseline) {
        TiledImage hookIcons = Assets.getSprite("hookicon");
        if (hookIcons == null) return;
        g.setClip(0, 0, Screen.viewWidth, Screen.viewHeight);
        if (Screen.leftHanded) {
            hookIcons.drawTile(g, 0, 0, baseline - hookIcons.getHeight());
            hookIcons.drawTile(g, 1, Screen.viewWidth - hookIcons.getWidth(), baseline - hookIcons.getHeight());
        } else {
            hookIcons.drawTile(g, 1, 0, baseline - hookIcons.getHeight());
            hookIcons.drawTile(g, 0, Screen.viewWidth - hookIcons.getWidth(), baseline - hookIcons.getHeight());
        }
    }

    private static int[] borderColors = {3226708, 8623288, 3226708};
    private static int[] frameColors = {4410174, 8619900, 12698053, 1381657, 4671814, 12106174, 1581101};
    // per sprite: [id * 2] = resident flag, [id * 2 + 1] = reference count
    private static int[] loadState = new int[256];
    /**
     * Number of sprites marked resident in loadState; 128 is the limit at which loadEffect tries
     * to free space.
     */
    private static int loadedCount = 0;
    /**
     * One flag per effect id, indexed up to Assets.effectIds.length; null until the first
     * loadEffect and after reset.
     */
    private static boolean[] loadedFlags = null;

    /**
     * Loads every sprite used by the effect's frames and adds one reference for each use. A sprite
     * used in three frames gains three, which unloadEffect removes the same way. Returns false
     * only when the 128-sprite limit is reached and nothing unused can be freed.
     */
    public static boolean loadEffect(int effectId) {
        int frameIndex;
        if (loadState == null) loadState = new int[256];
        if (loadedFlags == null) {
            loadedFlags = new boolean[Assets.effectIds.length + 1];
            for (int i = 0; i < loadedFlags.length; i++) loadedFlags[i] = false;
        }
        // An effect is marked loaded before its sprites are loaded, and unmarked if loading aborts.
        if (loadedFlags[effectId]) return true;
        int frameCount = Assets.getFrameCount(effectId);
        loadedFlags[effectId] = true;
        for (int f = 0; f < frameCount; f++) {
            byte[] frame;
            // Frame data holds 5-byte entries whose first byte is a sprite index into
            // Assets.names, Assets.counts and the loadState pairs.
            if ((frame = Assets.getFrameData(effectId, f)) != null)
                for (int i = 0; i < frame.length; i += 5) {
                    String spriteName;
                    if (Assets.getSprite(spriteName = Assets.names[frame[i]]) == null) {
                        Assets.loadSprite("/effect.bin", spriteName, Assets.counts[frame[i]]);
                        loadedCount++;
                        loadState[frame[i] * 2 + 0] = 1;
                        System.gc();
                    }
                    frameIndex = frame[i] * 2 + 1;
                    loadState[frameIndex] = loadState[frameIndex] + 1;
                    // Sprites loaded and references added before an abort are kept; only the
                    // effect's flag is cleared.
                    if (loadedCount >= 128)
                        if (!unloadUnused()) {
                            loadedFlags[effectId] = false;
                            System.gc();
                            return false;
                        }
                }
        }
        System.gc();
        return true;
    }

    public static boolean isLoaded(int effectId) {
        if (loadedFlags == null) return false;
        return loadedFlags[effectId];
    }

    /**
     * True once 123 or more sprites are resident.
     */
    public static boolean isNearlyFull() {
        if (128 - loadedCount <= 5) return true;
        return false;
    }

    /**
     * Clears the effect's flag and removes one reference per sprite use, never going below zero.
     * With forceFree a sprite is unloaded as soon as it has no references; otherwise it stays
     * resident until unloadUnused frees it.
     */
    public static void unloadEffect(int effectId, boolean forceFree) {
        if (loadedFlags == null) return;
        int frameCount = Assets.getFrameCount(effectId);
        loadedFlags[effectId] = false;
        for (int f = 0; f < frameCount; f++) {
            byte[] frame;
            if ((frame = Assets.getFrameData(effectId, f)) != null)
                for (int i = 0; i < frame.length; i += 5) {
                    String spriteName = Assets.names[frame[i]];
                    if (loadState[frame[i] * 2 + 1] > 0) {
                        int frameIndex = frame[i] * 2 + 1;
                        loadState[frameIndex] = loadState[frameIndex] - 1;
                    }
                    if (loadState[frame[i] * 2 + 1] == 0 && forceFree) {
                        loadState[frame[i] * 2 + 0] = 0;
                        loadedCount--;
                        Assets.unload(spriteName);
                        System.gc();
                    }
                }
        }
    }

    /**
     * Frees every resident sprite whose count is zero and returns whether any were freed. It
     * returns true when nothing has been tracked since the last reset.
     */
    public static boolean unloadUnused() {
        boolean unloaded = false;
        if (loadedFlags == null) return true;
        for (int i = 0; i < 128; i++) {
            // Sprites are freed when they are resident with no references.
            if (loadState[i * 2 + 0] == 1 && loadState[i * 2 + 1] <= 0) {
                loadState[i * 2 + 0] = 0;
                Assets.unload(Assets.names[i]);
                loadedCount--;
                unloaded = true;
            }
        }
        System.gc();
        return unloaded;
    }

    /**
     * The argument is used as a sprite index into the loadState pairs, the same index space as the
     * frame bytes, not as an index into loadedFlags.
     */
    public static boolean isEffectResident(int effectId) {
        if (loadedFlags == null) return false;
        if (loadState[effectId * 2 + 0] == 0) return false;
        return true;
    }

    /**
     * Returns the sprite for that index only while loadState marks it resident; otherwise it
     * returns null.
     */
    public static TiledImage getEffectSprite(int effectId) {
        if (loadedFlags == null) return null;
        if (loadState[effectId * 2 + 0] == 0) return null;
        return Assets.getSprite(Assets.names[effectId]);
    }

    public static void reset() {
        // Dropping the tables forces the next loadEffect to rebuild them. Sprites still held by
        // Assets are not released here.
        loadState = null;
        loadedCount = 0;
        loadedFlags = null;
        System.gc();
    }
}
