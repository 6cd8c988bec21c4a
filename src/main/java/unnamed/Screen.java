/*
 * Loads device-specific settings from the /device.bin resource into static fields: key codes and
 * key sizing, then screen and view geometry, then font metrics and frame-rate options. load() must
 * keep this order, because the stream is read sequentially and readFont uses the view size set by
 * readScreenLayout. The rest of the game reads these fields directly, and drawLetterbox and
 * translateToCanvas move a Graphics between screen and view coordinates.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Screen {
    public static int[] keyCodes;
    public static int keyGroups;
    public static int padding, spacing, gap, inset, borderSize;
    public static int keyWidth, keyHeight, primaryKeySize, secondaryKeySize, primaryKeyStep, secondaryKeyStep;
    public static boolean leftHanded, rotated, fullScreen, fixedSize;
    public static int screenWidth, screenHeight;
    public static int viewWidth, viewHeight, contentWidth, contentHeight;
    public static int marginX, marginY, offsetX, offsetY, boundRight, boundBottom;
    public static int cachedWidth, cachedHeight;
    public static int fps;
    public static Font font = null;
    public static int fontHeight, asciiWidth, fontWidth;
    public static boolean lowFrameRate, compactLayout, outlinedText;
    public static int gcInterval;
    public static int maxRows, columnSpacing, charAdvance, lineHeight;

    /**
     * With digit keys there is one code per logical key, KEY_NUM0 to KEY_NUM9; otherwise keyGroups
     * alternative codes per key are read as signed bytes.
     */
    private static void readKeyConfig(DataInputStream bi) throws Exception {
        boolean digitKeys = bi.readBoolean();
        if (digitKeys) {
            keyGroups = 1;
            keyCodes = new int[keyGroups * 10];
            keyCodes[0] = Canvas.KEY_NUM0;
            keyCodes[1] = Canvas.KEY_NUM1;
            keyCodes[2] = Canvas.KEY_NUM2;
            keyCodes[3] = Canvas.KEY_NUM3;
            keyCodes[4] = Canvas.KEY_NUM4;
            keyCodes[5] = Canvas.KEY_NUM5;
            keyCodes[6] = Canvas.KEY_NUM6;
            keyCodes[7] = Canvas.KEY_NUM7;
            keyCodes[8] = Canvas.KEY_NUM8;
            keyCodes[9] = Canvas.KEY_NUM9;
        } else {
            keyGroups = bi.readByte();
            keyCodes = new int[keyGroups * 10];
            for (int i = 0; i < keyGroups * 10; i++) {
                keyCodes[i] = bi.readByte();
            }
        }
        padding = bi.readByte();
        spacing = bi.readByte();
        gap = bi.readByte();
        inset = bi.readByte();
        borderSize = bi.readByte();
        keyWidth = bi.readByte();
        keyHeight = bi.readByte();
        leftHanded = bi.readBoolean();
        // leftHanded swaps which of keyWidth and keyHeight is primary and swaps the steps 1 and 3.
        if (leftHanded) {
            primaryKeySize = keyWidth;
            secondaryKeySize = keyHeight;
            primaryKeyStep = 1;
            secondaryKeyStep = 3;
        } else {
            primaryKeySize = keyHeight;
            secondaryKeySize = keyWidth;
            primaryKeyStep = 3;
            secondaryKeyStep = 1;
        }
    }

    /**
     * The codes for one logical key are stored together, so with keyGroups 2, index 3 checks
     * entries 6 and 7.
     */
    public static boolean containsKey(int index, int key) {
        for (int i = 0; i < keyGroups; i++) {
            if (key == keyCodes[index * keyGroups + i]) {
                return true;
            }
        }
        return false;
    }

    private static void readScreenLayout(DataInputStream bi) throws Exception {
        rotated = bi.readBoolean();
        fixedSize = bi.readBoolean();
        fullScreen = bi.readBoolean();
        screenWidth = bi.readInt();
        screenHeight = bi.readInt();
        contentWidth = bi.readInt();
        contentHeight = bi.readInt();
        offsetX = bi.readInt();
        offsetY = bi.readInt();
        boundRight = bi.readInt();
        boundBottom = bi.readInt();
        // With a fixed size, the view is the whole screen and the content is centred inside it
        // with margins. Otherwise the view is the bounded area itself, and a stored content size
        // smaller than it is centred in it the same way.
        if (fixedSize) {
            // A 240x320 screen with offset (0,20) and bounds (240,300) gives a 240x320 view,
            // 240x280 content and margins 0 and 20.
            viewWidth = screenWidth;
            viewHeight = screenHeight;
            contentWidth = boundRight - offsetX;
            contentHeight = boundBottom - offsetY;
            cachedWidth = contentWidth;
            cachedHeight = contentHeight;
        } else {
            viewWidth = boundRight - offsetX;
            viewHeight = boundBottom - offsetY;
            cachedWidth = viewWidth;
            cachedHeight = viewHeight;
        }
        marginX = (viewWidth - contentWidth) / 2;
        marginY = (viewHeight - contentHeight) / 2;
    }

    public static void drawLetterbox(Graphics g) {
        // Leaves the Graphics translated to screen coordinates with the clip over the whole
        // screen, which translateToCanvas undoes; the four black fills cover everything outside
        // the rectangle from the offset to boundRight and boundBottom, and the clip keeps them on
        // screen.
        g.translate(-offsetX, -offsetY);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, offsetX, screenHeight);
        g.fillRect(boundRight, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, offsetY);
        g.fillRect(0, boundBottom, screenWidth, screenHeight);
    }

    public static void translateToCanvas(Graphics g) {
        g.translate(offsetX, offsetY);
    }

    private static void readFont(DataInputStream bi) throws Exception {
        byte b = bi.readByte();
        // A font byte other than 1, 2 or 3 leaves font as it was, which is null on a first load.
        switch (b) {
            case 1: {
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                break;
            }
            case 2: {
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                break;
            }
            case 3: {
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                break;
            }
        }
        asciiWidth = bi.readByte();
        fontHeight = bi.readByte();
        // Line height is at least 19: fontHeight 12 gives 19, fontHeight 18 gives 21.
        if (fontHeight < 16) {
            lineHeight = 19;
        } else {
            lineHeight = fontHeight + 3;
        }
        fontWidth = bi.readByte();
        // This byte is read and discarded so the following fields stay in position.
        bi.readByte();
        // Both stored flags are inverted: false means low frame rate or compact layout.
        lowFrameRate = !bi.readBoolean();
        compactLayout = !bi.readBoolean();
        outlinedText = bi.readBoolean();
        if (lowFrameRate) {
            fps = 12;
            // The low frame rate makes kind 2 use kind 3's entry, and this changes FrameTable for
            // every later Actor.
            FrameTable.moveSpeeds[2] = FrameTable.moveSpeeds[3];
        } else {
            fps = 16;
        }
        if (compactLayout) {
            maxRows = 3;
            gcInterval = 5;
        } else {
            maxRows = 7;
            gcInterval = 10;
        }
        // With fontWidth 12 and viewWidth 176, 22 times 7 is 154, so columnSpacing is 22; a view
        // narrower than 7 columns of fontWidth+5 gets fontWidth+3.
        if (viewWidth >= (fontWidth + 10) * 7) {
            columnSpacing = fontWidth + 10;
        } else if (viewWidth >= (fontWidth + 5) * 7) {
            columnSpacing = fontWidth + 10;
        } else {
            columnSpacing = fontWidth + 3;
        }
        // charAdvance is one larger when 8 rows of fontHeight+4 fit: fontHeight 16 needs a
        // viewHeight of at least 160.
        if (viewHeight >= (fontHeight + 4) * 8) {
            charAdvance = fontHeight + 4;
        } else {
            charAdvance = fontHeight + 3;
        }
    }

    public static void load() throws Exception {
        DataInputStream bi = new DataInputStream(Screen.class.getResourceAsStream("/device.bin"));
        readKeyConfig(bi);
        readScreenLayout(bi);
        readFont(bi);
        bi.close();
        System.gc();
    }
}
