/*
 * Shows a modal message box that either closes itself after a fixed number of updates (timed) or
 * reveals its text two characters per draw in two-line pages and waits for keys, optionally ending
 * with a row of choices. open() builds the text and layout and raises the game's modalCount and
 * inputLockCount, which update() lowers again on close while writing the chosen index to
 * lastChoice. Reveal progress is advanced inside draw(), not update(), so update() only sees a
 * finished page after draw() has run.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class DialogBox {
    public int textX, textY, boxX, boxY, boxWidth, boxHeight;
    private boolean active;
    private int textWidth, contentHeight;
    private String text, options;
    private Vector optionList = new Vector();
    private int selected;
    private int revealFrom;
    private int charPos;
    private boolean timed;
    private int iconId;
    private boolean revealing;
    private int tick;
    private int timer;
    private int lineCount;
    public GameCanvas game;

    public DialogBox(GameCanvas game) {
        this.game = game;
    }

    public final boolean isClosed() {
        return !active;
    }

    /**
     * A second open while the box is active is ignored, so the counters are raised once per box.
     */
    public final void open(String speaker, int icon, String msg, String opts, boolean timed) {
        if (active) {
            return;
        }
        iconId = icon;
        game.modalCount++;
        game.inputLockCount++;
        StringBuffer sb = new StringBuffer();
        if (speaker != null) {
            // The brackets around the speaker make draw() switch to the highlight colour for the
            // name and back to white after it.
            sb.append('(').append(speaker).append('：').append(')');
        }
        if (msg.length() > 0) {
            sb.append(msg);
        }
        text = sb.toString();
        options = opts;
        this.timed = timed;
        revealing = true;
        active = true;
        timer = charPos = revealFrom = 0;
        // Timed boxes are centred and sized to the text: with lineHeight 19 and 3 lines,
        // contentHeight is 57 and boxHeight 75; a single line uses its measured width instead of
        // the wrap width.
        if (timed) {
            lineCount = GameUtils.countLines(text, Screen.viewWidth - 30);
            if (lineCount > 1) {
                textWidth = Screen.viewWidth - 30;
                contentHeight = lineCount * Screen.lineHeight;
            } else {
                textWidth = GameUtils.textWidth(text);
                contentHeight = Screen.lineHeight;
            }
            boxWidth = textWidth + 30;
            boxHeight = contentHeight + 18;
            boxX = (Screen.viewWidth - boxWidth) / 2;
            boxY = (Screen.viewHeight - boxHeight) / 2;
            textX = boxX + 15;
            textY = boxY + 9;
        } else {
            // Untimed boxes span the view width minus 2, hold two lines and sit against the bottom
            // edge; this height equals getDefaultHeight().
            contentHeight = Screen.lineHeight * 2;
            boxHeight = contentHeight + 18;
            boxWidth = Screen.viewWidth - 2;
            textWidth = boxWidth - 30;
            boxX = 1;
            boxY = Screen.viewHeight - boxHeight - 0;
            textX = boxX + 15;
            textY = boxY + 9;
        }
        if (opts != null) {
            // With vibrateOn set, one of two prompt strings is appended, chosen by leftHanded.
            if (GameConfig.vibrateOn) {
                if (Screen.leftHanded) {
                    text = text + "按(左软键)选择";
                } else {
                    text = text + "按(右软键)选择";
                }
            }
            // options are separated by '|'
            optionList.removeAllElements();
            int last = 0;
            for (int i = 0; i < opts.length(); i++) {
                if (opts.charAt(i) == '|') {
                    optionList.addElement(opts.substring(last, i));
                    last = i + 1;
                }
            }
            // The last segment is added after the loop, so "Yes|No" gives two options, a trailing
            // '|' adds an empty last option and an empty string gives one empty option.
            optionList.addElement(opts.substring(last, opts.length()));
            selected = 0;
        }
    }

    public final void update() {
        if (!active) {
            return;
        }
        boolean close = false;
        if (timed) {
            timer++;
            // Closes after a number of update() calls derived from fps: 12*16/10 = 19 at the low
            // frame rate, 16*16/10 = 25 otherwise.
            if (timer > (Screen.fps * 16) / 10) {
                close = true;
            }
        } else if (!revealing) {
            // Key index 6 turns the page, except that index 0 does when options are shown and
            // vibrateOn is set.
            int b = 6;
            if (options != null && GameConfig.vibrateOn) {
                b = 0;
            }
            if (KeyInput.isPressed(b)) {
                revealing = true;
                // The next page starts at the character that overflowed the last page.
                revealFrom = charPos;
                // The box closes only on a key press after the whole text is revealed; earlier
                // presses start the next page.
                if (charPos == text.length()) {
                    close = true;
                }
                KeyInput.consume();
            }

            if (options != null) {
                if (KeyInput.isPressed(4)) {
                    // The selection is clamped to the list, so pressing past either end has no
                    // effect.
                    selected--;
                    if (selected < 0) {
                        selected = 0;
                    }
                    KeyInput.consume();
                }
                if (KeyInput.isPressed(5)) {
                    selected++;
                    if (selected >= optionList.size()) {
                        selected = optionList.size() - 1;
                    }
                    KeyInput.consume();
                }
            }
        }

        if (close) {
            if (options != null) {
                game.lastChoice = selected;
            }
            active = false;
            game.modalCount--;
            game.inputLockCount--;
        }

        tick++;
    }

    public final void draw(Graphics g) {
        if (!active) {
            return;
        }
        GraphicsUtil.drawFrame(g, boxX + 7, boxY + 3, boxWidth - 14, boxHeight - 6);
        TiledImage spr;
        // Icons with id up to 10 sit at the left screen edge, higher ids at the box's right edge,
        // both just above the box.
        if (iconId > 0 && (spr = IconBank.getIcon(iconId)) != null) {
            spr.draw(g, iconId <= 10 ? 0 : boxX + boxWidth - spr.getWidth(), boxY - spr.getHeight());
        }
        int yy = 0;
        int x = textX;
        int y = textY;
        g.setColor(16777215);
        if (!timed) {
            // Every character up to charPos is scanned, earlier pages included, so brackets before
            // revealFrom still set the colour, while only characters from revealFrom on are
            // placed.
            for (int i = 0; i < charPos; i++) {
                char c = text.charAt(i);
                if (c == '(') {
                    g.setColor(16773250);
                } else if (c == ')') {
                    g.setColor(16777215);
                } else if (c == '|' && i >= revealFrom) {
                    x += textWidth;
                } else {
                    if (c == '\"') {
                        continue;
                    }
                    if (i >= revealFrom) {
                        // A wrap happens when less than one fontWidth of room remains; the second
                        // wrap would start a third line, so the page ends there.
                        if (x - textX > textWidth - Screen.fontWidth) {
                            yy++;
                            // page full: stop here and wait for a key press
                            if (yy >= 2) {
                                // charPos is set to the overflowing character, which update()
                                // then uses as the start of the next page.
                                charPos = i;
                                revealing = false;
                                break;
                            }
                            x = textX;
                            y += Screen.lineHeight;
                        }
                        if (!GraphicsUtil.drawAsciiChar(c, g, x, y + 1)) {
                            GraphicsUtil.drawCharacter(g, c, x, y, Screen.outlinedText);
                        }
                        x += GameUtils.charWidth(c);
                    }
                }
            }
            if (revealing) {
                int l = text.length();
                if (charPos < l) {
                    // Each draw reveals two more characters, clamped to the text length; once
                    // charPos reaches the end, revealing is cleared and the options or the page
                    // marker appear on the next draw.
                    charPos += 2;
                    if (charPos >= l) {
                        charPos = l;
                    }
                } else {
                    revealing = false;
                }
            } else if (options != null) {
                // Options go in one row on the line below the text, each followed by a 4 pixel
                // gap, with the selected one framed by two rectangles.
                y += Screen.lineHeight;
                x = textX;
                for (int i = 0; i < optionList.size(); i++) {
                    String opt = (String) optionList.elementAt(i);
                    int ow = GameUtils.textWidth(opt);
                    int w = GameUtils.textWidth(opt);
                    if (i == selected) {
                        g.setColor(13424363);
                        int old = g.getColor();
                        g.setColor(15848201);
                        g.drawRect(x + 2 - 3, y - 1, w + 6, Screen.lineHeight);
                        g.setColor(9080070);
                        g.drawRect(x + 2 - 2, y, w + 4, Screen.lineHeight);
                        g.setColor(old);
                    }
                    GraphicsUtil.drawText(g, opt, x + 2, y, Screen.outlinedText);
                    g.setColor(16777215);
                    x += ow + 4;
                }
            }
        } else {
            GameUtils.drawText(text, textWidth, 0, lineCount, g, x, y);
        }
        GraphicsUtil.drawTextBox(g, boxX, boxY, boxWidth, boxHeight, 0);
        if (!timed && !revealing && options == null) {
            // The marker bobs through 4 vertical positions using tick, which update() increments
            // on each call while active.
            Assets.getSprite("flag").draw(g, Screen.viewWidth / 2 - 5, Screen.viewHeight - 11 + tick % 4);
        }
    }

    public static int getDefaultHeight() {
        return Screen.lineHeight * 2 + 18;
    }
}
