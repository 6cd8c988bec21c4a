/*
 * Drives the field of one game that newGame starts from the title, so position, dialogs and the
 * quest log carry over from test to test. newGame records what the opening narration and the
 * guard's cutscene showed, in static fields that the first test checks. Most tests call at(),
 * which runs the "scene" command through the game's own command queue and then waits until the
 * player can move. Some tests build their own actors with actor() on small square grids, to drive
 * a Layer, SnakeController or ScriptRunner directly without the field's map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The field (screen 4), played from the title's new game: scenes, walking, scripted actors, talk,
 * cell triggers, narration, the quest log, its keys and the commands scripts run. One game for
 * the class (one emulator a JVM); each test puts the player where it needs it with the "scene"
 * command, run through the game's own command queue.
 */
public class FieldTest {
    // actions: 0 left soft, 1 right soft, 2 up, 3 down, 4 left, 5 right, 6 OK, 7 back
    static Harness h;
    /**
     * Shared by every test; nothing resets it between tests, so each test places the player
     * itself.
     */
    static GameCanvas g;
    // what the new game showed on its way in
    static int narrationDelay = -1;
    static String narrationText;
    /**
     * OR-ed on every poll while the guard walks, so a pause seen on any frame is kept even if the
     * count is back to 0 by the time the guard moves.
     */
    static boolean guardPaused;
    static String arrival;

    @BeforeClass
    public static void newGame() {
        // answerSoundPrompt, two frames, then OK: the order in which the title expects its input
        // before the first entry can be chosen.
        h = Harness.start();
        h.answerSoundPrompt(1);
        h.frames(2);
        h.press(6); // 新的游戏, the first entry with no save
        g = h.game();
        // The typewriter's delay and text are read as soon as typing starts, before the narration
        // ends.
        h.waitUntil("the narration", () -> g.typing, 32);
        narrationDelay = g.typewriter.delay;
        narrationText = g.typewriter.text.toString();
        h.waitUntil("the hero's word", () -> !g.dialog.isClosed(), 16 * 12);

        assertEquals("(林远舟：)好，出发吧！", h.dialogText());
        h.closeDialog();
        h.waitUntil("the guard's walk", () -> {
            guardPaused |= g.pauseCount > 0;
            return g.getActor(5).moving;
        }, 64);
        // Everything is packed into one string so that a failing assertion shows all of the values
        // together.
        Layer[] layers = (Layer[]) Harness.field(g, "layers");
        arrival = g.screenId + " " + g.sceneId + " " + SoundPlayer.getCurrent() + " " + ((Actor[]) Harness.field(g, "actors")).length
                + " " + g.getActor(0).name + " " + layers[0].getClass().getSimpleName() + " " + layers[1].getClass().getSimpleName()
                + " " + (g.getActor(1).controller != null) + " guard at " + g.getActor(5).column + " camera " + g.cameraX + "," + g.cameraY;
    }

    @Test
    public void newGameLoadsTheVillageWithItsActorsAndMusic() {
        // screen 4, scene 1 and its music, the player (actor 0) steered by the keys, a scripted
        // walker; the guard's cutscene stepped aside to 11 while it paused the player; the view
        // centred on the player at (9, 10): 9 * 16 + 8 - 120, 10 * 16 + 8 - 160
        assertEquals("4 1 1.mid 6 林远舟 SnakeController ScriptRunner true guard at 11 camera 32,8", arrival);
        assertTrue(guardPaused);
        assertEquals(2, narrationDelay);
        assertEquals("很久以前，山中有座小村。村东荒野，常有妖怪出没。少年与师妹苏晴岚同去历练。", narrationText);
    }

    @Test
    public void walkingGoesACellAtATimeAndTurnsTheLook() {
        at(1, 9, 10, 0);
        h.down(5);
        // The column already reads 10 while pixelX is only partway there: the target cell is taken
        // as soon as the step starts.
        h.waitUntil("a step", () -> p().pixelX > 9 * 16, 8);
        assertEquals(10, p().column);
        assertEquals("walking right", 101, p().state.id);
        assertEquals(4, p().pixelX - 9 * 16); // speed index 2: 4 px a frame
        h.up(5);
        // After the key is released the step still finishes: 160 = 10 * 16.
        h.waitUntil("the cell", () -> p().pixelX == 160, 8);
        h.frames(2);
        assertEquals(160, p().pixelX);
        assertEquals("standing right", 100, p().state.id);
    }

    @Test
    public void wallsAndActorsStopThePlayer() {
        // Eight frames held left from column 1 leave pixelX at 16, so the player never leaves
        // column 1.
        at(1, 1, 10, 3);
        h.hold(4, 8);
        assertEquals(16, p().pixelX);
        // the guard, who has nothing to say, blocks without a word
        at(1, 11, 5, 0);
        // Held up from row 5, the player gets to row 4 and no further, and no dialog opens.
        h.hold(2, 16);
        assertEquals(4, p().row);
        assertTrue(g.dialog.isClosed());
    }

    @Test
    public void blockingReportsTheWallOrTheActorHit() {
        // -2 is a sentinel: it can be neither -1 (a wall) nor an actor's id, so any call to
        // handleInput overwrites it.
        final int[] hit = {-2};
        Layer layer = new Layer(null) {
            public boolean handleInput(Actor actor, int hitActor) {
                hit[0] = hitActor;
                return false;
            }
        };
        // A 5-cell side, so index = row * 5 + column: 7 is (2, 1), 13 is (3, 2), 12 is (2, 2) and
        // 17 is (2, 3).
        byte[] grid = new byte[25];
        grid[7] = 7; // a wall above (2, 2)
        Actor a = actor(0, 2, 2, layer, null, grid);
        Actor b = actor(3, 3, 2, layer, null, grid);
        // Placing b marks its own cell with ACTOR_MARK plus its id, 3.
        assertEquals(Layer.ACTOR_MARK + 3, grid[13]);
        // One cell left to go, heading 0 (up): the wall reports -1 to handleInput.
        a.animFrame = 1;
        layer.refresh(a);
        assertEquals(-1, hit[0]);
        // Heading 1 points at b's cell, so handleInput gets 3 and a stays where it is (pixelY 32 =
        // 2 * 16).
        a.baseType = 1;
        layer.refresh(a);
        assertEquals(3, hit[0]);
        assertEquals(32, a.pixelY);
        a.baseType = 2;
        layer.refresh(a);
        // the cell stepped into is taken at once; the old one gets its tile back
        assertEquals(Layer.ACTOR_MARK, grid[17]);
        assertEquals(0, grid[12]);
        // Together with the refresh above that is four refreshes: 32 to 48 px, 4 px each, and the
        // remaining-cell count drops to 0.
        for (int i = 0; i < 3; i++) {
            layer.refresh(a);
        }
        assertEquals(48, a.pixelY);
        assertEquals(0, a.animFrame);
        assertEquals(3, b.column);
    }

    @Test
    public void theSnakeSlidesRoundACornerToTheLargerHeading() {
        // The grid has a 5-cell side; a stands on (2, 3), so 12 is the cell above it, 11 is
        // up-left and 13 is up-right.
        SnakeController snake = new SnakeController(g);
        byte[] grid = new byte[25];
        grid[12] = 7; // a wall above (2, 3)
        Actor a = actor(0, 2, 3, snake, null, grid);
        // The wall is straight ahead and both diagonal cells are free, so the larger heading, 3,
        // is taken and facing stays 0.
        assertTrue("both sides open: left (3) wins over right (1)", snake.handleInput(a, -1));
        assertEquals(3, a.baseType);
        assertEquals("the heading it comes back to", 0, a.facing);
        a.baseType = 0;
        grid[11] = 7; // the cell up and to the left
        assertTrue(snake.handleInput(a, -1));
        assertEquals(1, a.baseType);
        // Once both diagonals are walls as well there is nowhere to slide: the call returns false
        // and the heading stays 0.
        a.baseType = 0;
        grid[13] = 7; // the right side too
        assertFalse(snake.handleInput(a, -1));
        assertEquals(0, a.baseType);

        // on the field: the pillar at (7, 8) turns the player left, and up it goes past it
        at(1, 7, 10, 0);
        h.walk(2, 6, 7);
        assertEquals(6, p().column);
    }

    @Test
    public void scriptsRunEveryCommand() {
        ScriptRunner runner = new ScriptRunner(g);
        RingBuffer script = new RingBuffer(GameUtils.splitFields(
                "cspeed 4;aspeed 1;auto 0;free 1;turn 3;state 1;action;xmoveto 5;ymove -2;wait 3;auto 1;ymoveto 6;xmove -1;over;",
                ';', ' '));
        // A 10-cell side, so the moves below stay inside the grid.
        Actor a = actor(1, 2, 5, runner, script, new byte[100]);
        // One update runs commands up to and including the first move: xmoveto 5 from column 2
        // leaves 3 cells, heading 1.
        runner.update(a);
        assertEquals("cspeed: FrameTable.moveSpeeds", 16, a.kind);
        assertEquals("aspeed: FrameTable.animSpeeds", 6, a.animSpeed);
        assertFalse(a.enabled);
        assertTrue(a.locked);
        // state id = heading * 100 + pose, so 301 is heading 3, pose 1.
        assertEquals("turn, state", 301, a.state.id);
        assertTrue("action", a.hasTarget);
        assertEquals("xmoveto 5 from 2", 3, a.animFrame);
        assertEquals(1, a.baseType);
        // Speed 16 px a frame covers one cell per update, so three updates reach column 5.
        for (int i = 0; i < 3; i++) {
            a.update();
        }
        assertEquals(5, a.column);
        runner.update(a);
        assertEquals("ymove -2", 0, a.baseType);
        assertEquals("auto 0 keeps the look", 301, a.state.id);
        a.update();
        a.update();
        assertEquals(3, a.row);
        // "wait 3" shows as heading 4 with the remaining-cell count used as its counter, 3.
        runner.update(a);
        assertEquals("wait", 4, a.baseType);
        assertEquals(3, a.animFrame);
        // Three runner updates, each paired with an actor update, run the wait down before ymoveto
        // can start.
        for (int i = 0; i < 3; i++) {
            runner.update(a);
            a.update();
        }
        // After "auto 1" a move sets the walking look again: 201 is heading 2 (down), pose 1.
        runner.update(a);
        assertEquals("ymoveto 6 from 3", 3, a.animFrame);
        assertEquals(201, a.state.id);
        for (int i = 0; i < 4; i++) {
            a.update();
        }
        runner.update(a);
        a.update();
        runner.update(a);
        // "over" leaves moving set; at() waits for this same flag on the guard.
        assertTrue("over", a.moving);
        assertEquals(4, a.column);
        assertEquals(6, a.row);
        assertEquals("over stands", 300, a.state.id);

        // "trigger N" runs trigger N through the game's queue: 2 is the village's door
        at(1, 9, 10, 0);
        // The same runner is given a fresh script; "trigger 2" moves the player to the wilds at
        // (9, 17), the same place the door test reaches.
        a.setController(new RingBuffer(GameUtils.splitFields("trigger 2;over;", ';', ' ')));
        runner.update(a);
        h.waitUntil("the wilds", () -> g.sceneId == 2, 16);
        assertEquals(9, p().column);
        assertEquals(17, p().row);
    }

    @Test
    public void talkingTurnsTheActorAndItsAnswerDecides() {
        // The player stands below the elder, actor 2, whose look is heading 1 standing.
        at(1, 10, 9, 0);
        assertEquals("the elder looks right", 100, g.getActor(2).state.id);
        h.walkUntil(2, () -> !g.dialog.isClosed());
        // Talking sets the elder's look to 200: heading 2, standing.
        assertEquals("the elder faces the player", 200, g.getActor(2).state.id);
        assertTrue(h.dialogText().startsWith("(长老：)东边荒野上"));
        assertEquals("the elder's face", 12, ((Integer) Harness.field(g.dialog, "iconId")).intValue());
        assertNotNull(IconBank.getIcon(12));
        h.readPages(0);
        h.press(4); // the choice stays on 是 at the left end
        assertEquals(0, selected());
        // Two presses right still give 1: the choice is clamped at both ends, with no wrap.
        h.press(5);
        h.press(5); // and on 否 at the right end
        assertEquals(1, selected());
        // The left soft key confirms the choice on screen.
        h.press(0);
        assertEquals(1, g.lastChoice);
        h.waitUntil("the answer to 否", () -> !g.dialog.isClosed(), 8);
        assertEquals("(长老：)唉，那就算了。", h.dialogText());
        h.closeDialog();

        h.walkUntil(2, () -> !g.dialog.isClosed());
        h.readPages(0);
        // The second talk confirms without moving the cursor and gets 0, so each dialog's choice
        // starts on 是.
        h.press(0);
        assertEquals(0, g.lastChoice);
        h.waitUntil("the answer to 是", () -> !g.dialog.isClosed(), 8);
        assertTrue(h.dialogText().startsWith("(长老：)(好孩子)"));
        h.closeDialog();
        // Accepting adds the quest line with kind 1; the warrior test expects 2 once he is beaten.
        assertEquals(1, entry("打败荒野上的武士").kind);
    }

    @Test
    public void aLongTextPagesTwoLinesAtATime() {
        at(1, 9, 10, 0);
        h.press(0); // the hint key (hintsOn) runs trigger 1
        h.waitUntil("the hint", () -> !g.dialog.isClosed(), 8);
        String text = h.dialogText();
        assertTrue(text.startsWith("(提示)："));
        h.waitUntil("the first page", () -> !(Boolean) Harness.field(g.dialog, "revealing"), 32);
        // charPos, taken once the first page has finished revealing, is where that page stopped.
        int end = (Integer) Harness.field(g.dialog, "charPos");
        assertTrue("the first page holds part of it", end > 10 && end < text.length());
        h.press(6);
        assertEquals("the next page starts at the character that did not fit", end,
                ((Integer) Harness.field(g.dialog, "revealFrom")).intValue());
        assertFalse(g.dialog.isClosed());
        h.closeDialog();
    }

    @Test
    public void doorsLeadToTheWildsAndBack() {
        // The village's top door: three frames held up take the player to the wilds, and holding
        // down there leads back.
        at(1, 9, 2, 0);
        h.hold(2, 3);
        h.waitUntil("the wilds", () -> g.sceneId == 2, 16);
        assertEquals("2.mid", SoundPlayer.getCurrent());
        assertEquals(9, p().column);
        assertEquals(17, p().row);
        h.hold(3, 3);
        h.waitUntil("the village", () -> g.sceneId == 1, 16);
        assertEquals(2, p().row);
        assertEquals("facing down", 2, p().baseType);
    }

    @Test
    public void stepsOnGrassMeetMonsters() {
        // The wilds have an encounter rate of 6.
        at(2, 9, 10, 0);
        assertEquals(6, g.encounterRate);
        h.meetMonsters();
        // Mode 1 marks a random encounter, so key 9 can flee it in fightOut.
        assertEquals("a random encounter may be fled", 1, g.mode);
        h.fightOut(9);
        assertEquals("the field's music again", "2.mid", SoundPlayer.getCurrent());
    }

    @Test
    public void theWarriorsBattleAndWhatFollowsIt() {
        at(2, 15, 5, 0);
        h.walkUntil(2, () -> !g.dialog.isClosed());
        h.readPages(0);
        h.press(0);
        h.waitUntil("the battle", () -> g.screenId == 3, 16);
        assertEquals(0, g.mode);
        assertEquals("a defeat goes back to the field", 0, g.stage);
        // Two commands of the warrior's trigger are held until the battle ends.
        assertEquals("the rest of the trigger waits for the field", 2, ((Vector) Harness.field(g, "held")).size());
        // the new game's two heroes in their lanes, then the monster, which stands through a
        // round here; turns by speed: 林远舟 12, 苏晴岚 10, 青蛙精 8
        StringBuilder order = new StringBuilder();
        Card[] c = new Card[3];
        for (int i = 0; i < 3; i++) {
            c[i] = (Card) ((RingBuffer) Harness.field(g.battle, "combatants")).getAt(i);
            order.append(c[i].displayName).append(' ').append(c[i].lane).append(c[i].ally ? " ally|" : "|");
        }
        assertEquals("林远舟 0|苏晴岚 2|青蛙精 1 ally|", order.toString());
        c[2].setStat(2, 0, 999, true);
        c[2].setStat(3, 0, 999, true);
        order.setLength(0);
        // Each fighter's name is appended only the first time it acts, and the loop stops once the
        // frog has had a turn; its 999 HP keep it alive until then.
        for (int i = 0; i < 16 * 20 && order.indexOf("青蛙精") < 0; i++) {
            h.pressOkOrYes();
            Card now = (Card) Harness.field(g.battle, "actingCombatant");
            if (now != null && order.indexOf(now.displayName) < 0) {
                order.append(now.displayName).append(' ');
            }
        }
        assertEquals("林远舟 苏晴岚 青蛙精 ", order.toString());
        // With HP at 1 the frog falls to the next blow; fightOut(8) plays the battle with the
        // auto-attack key.
        c[2].setStat(3, 0, 1, true);
        h.fightOut(8);
        // Either outcome is accepted; only a win is followed by the warrior's line and the quest
        // line's kind 2.
        if (g.result == 1) {
            h.waitUntil("the warrior's word", () -> !g.dialog.isClosed(), 8);
            assertEquals("(武士：)你赢了，这条路你可以走了。", h.dialogText());
            h.closeDialog();
            assertEquals(2, entry("打败荒野上的武士").kind);
        } else {
            // After a defeat the held commands bring up no dialog.
            h.frames(4);
            assertTrue(g.dialog.isClosed());
        }
    }

    @Test
    public void narrationShowsAtOnceAndHoldsTheField() {
        at(1, 5, 9, 0);
        h.walkUntil(2, () -> g.typing);
        // Delay 0 and finished set: unlike the opening narration (delay 2), this one is shown
        // whole at once.
        assertEquals(0, g.typewriter.delay);
        assertTrue(g.typewriter.finished);
        assertEquals("村规夜里不要出村", g.typewriter.text.toString());
        // Eight frames held down leave the player on row 8, the row it walked up to.
        h.hold(3, 8);
        assertEquals("the field is held", 8, p().row);
        // Setting ticks to 30 seconds' worth of frames ends the notice without waiting.
        g.typewriter.ticks = Screen.fps * 30; // its 30 seconds are up
        h.waitUntil("the notice gone", () -> !g.typing, 4);
        assertEquals(0, g.modalCount);

        // the hint is a column longer than the screen: its foot is cut, and the next column shows
        run("narrate", "0", "7", "14");
        // The column one columnSpacing to the left of the hint's start is where the test expects
        // the next text column; any pure-white pixel in two character heights counts as drawn.
        int x = g.typewriter.startX - Screen.columnSpacing;
        int white = 0;
        for (int y = g.typewriter.startY; y < g.typewriter.startY + 2 * Screen.charAdvance; y++) {
            for (int i = x; i < x + Screen.fontHeight; i++) {
                white += (h.screen().getRGB(i, y) & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
            }
        }
        assertTrue("村规 drawn beside the hint", white > 0);
        g.typewriter.ticks = Screen.fps * 30;
        h.waitUntil("the hint gone", () -> !g.typing, 4);
    }

    @Test
    public void scriptsWriteTheQuestLogThatThePauseMenuShows() throws Exception {
        at(1, 9, 10, 0);
        run("log", "1", "10");
        run("log", "2", "10");
        assertEquals("a line already there takes the new kind", 2, entry("打败荒野上的武士").kind);
        assertEquals(0, entry("村里的秘密").kind);
        h.press(1);
        assertEquals("the right soft key opens the pause menu", 1, g.screenId);
        // buildHistoryText is private, so it is called through reflection to fill historyText
        // without going into the menu.
        java.lang.reflect.Method build = GameMenu.class.getDeclaredMethod("buildHistoryText");
        build.setAccessible(true);
        build.invoke(g.pauseMenu);
        String text = (String) Harness.field(g.pauseMenu, "historyText");
        assertTrue(text, text.contains("# ???") && text.contains("# [打败荒野上的武士)") && text.contains("# (去问问长老有什么消息)"));
        h.press(7);
        h.waitUntil("back on the field", () -> g.screenId == 4, 8);
        // Back on the field opens the pause menu too.
        h.press(7);
        assertEquals("so does back", 1, g.screenId);
        h.press(7);
        h.waitUntil("back on the field", () -> g.screenId == 4, 8);
    }

    @Test
    public void queuedCommandsWaitUntilNothingBlocks() {
        at(1, 9, 10, 0);
        int log = g.history.size();
        // The say command is queued first, so the log command must wait behind the open message.
        g.changeScene(new String[] {"say", "-1", "13"}, true);
        g.changeScene(new String[] {"log", "1", "19"}, true);
        h.waitUntil("the message", () -> !g.dialog.isClosed(), 8);
        h.frames(4);
        // Four frames after the message opened, the history has not grown.
        assertEquals("the log line waits for the message", log, g.history.size());
        h.closeDialog();
        h.frames(1);
        assertEquals(log + 1, g.history.size());
    }

    @Test
    public void theShopKeeperAsksThenOpensTheShopAndSpeaksAfterIt() {
        at(1, 15, 9, 0);
        h.walkUntil(2, () -> !g.dialog.isClosed());
        assertTrue(h.dialogText().startsWith("(店主：)欢迎光临，要买还是要卖？"));
        h.readPages(0);
        h.press(0); // 买
        h.waitUntil("the shop", () -> g.screenId == 2, 8);
        assertTrue(g.shop.buying);
        // The shop offers 6 items when buying.
        assertEquals(6, g.shop.itemIds.length);
        h.press(7);
        h.waitUntil("the field", () -> g.screenId == 4, 8);
        h.waitUntil("the word after", () -> !g.dialog.isClosed(), 8);
        assertEquals("(店主：)欢迎下次再来。", h.dialogText());
        h.closeDialog();
    }

    // ---- helpers ----

    static Actor p() {
        return g.getActor(0);
    }

    /**
     * The grid must be square: its side is the square root of its length (25 gives 5, 100 gives
     * 10); the sheet is "4*2*2" with the label "npc_1".
     */
    static Actor actor(int id, int x, int y, Layer layer, RingBuffer script, byte[] grid) {
        Actor a = new Actor(id, "a", x, y, (byte) 0, (byte) 0, (byte) 2, (byte) 0, new View("4*2*2"), "npc_1", layer, script, (byte) 0, null);
        a.setPixels((int) Math.sqrt(grid.length), (int) Math.sqrt(grid.length), grid);
        return a;
    }

    static int selected() {
        return (Integer) Harness.field(g.dialog, "selected");
    }

    /**
     * Returns the first history entry whose text matches exactly.
     */
    static HistoryEntry entry(String text) {
        for (Object e : g.history) {
            if (((HistoryEntry) e).text.equals(text)) {
                return (HistoryEntry) e;
            }
        }
        // A missing line fails the test rather than returning null.
        throw new AssertionError("no log line " + text);
    }

    /** Runs a command through the game's queue. */
    static void run(String... command) {
        g.changeScene(command, true);
        // A wait of up to 32 frames for the game's queue field to empty, then two more frames so
        // the effects of the command show.
        h.waitUntil("ran " + command[0], () -> ((Vector) Harness.field(g, "queue")).isEmpty(), 32);
        h.frames(2);
    }

    /** The player on cell (x, y) of a scene, free to move (the village's guard done). */
    static void at(int scene, int x, int y, int dir) {
        // Waits first for any dialog or narration to close, since a queued command waits behind
        // them.
        h.waitUntil("nothing open", () -> g.dialog.isClosed() && !g.typing, 64);
        run("scene", "" + scene, "" + x, "" + y, "" + dir);
        // In scene 1 the player is free only once the guard, actor 5, has finished walking;
        // newGame waited on the same flag.
        h.waitUntil("the player free", () -> g.screenId == 4 && (scene != 1 || g.getActor(5).moving), 64);
    }
}
